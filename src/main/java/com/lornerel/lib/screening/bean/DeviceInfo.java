/*
 * Immutable record of one renderer: its name, its description URL and the control URLs of its
 * AVTransport and RenderingControl services.
 */
package com.lornerel.lib.screening.bean;

/** A media renderer found on the network, with its service control URLs. */
public class DeviceInfo {
    /**
     * Either control URL may be null, since describe leaves it null when no matching service is
     * listed.
     */
    private final String name, location, avTransportUrl, renderingControlUrl;

    public DeviceInfo(String name, String location, String avTransportUrl, String renderingControlUrl) {
        this.name = name;
        this.location = location;
        this.avTransportUrl = avTransportUrl;
        this.renderingControlUrl = renderingControlUrl;
    }

    public String getName() { return name; }

    public String getLocation() { return location; }

    public String getAvTransportUrl() { return avTransportUrl; }

    public String getRenderingControlUrl() { return renderingControlUrl; }
}
