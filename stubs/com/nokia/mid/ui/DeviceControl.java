package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: the vibrator is the phone's own device, so this one
 * accepts the call and does nothing.
 */
public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
