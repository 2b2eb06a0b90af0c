// Stand-in for the platform: where an evaluation stands; the functions take it and don't read it.
package com.torneno.core.expr;

public class EvalPath {
}
