/*
 * Stand-in for CyberLink UPnP's DeviceChangeListener: told by ControlPoint when a device is found.
 */
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {

    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
