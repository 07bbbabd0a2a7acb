// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.registry.RegistryListener;

public class UpnpServiceImpl implements UpnpService {
    private final org.jupnp.UpnpService service;
    private final ControlPoint controlPoint;
    private final Registry registry;

    public UpnpServiceImpl(RegistryListener... listeners) {
        service = new org.jupnp.UpnpServiceImpl(new DefaultUpnpServiceConfiguration());
        service.startup();
        for (RegistryListener listener : listeners) service.getRegistry().addListener(listener);
        controlPoint = new ControlPoint(service.getControlPoint());
        registry = new Registry(service.getRegistry());
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public void shutdown() {
        service.shutdown();
    }
}
