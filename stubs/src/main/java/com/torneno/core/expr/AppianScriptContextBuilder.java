// Stand-in for the platform: builds an evaluation context.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.services.ServiceContext;

public class AppianScriptContextBuilder {
    private AppianBindings bindings = new AppianBindings();
    private ServiceContext serviceContext;

    public static AppianScriptContextBuilder init() {
        return new AppianScriptContextBuilder();
    }

    public AppianScriptContextBuilder bindings(AppianBindings bindings) {
        this.bindings = bindings;
        return this;
    }

    public AppianScriptContextBuilder serviceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
        return this;
    }

    public AppianScriptContext buildTop() {
        return new AppianScriptContext(bindings, serviceContext);
    }
}
