// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.InvalidValueException;

public class ActionInvocation<S extends Service> extends org.jupnp.model.action.ActionInvocation<S> {
    public ActionInvocation(Action<S> action) {
        super(action);
    }

    @Override
    public void setInput(String argumentName, Object value) throws InvalidValueException {
        if (value instanceof UnsignedIntegerTwoBytes v) value = v.jupnp();
        if (value instanceof UnsignedIntegerFourBytes v) value = v.jupnp();
        super.setInput(argumentName, value);
    }
}
