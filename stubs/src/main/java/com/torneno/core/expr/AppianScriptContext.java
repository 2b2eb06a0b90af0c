// Stand-in for the platform: the context an expression is evaluated in, its bindings and user.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.services.ServiceContext;

public class AppianScriptContext {
    private final AppianBindings bindings;
    private final ServiceContext serviceContext;

    AppianScriptContext(AppianBindings bindings, ServiceContext serviceContext) {
        this.bindings = bindings;
        this.serviceContext = serviceContext;
    }

    public AppianBindings getBindings() {
        return bindings;
    }

    public ServiceContext getSession() {
        return serviceContext;
    }

    public String getEffectiveUsername() {
        return serviceContext.getName();
    }
}
