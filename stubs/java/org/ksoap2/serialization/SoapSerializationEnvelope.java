/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope, written from the
 * app's callers (utils/WebserviceServer), not from the library's code. Writes a SoapObject as the
 * method element with one child element per property (text = String.valueOf(value); with dotNet the
 * children are in the method's namespace, as .NET expects, otherwise unqualified) and reads the
 * response's Body element into a SoapObject (child elements with element children nest).
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of bodyIn (null if none); throws the response's SOAP Fault. */
    public Object getResponse() throws SoapFault {
        if (fault != null) throw fault;
        if (!(bodyIn instanceof SoapObject)) return null;
        SoapObject o = (SoapObject) bodyIn;
        // Only the first property is returned, however many there are; ksoap2 returns a Vector of
        // all properties when there is more than one.
        return o.getPropertyCount() == 0 ? null : o.getProperty(0);
    }

    @Override
    protected void writeBody(XmlSerializer s) throws IOException {
        if (bodyOut == null) return;
        if (!(bodyOut instanceof SoapObject)) throw new IOException("cannot serialize " + bodyOut.getClass().getName());
        SoapObject o = (SoapObject) bodyOut;
        String ns = o.getNamespace();
        if (dotNet) s.setPrefix("", ns);
        else if (!ns.isEmpty()) s.setPrefix("m", ns);
        s.startTag(ns, o.getName());
        writeProperties(s, o, dotNet ? ns : "");
        s.endTag(ns, o.getName());
    }

    private static void writeProperties(XmlSerializer s, SoapObject o, String ns) throws IOException {
        for (int i = 0; i < o.getPropertyCount(); i++) {
            String name = o.names.get(i);
            Object value = o.values.get(i);
            s.startTag(ns, name);
            if (value == null) s.attribute(XSI, "nil", "true");
            else if (value instanceof SoapObject) writeProperties(s, (SoapObject) value, ns);
            else s.text(String.valueOf(value));
            s.endTag(ns, name);
        }
    }

    @Override
    protected void parseBody(XmlPullParser p) throws IOException, XmlPullParserException {
        boolean isFault = ENV.equals(p.getNamespace()) && "Fault".equals(p.getName());
        SoapObject o = (SoapObject) read(p, true);
        if (isFault) {
            Object code = o.getProperty("faultcode"), text = o.getProperty("faultstring");
            fault = new SoapFault(code == null ? null : code.toString(), text == null ? null : text.toString(),
                    o.getProperty("detail"));
        } else {
            bodyIn = o;
        }
    }

    /** Reads the element the parser is on: a SoapObject if it has element children (or asObject), else its text. */
    private static Object read(XmlPullParser p, boolean asObject) throws IOException, XmlPullParserException {
        SoapObject o = new SoapObject(p.getNamespace(), p.getName());
        boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
        boolean children = false;
        StringBuilder text = new StringBuilder();
        for (int t = p.next(); t != XmlPullParser.END_TAG; t = p.next()) {
            if (t == XmlPullParser.START_TAG) {
                children = true;
                String name = p.getName();
                o.addProperty(name, read(p, false));
            } else if (t == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (t == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", p, null);
            }
        }
        // A text-only element gives a String here, whereas ksoap2 gives a SoapPrimitive whose
        // toString() is that text.
        return asObject || children ? o : nil ? null : text.toString();
    }
}
