// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.registry;

import java.util.Collection;

import org.fourthline.cling.model.meta.RemoteDevice;

public class Registry {
    private final org.jupnp.registry.Registry jupnp;

    public Registry(org.jupnp.registry.Registry jupnp) {
        this.jupnp = jupnp;
    }

    /**
     * Each call makes new wrappers, unlike cling, which returns the registry's own devices.
     */
    public Collection<RemoteDevice> getRemoteDevices() {
        return jupnp.getRemoteDevices().stream().map(RemoteDevice::new).toList();
    }
}
