// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.model.types;

public class UDAServiceType extends org.jupnp.model.types.UDAServiceType {
    public UDAServiceType(String type, int version) {
        super(type, version);
    }
}
