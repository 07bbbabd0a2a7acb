// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.model.types;

/**
 * Unlike cling's class, this offers no getValue().
 */
public final class UnsignedIntegerTwoBytes {
    private final org.jupnp.model.types.UnsignedIntegerTwoBytes jupnp;

    public UnsignedIntegerTwoBytes(long value) {
        jupnp = new org.jupnp.model.types.UnsignedIntegerTwoBytes(value);
    }

    public org.jupnp.model.types.UnsignedIntegerTwoBytes jupnp() {
        return jupnp;
    }
}
