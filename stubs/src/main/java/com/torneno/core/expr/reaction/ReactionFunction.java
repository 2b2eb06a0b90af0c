// Stand-in for the platform: a reaction that the client activates by its key.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

public interface ReactionFunction {
    String getKey();

    Value activate(Value[] args);
}
