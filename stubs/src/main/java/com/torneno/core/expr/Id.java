// Stand-in for the platform: the id of a function, its domain and name.
package com.torneno.core.expr;

public record Id(Domain domain, String name) {
}
