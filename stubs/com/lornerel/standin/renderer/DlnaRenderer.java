// Stand-in for a DLNA media renderer (a TV) on the network, running on this machine (127.0.0.1):
// serves its UPnP device description, takes AVTransport and RenderingControl SOAP actions, fetches
// (HTTP GET) the URI it is told to play, and keeps its state for a test or run to read.
// DlnaRenderer.Ssdp answers SSDP M-SEARCH (unicast) for one or more renderers; point the app at it
// with System.setProperty("screening.ssdp.address", ssdp.address()).
package com.lornerel.standin.renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class DlnaRenderer implements Closeable {
    public static final String STOPPED = "STOPPED", PLAYING = "PLAYING", PAUSED = "PAUSED_PLAYBACK";
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

    private final String name, udn;
    private final HttpServer http;
    private final List<String> actions = new CopyOnWriteArrayList<>();
    /**
     * Starts STOPPED with no URI, where a real AVTransport service reports NO_MEDIA_PRESENT until
     * a URI is set.
     */
    private volatile String uri, metadata, state = STOPPED;
    private volatile int volume = 20;
    private volatile long bytesFetched;

    public DlnaRenderer(String friendlyName) throws IOException {
        name = friendlyName;
        udn = "uuid:" + UUID.nameUUIDFromBytes(friendlyName.getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String getName() { return name; }

    public String getLocation() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml"; }

    /** Last CurrentURI set. */
    public String getUri() { return uri; }

    /** Last CurrentURIMetaData set (DIDL-Lite). */
    public String getMetadata() { return metadata; }

    /** STOPPED, PLAYING or PAUSED_PLAYBACK. */
    public String getState() { return state; }

    public int getVolume() { return volume; }

    /** Bytes of the last fetch of the URI (on Play). */
    public long getBytesFetched() { return bytesFetched; }

    /** Names of the actions taken, in order, failed ones included. */
    public List<String> getActions() { return actions; }

    @Override
    public void close() { http.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if ("GET".equals(x.getRequestMethod()) && path.equals("/description.xml")) {
            reply(x, 200, description());
        } else if ("POST".equals(x.getRequestMethod()) && path.endsWith("/control")) {
            boolean avt = path.startsWith("/AVTransport/");
            int status = 200;
            String body;
            try (InputStream in = x.getRequestBody()) {
                Element action = firstElement(body(in));
                String act = action.getLocalName();
                actions.add(act);
                try {
                    perform(avt, act, action);
                    body = "<u:" + act + "Response xmlns:u=\"" + (avt ? AVT : RC) + "\"/>";
                } catch (Fault f) {
                    status = 500;
                    body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                            + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code
                            + "</errorCode><errorDescription>" + f.getMessage() + "</errorDescription></UPnPError></detail></s:Fault>";
                }
            } catch (Exception e) {
                reply(x, 400, "");
                return;
            }
            reply(x, status, envelope(body));
        } else {
            // The SCPD and event paths that description() advertises end here with 404, while a
            // real UPnP device serves service descriptions and takes SUBSCRIBE there.
            reply(x, 404, "");
        }
    }

    private void perform(boolean avt, String act, Element args) throws Fault {
        // InstanceID is never read, so any value is accepted, unlike a real renderer, which
        // rejects an unknown instance with fault 718.
        switch ((avt ? "AVT." : "RC.") + act) {
            case "AVT.SetAVTransportURI":
                uri = arg(args, "CurrentURI");
                metadata = arg(args, "CurrentURIMetaData");
                state = STOPPED;
                break;
            case "AVT.Play":
                if (uri == null || uri.isEmpty()) throw new Fault(701, "Transition not available");
                fetch();
                state = PLAYING;
                break;
            case "AVT.Pause":
                if (!PLAYING.equals(state)) throw new Fault(701, "Transition not available");
                state = PAUSED;
                break;
            case "AVT.Stop":
                state = STOPPED;
                break;
            case "RC.SetVolume":
                int v;
                try {
                    v = Integer.parseInt(arg(args, "DesiredVolume"));
                } catch (NumberFormatException e) {
                    v = -1;
                }
                if (!"Master".equals(arg(args, "Channel")) || v < 0 || v > 100) throw new Fault(402, "Invalid Args");
                volume = v;
                break;
            // Required AVTransport actions such as GetTransportInfo, GetPositionInfo, GetMediaInfo
            // and Seek land here with fault 401, where a real renderer answers them.
            default:
                throw new Fault(401, "Invalid Action");
        }
    }

    /** Reads the whole resource at the URI, as a TV starting playback does. */
    private void fetch() throws Fault {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            if (c.getResponseCode() != 200) throw new Fault(716, "Resource not found");
            long n = 0;
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int r; (r = in.read(buf)) > 0; ) n += r;
            }
            bytesFetched = n;
        } catch (IOException e) {
            throw new Fault(716, "Resource not found");
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + RENDERER + "</deviceType><friendlyName>" + name.replace("&", "&amp;").replace("<", "&lt;")
                + "</friendlyName><manufacturer>Stand-in</manufacturer><modelName>Renderer</modelName><UDN>" + udn + "</UDN><serviceList>"
                + service(AVT, "AVTransport") + service(RC, "RenderingControl") + "</serviceList></device></root>";
    }

    private static String service(String type, String id) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
                + "<SCPDURL>/" + id + "/scpd.xml</SCPDURL><controlURL>/" + id + "/control</controlURL>"
                + "<eventSubURL>/" + id + "/event</eventSubURL></service>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static Element body(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return (Element) f.newDocumentBuilder().parse(in).getDocumentElement()
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
    }

    private static Element firstElement(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) return (Element) c;
        throw new IllegalArgumentException("empty body");
    }

    private static String arg(Element action, String name) {
        Node n = action.getElementsByTagNameNS("*", name).item(0);
        return n == null ? null : n.getTextContent();
    }

    private static void reply(HttpExchange x, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    private static class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** SSDP responder on 127.0.0.1: answers an M-SEARCH for media renderers (or ssdp:all) once per renderer. */
    public static class Ssdp implements Closeable {
        private final DatagramSocket socket;
        private final List<DlnaRenderer> renderers = new CopyOnWriteArrayList<>();

        /** port 0 = any free port. */
        public Ssdp(int port, DlnaRenderer... renderers) throws IOException {
            socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
            this.renderers.addAll(Arrays.asList(renderers));
            Thread t = new Thread(this::serve, "ssdp-standin");
            t.setDaemon(true);
            t.start();
        }

        public int getPort() { return socket.getLocalPort(); }

        /** The value for the system property screening.ssdp.address. */
        public String address() { return "127.0.0.1:" + getPort(); }

        @Override
        public void close() { socket.close(); }

        private void serve() {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    if (!msg.startsWith("M-SEARCH")) continue;
                    if (!msg.contains(RENDERER) && !msg.toLowerCase(Locale.ROOT).contains("ssdp:all")) continue;
                    // Each renderer sends one reply with ST set to the MediaRenderer type even for
                    // ssdp:all, where a real device sends one per root device, UDN, device type
                    // and service, and the MX delay is ignored.
                    for (DlnaRenderer r : renderers) {
                        byte[] b = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + r.getLocation()
                                + "\r\nSERVER: Linux/1.0 UPnP/1.0 StandIn/1.0\r\nST: " + RENDERER + "\r\nUSN: " + r.udn + "::"
                                + RENDERER + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed, or one bad packet
                }
            }
        }
    }
}
