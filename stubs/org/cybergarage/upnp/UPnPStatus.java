/*
 * Stand-in for CyberLink UPnP's UPnPStatus: the outcome of the last control post of an Action.
 */
package org.cybergarage.upnp;

public class UPnPStatus {

    private final String description;

    UPnPStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
