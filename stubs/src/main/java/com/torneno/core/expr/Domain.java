// Stand-in for the platform: the domains of names; an expression writes each in lower case
// before the "!" of a reference (ri!name, test!output).
package com.torneno.core.expr;

public enum Domain {
    SYS, RI, TEST
}
