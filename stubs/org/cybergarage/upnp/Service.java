/*
 * Stand-in for CyberLink UPnP's Service: one entry of a device description's serviceList.
 */
package org.cybergarage.upnp;

public class Service {

    final String serviceType;
    final String controlURL;

    Service(String serviceType, String controlURL) {
        this.serviceType = serviceType;
        this.controlURL = controlURL;
    }

    /** SCPD is not read, so any action name gives an Action posted to this service's control URL. */
    public Action getAction(String name) {
        return new Action(this, name);
    }
}
