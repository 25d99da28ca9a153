/*
 * Stand-in for the Nokia UI DeviceControl, which no registry serves: the emulator has no backlight
 * to switch, so setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
