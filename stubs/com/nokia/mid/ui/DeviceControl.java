/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's vibrator.
 * The buzz is handed to the host's device.
 */
package com.nokia.mid.ui;

import org.microemu.device.DeviceFactory;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        DeviceFactory.getDevice().vibrate((int) duration);
    }
}
