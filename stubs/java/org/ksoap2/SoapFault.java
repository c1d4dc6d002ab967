/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapFault, written from the app's callers
 * (utils/WebserviceServer), not from the library's code: a SOAP Fault received in a response,
 * thrown by SoapSerializationEnvelope.getResponse(). An IOException, as the callers only expect those.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    public final String faultcode;
    public final String faultstring;
    /** The fault's detail: text, a SoapObject, or null. */
    public final Object detail;

    public SoapFault(String faultcode, String faultstring, Object detail) {
        // The message here is faultcode, ": " and faultstring, while ksoap2's SoapFault gives
        // faultstring alone as its message.
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
        this.detail = detail;
    }
}
