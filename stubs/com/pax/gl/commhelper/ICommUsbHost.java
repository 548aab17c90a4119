/*
 * Stand-in for com.pax.gl.commhelper.ICommUsbHost (a terminal maker's device SDK, not served by
 * the registries); only what communication.android.USBPax calls.
 */
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public interface ICommUsbHost extends IComm {

    /**
     * Chooses the device used by connect().
     *
     * @param device         the USB device
     * @param usbInterface   the interface to claim, or null for the first interface, counting from
     *                       interfaceIndex, that has a bulk IN and a bulk OUT endpoint
     * @param interfaceIndex where the search for an interface starts when usbInterface is null
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex);
}
