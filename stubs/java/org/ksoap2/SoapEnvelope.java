/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope, written from the app's callers
 * (utils/WebserviceServer), not from the library's code. Holds what goes out (headerOut, bodyOut)
 * and what came back (bodyIn, fault), and writes / reads the SOAP 1.0/1.1 envelope around the body,
 * whose content the subclass handles.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {
    public static final int VER10 = 100;
    public static final int VER11 = 110;
    /** Envelope namespace of SOAP 1.0 and 1.1. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    /** Elements written into the Header. */
    public Element[] headerOut;
    /** What is written into the Body. */
    public Object bodyOut;
    /** The Body's first element of the last response; null after a fault. */
    public Object bodyIn;
    /** The SOAP Fault of the last response, or null. */
    public SoapFault fault;

    protected SoapEnvelope(int version) {
        this.version = version;
    }

    public void write(XmlSerializer s) throws IOException {
        s.setPrefix("soap", ENV);
        s.setPrefix("xsi", XSI);
        s.startTag(ENV, "Envelope");
        s.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element e : headerOut) e.write(s);
        }
        s.endTag(ENV, "Header");
        s.startTag(ENV, "Body");
        writeBody(s);
        s.endTag(ENV, "Body");
        s.endTag(ENV, "Envelope");
    }

    /** Reads a whole response envelope; the Body's first element goes to parseBody. */
    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        bodyIn = null;
        fault = null;
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (p.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(p.getNamespace()) && "Body".equals(p.getName())) {
                if (p.nextTag() == XmlPullParser.START_TAG) {
                    parseBody(p);
                    while (p.nextTag() == XmlPullParser.START_TAG) skip(p);
                }
            } else {
                // Header elements are skipped and not kept; ksoap2 keeps them in headerIn.
                skip(p);
            }
        }
        p.require(XmlPullParser.END_TAG, ENV, "Envelope");
    }

    /** Writes the Body's content from bodyOut. */
    protected abstract void writeBody(XmlSerializer s) throws IOException;

    /** Reads one Body element (parser on its start tag, left on its end tag) into bodyIn or fault. */
    protected abstract void parseBody(XmlPullParser p) throws IOException, XmlPullParserException;

    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int t = p.next();
            if (t == XmlPullParser.START_TAG) depth++;
            else if (t == XmlPullParser.END_TAG) depth--;
            else if (t == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end of document", p, null);
        }
    }
}
