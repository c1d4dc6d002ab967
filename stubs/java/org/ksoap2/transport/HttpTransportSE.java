/*
 * Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE, written from the app's callers
 * (utils/WebserviceServer), not from the library's code: POSTs the envelope (kxml2 serializer) to the
 * URL with HttpURLConnection and parses the response envelope (kxml2 parser) back into it. A SOAP
 * Fault (HTTP 500) is left in the envelope for getResponse(); any other HTTP error is an IOException.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
    private static final int TIMEOUT_MS = 20000;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer s = new KXmlSerializer();
        s.setOutput(request, "UTF-8");
        s.startDocument("UTF-8", null);
        envelope.write(s);
        s.endDocument();
        s.flush();
        byte[] body = request.toByteArray();

        envelope.bodyIn = null;
        envelope.fault = null;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setUseCaches(false);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            // Content-Type is text/xml and a SOAPAction header is sent whatever the envelope's
            // version in this stub, unlike ksoap2's HttpTransportSE, which sends
            // application/soap+xml and no SOAPAction header for a SOAP 1.2 envelope.
            c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int code = c.getResponseCode();
            byte[] response = readAll(code < 400 ? c.getInputStream() : c.getErrorStream());
            if (code / 100 == 2) {
                parse(envelope, response);
                return;
            }
            if (code == 500) {
                try {
                    parse(envelope, response);
                    if (envelope.fault != null) return;
                } catch (IOException | XmlPullParserException notAnEnvelope) {
                    // reported below as the HTTP error it is
                }
                envelope.bodyIn = null;
                envelope.fault = null;
            }
            throw new IOException("HTTP " + code + " " + c.getResponseMessage() + " from " + url);
        } finally {
            c.disconnect();
        }
    }

    private static void parse(SoapEnvelope envelope, byte[] response) throws IOException, XmlPullParserException {
        KXmlParser p = new KXmlParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(new ByteArrayInputStream(response), null);
        try {
            envelope.parse(p);
        } catch (RuntimeException e) {
            throw new XmlPullParserException("bad SOAP response: " + e, p, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        try (InputStream is = in) {
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) != -1; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
