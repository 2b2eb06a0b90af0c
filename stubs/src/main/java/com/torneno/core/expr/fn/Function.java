// Stand-in for the platform: an expression function.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

public abstract class Function implements Serializable {
    public abstract Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context);

    protected void check(Value[] values, int min, int max) {
        ParameterCountException.check(values, min, max);
    }
}
