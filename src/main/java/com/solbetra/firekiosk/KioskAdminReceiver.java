package com.solbetra.firekiosk;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin receiver that {@code adb shell dpm set-device-owner} names, so the kiosk can
 * become device owner and fully enforce lock task mode.
 */
public class KioskAdminReceiver extends DeviceAdminReceiver {
}
