// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.support.igd;

import org.fourthline.cling.support.model.PortMapping;

public class PortMappingListener extends org.jupnp.support.igd.PortMappingListener {
    public PortMappingListener(PortMapping portMapping) {
        super(portMapping);
    }
}
