package com.lanmevio.emerald;

import android.os.Build;

import java.io.File;

/**
 * Root check: test-keys in the build tags, or an su binary or Superuser apk in the usual system
 * paths.
 */
public class RootUtility {

    static String[] ROOT_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    public static boolean isDeviceRooted()
    {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys"))
            return true;

        for (String path : ROOT_PATHS)
        {
            if (new File(path).exists())
                return true;
        }

        return false;
    }
}
