/*
 * Speaks UPnP directly over sockets and HTTP. search sends one SSDP M-SEARCH for media renderers
 * and passes each distinct LOCATION to a callback. describe turns that location's XML into a
 * DeviceInfo with absolute control URLs. soap posts a Cling ActionInvocation to such a URL and
 * writes the outputs or the fault back into that invocation. XML is parsed namespace-aware and
 * looked up by local name in any namespace, and every HTTP connection gets five-second timeouts.
 */
package com.lornerel.lib.screening;

import com.lornerel.lib.screening.bean.DeviceInfo;
import com.lornerel.lib.screening.bean.MediaInfo;

import org.fourthline.cling.model.action.ActionInvocation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/** The UPnP wire work: SSDP search, device description, SOAP actions. No Android here. */
final class Upnp {
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final int TIMEOUT = 5000;

    interface Found {
        void on(String location) throws Exception;
    }

    private Upnp() {}

    /** Sends one M-SEARCH to host:port and hands each new LOCATION of the answers to found, for millis. */
    static void search(String address, int millis, Found found) throws IOException {
        int colon = address.lastIndexOf(':');
        InetAddress host = InetAddress.getByName(address.substring(0, colon));
        // MX is the wait in whole seconds, at least one: 3000 ms gives 3 and 500 ms gives 1.
        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                + Math.max(1, millis / 1000) + "\r\nST: " + RENDERER + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(msg, msg.length, host, Integer.parseInt(address.substring(colon + 1))));
            Set<String> seen = new HashSet<>();
            // The buffer is reused, so each answer is turned into a String before the next
            // receive. A datagram longer than 4096 bytes is cut off.
            byte[] buf = new byte[4096];
            long end = System.currentTimeMillis() + millis;
            // left is measured against a fixed deadline, so a stream of answers cannot stretch the
            // wait past millis. The left > 0 test also keeps setSoTimeout from getting 0, which
            // would block forever.
            for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = header(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), "LOCATION");
                // Answers without a LOCATION, and locations already seen during this call, are
                // dropped.
                if (location == null || !seen.add(location)) continue;
                try {
                    found.on(location);
                } catch (Exception e) {
                    ScreeningManager.log("device at " + location, e);
                }
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    /** Reads the device description at location: friendlyName and the two control URLs. */
    static DeviceInfo describe(String location) throws IOException {
        HttpURLConnection c = open(location);
        Element root;
        try (InputStream in = c.getInputStream()) {
            root = parse(in);
        }
        String base = text(root, "URLBase");
        URL baseUrl = new URL(base == null || base.isEmpty() ? location : base);
        String avt = null, rc = null;
        // The lookup also reaches services of embedded devices. Service types match by prefix, so
        // any version passes. A later service of one kind replaces an earlier one, and a kind that
        // never appears stays null.
        NodeList services = root.getElementsByTagNameNS("*", "service");
        for (int i = 0; i < services.getLength(); i++) {
            Element s = (Element) services.item(i);
            String type = text(s, "serviceType"), url = new URL(baseUrl, text(s, "controlURL")).toString();
            if (type.startsWith("urn:schemas-upnp-org:service:AVTransport:")) avt = url;
            else if (type.startsWith("urn:schemas-upnp-org:service:RenderingControl:")) rc = url;
        }
        return new DeviceInfo(text(root, "friendlyName"), location, avt, rc);
    }

    /** Posts the action to the control URL; fills the invocation's output, or its failure from the SOAP fault. */
    static void soap(String controlUrl, String service, ActionInvocation<?> inv) throws IOException {
        String action = inv.getActionName();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:").append(action).append(" xmlns:u=\"").append(service).append("\">");
        for (Map.Entry<String, String> a : inv.getInput().entrySet())
            body.append('<').append(a.getKey()).append('>').append(escape(a.getValue())).append("</").append(a.getKey()).append('>');
        byte[] bytes = body.append("</u:").append(action).append("></s:Body></s:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = open(controlUrl);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
        // argument values still match Content-Length.
        c.setFixedLengthStreamingMode(bytes.length);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        }
        int status = c.getResponseCode();
        // Any 2xx status is success. Each child element of the <action>Response element becomes an
        // output keyed by its local name, and without that element the output stays empty.
        if (status / 100 == 2) {
            Element root;
            try (InputStream in = c.getInputStream()) {
                root = parse(in);
            }
            Node response = root.getElementsByTagNameNS("*", action + "Response").item(0);
            for (Node n = response == null ? null : response.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) inv.getOutput().put(n.getLocalName(), n.getTextContent());
            return;
        }
        // A fault body supplies errorCode and errorDescription, so errorCode 701 is reported as
        // 701. With no parsable error body, a null error stream included, the HTTP status and
        // reason phrase are used instead.
        String code = null, desc = null;
        try (InputStream in = c.getErrorStream()) {
            Element root = parse(in);
            code = text(root, "errorCode");
            desc = text(root, "errorDescription");
        } catch (IOException | RuntimeException e) {
            // no UPnP error body: the HTTP status stands
        }
        inv.setFailure(code != null ? Integer.parseInt(code.trim()) : status, desc != null ? desc : c.getResponseMessage());
    }

    /** The local address this device uses to reach the host of url. */
    static InetAddress localAddress(String url) throws IOException {
        URL u = new URL(url);
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(InetAddress.getByName(u.getHost()), u.getPort() < 0 ? u.getDefaultPort() : u.getPort());
            return s.getLocalAddress();
        }
    }

    /**
     * The file name decides first. Otherwise the kind decides, and any kind but image or audio
     * gives video/mp4, so a null path of type 2 yields video/mp4.
     */
    static String mime(String path, int type) {
        String mime = path == null ? null : URLConnection.guessContentTypeFromName(path);
        if (mime != null) return mime;
        return type == MediaInfo.TYPE_IMAGE ? "image/jpeg" : type == MediaInfo.TYPE_AUDIO ? "audio/mpeg" : "video/mp4";
    }

    /**
     * & is replaced first so the entities added after it are not escaped again. null gives empty
     * text.
     */
    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        return c;
    }

    /**
     * Namespace awareness lets the local-name lookups match. Parser errors are rethrown as
     * IOException.
     */
    private static Element parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private static String text(Element e, String localName) {
        Node n = e.getElementsByTagNameNS("*", localName).item(0);
        return n == null ? null : n.getTextContent().trim();
    }
}
