/*
 * Test-scope stand-in for the vendor's update web service (the SOAP service behind
 * WebserviceServer's endPoint), written from the app's callers (utils/WebserviceServer,
 * utils/WebwerviceClient, utils/AppUpgrade, bean/ClientVersion), not from the vendor's code.
 * A small HTTP server on 127.0.0.1 answering, from its own data, the .NET-style SOAP calls
 * findCammerVersion(camera_type, client_id, old_version), findVersion(type_code, client_id,
 * old_version), insertUserApp(userAppJson) and findUserNameByUserId(user_id), and serving the APK
 * files of the versions it holds at GET /apk/<file name>.
 */
package com.dorvodex.usbcamera.webservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpdateWebService {
    /** Path of the SOAP endpoint (as in the app's fixed address). */
    public static final String SERVICE_PATH = "/portal/services/Service";
    public static final String APK_PATH = "/apk/";
    /** The answer for "no newer version". */
    public static final String NEWEST = "0";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private static final class Release {
        final String clientId, cameraType, version, description;
        final File apk;

        Release(String clientId, String cameraType, String version, String description, File apk) {
            this.clientId = clientId;
            this.cameraType = cameraType;
            this.version = version;
            this.description = description;
            this.apk = apk;
        }
    }

    private final List<Release> releases = new CopyOnWriteArrayList<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;

    /** Starts on a free loopback port. */
    public UpdateWebService start() throws IOException {
        return start(0);
    }

    public synchronized UpdateWebService start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext(SERVICE_PATH, this::handleSoap);
        s.createContext(APK_PATH, this::handleApk);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "UpdateWebService");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    /** The SOAP endpoint URL the app must use (system property usbcamera.webservice). */
    public String endpoint() {
        return "http://127.0.0.1:" + port() + SERVICE_PATH;
    }

    /**
     * Adds a released app version for a client and camera type. The description holds the notes,
     * separated by ';'. The APK is served at http://127.0.0.1:port/apk/(its file name).
     */
    public void addVersion(String clientId, String cameraType, String version, String description, File apk) {
        releases.add(new Release(Objects.requireNonNull(clientId), Objects.requireNonNull(cameraType),
                Objects.requireNonNull(version), Objects.requireNonNull(description), Objects.requireNonNull(apk)));
    }

    /** The requests received so far, e.g. "findCammerVersion {camera_type=one_way, ...}" or "GET /apk/x.apk". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Compares dotted versions by their numeric parts ("2.0.10" > "2.0.9"; missing parts are 0). */
    public static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.trim().split("\\.");
        String[] y = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static long number(String part) {
        int n = 0;
        while (n < part.length() && n < 18 && Character.isDigit(part.charAt(n))) n++;
        return n == 0 ? 0 : Long.parseLong(part.substring(0, n));
    }

    private String newestVersion(String clientId, String cameraType, String oldVersion) {
        Release best = null;
        for (Release r : releases) {
            if (r.clientId.equals(clientId) && r.cameraType.equals(cameraType)
                    && (best == null || compareVersions(r.version, best.version) > 0)) best = r;
        }
        if (best == null || compareVersions(best.version, oldVersion) <= 0) return NEWEST;
        JsonObject json = new JsonObject();
        json.addProperty("client_id", best.clientId);
        json.addProperty("version", best.version);
        json.addProperty("old_version", oldVersion);
        json.addProperty("version_size", String.valueOf(best.apk.length()));
        json.addProperty("description", best.description);
        json.addProperty("type_code", best.cameraType);
        json.addProperty("version_url", "http://127.0.0.1:" + port() + APK_PATH
                + URLEncoder.encode(best.apk.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
        return json.toString();
    }

    /** Stores the user's JSON under its user_id: "1", or "0" without one. */
    private String insertUserApp(String userJson) {
        try {
            JsonElement user = JsonParser.parseString(userJson);
            JsonElement id = user.isJsonObject() ? user.getAsJsonObject().get("user_id") : null;
            if (id != null && id.isJsonPrimitive()) {
                users.put(id.getAsString(), userJson);
                return "1";
            }
        } catch (RuntimeException badJson) {
            // answered as not stored
        }
        return "0";
    }

    private void handleSoap(HttpExchange ex) throws IOException {
        try {
            if (!SERVICE_PATH.equals(ex.getRequestURI().getPath())) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.toLowerCase().startsWith("text/xml")) {
                send(ex, 415, "text/plain", "text/xml expected".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Element call;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
                Element env = doc.getDocumentElement();
                if (!ENV.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName())) {
                    throw new IllegalArgumentException("not a SOAP 1.1 envelope");
                }
                Element body = null;
                for (Element e : children(env)) if (ENV.equals(e.getNamespaceURI()) && "Body".equals(e.getLocalName())) body = e;
                List<Element> calls = body == null ? List.of() : children(body);
                if (calls.isEmpty()) throw new IllegalArgumentException("no method element in the Body");
                call = calls.get(0);
            } catch (Exception e) {
                fault(ex, "soap:Client", "Bad request: " + e.getMessage());
                return;
            }
            String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
            String method = call.getLocalName();
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            if (action != null && !action.replace("\"", "").equals(ns + method)) {
                fault(ex, "soap:Client", "SOAPAction " + action + " does not match " + ns + method);
                return;
            }
            // As .NET binds them: parameters are the method's children in the method's namespace.
            Map<String, String> params = new LinkedHashMap<>();
            for (Element p : children(call)) {
                if (ns.equals(p.getNamespaceURI() == null ? "" : p.getNamespaceURI())) {
                    params.put(p.getLocalName(), "true".equals(p.getAttributeNS(XSI, "nil")) ? null : p.getTextContent());
                }
            }
            requests.add(method + " " + params);
            String value;
            switch (method) {
                case "findCammerVersion":
                    value = newestVersion(params.get("client_id"), params.get("camera_type"), params.get("old_version"));
                    break;
                case "findVersion":
                    value = newestVersion(params.get("client_id"), params.get("type_code"), params.get("old_version"));
                    break;
                case "insertUserApp":
                    value = insertUserApp(params.get("userAppJson"));
                    break;
                case "findUserNameByUserId":
                    value = users.getOrDefault(String.valueOf(params.get("user_id")), "");
                    break;
                default:
                    fault(ex, "soap:Client", "Unknown method " + method);
                    return;
            }
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                    + "<" + method + "Response xmlns=\"" + escape(ns) + "\"><" + method + "Result>" + escape(value)
                    + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
            send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            fault(ex, "soap:Server", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void handleApk(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + path);
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = path.substring(APK_PATH.length());
            File apk = null;
            for (Release r : releases) if (r.apk.getName().equals(name)) apk = r.apk;
            if (apk == null || !apk.isFile()) {
                send(ex, 404, "text/plain", ("no APK " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            long length = apk.length();
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, length == 0 ? -1 : length);
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(apk.toPath(), out);
            }
        } finally {
            ex.close();
        }
    }

    private static void fault(HttpExchange ex, String code, String text) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(text)
                + "</faultstring><detail/></soap:Fault></soap:Body></soap:Envelope>";
        send(ex, 500, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) list.add((Element) n);
        }
        return list;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
