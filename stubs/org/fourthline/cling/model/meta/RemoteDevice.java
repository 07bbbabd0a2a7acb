// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.model.meta;

import org.jupnp.model.types.ServiceType;

public class RemoteDevice {
    private final org.jupnp.model.meta.RemoteDevice jupnp;

    public RemoteDevice(org.jupnp.model.meta.RemoteDevice jupnp) {
        this.jupnp = jupnp;
    }

    public RemoteService findService(ServiceType serviceType) {
        org.jupnp.model.meta.RemoteService service = jupnp.findService(serviceType);
        return service == null ? null : new RemoteService(service);
    }
}
