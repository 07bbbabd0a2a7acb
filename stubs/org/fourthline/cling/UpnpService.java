// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface UpnpService {
    ControlPoint getControlPoint();

    Registry getRegistry();

    void shutdown();
}
