package com.lanmevio.emerald;

import android.os.Build;

/**
 * Emulator check from android.os.Build: generic or unknown fingerprint, emulator or SDK model,
 * Genymotion maker, generic brand and device, sdk product, goldfish or ranchu hardware.
 */
public class EmulatorUtility {

    public static boolean isEmulator()
    {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }
}
