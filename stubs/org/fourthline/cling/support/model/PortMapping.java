// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
// Protocol is jupnp's PortMapping.Protocol, inherited as a member type.
package org.fourthline.cling.support.model;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

public class PortMapping extends org.jupnp.support.model.PortMapping {
    public PortMapping(int port, String internalClient, Protocol protocol, String description) {
        super(port, internalClient, protocol, description);
    }

    public PortMapping(boolean enabled, UnsignedIntegerFourBytes leaseDurationSeconds, String remoteHost,
            UnsignedIntegerTwoBytes externalPort, UnsignedIntegerTwoBytes internalPort, String internalClient,
            Protocol protocol, String description) {
        super(enabled, leaseDurationSeconds.jupnp(), remoteHost, externalPort.jupnp(), internalPort.jupnp(),
                internalClient, protocol, description);
    }
}
