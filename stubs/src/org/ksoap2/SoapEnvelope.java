// Stand-in for the ksoap2 library, which no registry serves here: only the members this app calls.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

/**
 * A SOAP 1.1 envelope. The subclass writes the request and reads the reply; HttpTransportSE
 * carries them.
 */
public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request document, UTF-8. */
    public abstract byte[] createRequestData() throws IOException;

    /** Reads the reply document; a SOAP Fault is thrown as an IOException. */
    public abstract void parseResponse(InputStream in) throws IOException;
}
