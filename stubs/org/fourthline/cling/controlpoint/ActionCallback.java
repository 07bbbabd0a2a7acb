// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public abstract class ActionCallback extends org.jupnp.controlpoint.ActionCallback {
    protected ActionCallback(ActionInvocation actionInvocation, ControlPoint controlPoint) {
        super(actionInvocation, controlPoint.jupnp);
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public final void success(org.jupnp.model.action.ActionInvocation invocation) {
        success((ActionInvocation) invocation);
    }

    @Override
    public final void failure(org.jupnp.model.action.ActionInvocation invocation,
            org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
        // The failure callback receives a new response built from only the status code and
        // message, not the response jupnp received, unlike cling, which passes its own response
        // object through.
        failure((ActionInvocation) invocation,
                operation == null ? null : new UpnpResponse(operation.getStatusCode(), operation.getStatusMessage()),
                defaultMsg);
    }
}
