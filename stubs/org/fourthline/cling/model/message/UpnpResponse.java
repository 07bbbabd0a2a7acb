// Replacement for the cling class of this name: hands on to its org.jupnp counterpart.
package org.fourthline.cling.model.message;

public class UpnpResponse extends org.jupnp.model.message.UpnpResponse {
    public UpnpResponse(int statusCode, String statusMessage) {
        super(statusCode, statusMessage);
    }
}
