// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.model.types;

/**
 * Unlike cling's class, this offers no getValue().
 */
public final class UnsignedIntegerFourBytes {
    private final org.jupnp.model.types.UnsignedIntegerFourBytes jupnp;

    public UnsignedIntegerFourBytes(long value) {
        jupnp = new org.jupnp.model.types.UnsignedIntegerFourBytes(value);
    }

    public org.jupnp.model.types.UnsignedIntegerFourBytes jupnp() {
        return jupnp;
    }
}
