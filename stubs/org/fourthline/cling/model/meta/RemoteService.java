// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.model.meta;

import org.jupnp.model.meta.Action;

public class RemoteService {
    private final org.jupnp.model.meta.RemoteService jupnp;

    public RemoteService(org.jupnp.model.meta.RemoteService jupnp) {
        this.jupnp = jupnp;
    }

    public Action<org.jupnp.model.meta.RemoteService> getAction(String name) {
        return jupnp.getAction(name);
    }
}
