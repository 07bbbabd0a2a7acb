// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.controlpoint;

public class ControlPoint {
    final org.jupnp.controlpoint.ControlPoint jupnp;

    public ControlPoint(org.jupnp.controlpoint.ControlPoint jupnp) {
        this.jupnp = jupnp;
    }

    /**
     * Only search() is offered; cling's ControlPoint also has execute().
     */
    public void search() {
        jupnp.search();
    }
}
