/*
 * Gives static access to one shared CheatEngineChecker; init must run first or every checker call
 * hits a null field. Root and emulator checks need no init.
 */
package com.lanmevio.emerald;

import android.content.Context;

public class UnityAntiCheat {
    private static CheatEngineChecker checker;

    public static void init(Context context)
    {
        checker = new CheatEngineChecker(context);
    }

    public static boolean isDeviceRooted()
    {
        return RootUtility.isDeviceRooted();
    }

    public static boolean isAndroidAPIBlocked()
    {
        // Call getInstalledApp first, since isBlocked reads the package manager that call stores.
        return checker.isBlocked();
    }

    public static boolean isEmulator()
    {
        return EmulatorUtility.isEmulator();
    }

    public static void getInstalledApp(boolean filterByStore)
    {
        checker.getUserInstalledApp(filterByStore);
    }

    public static void checkNonStoreApp()
    {
        checker.checkMarket();
    }

    public static String getPackageNames()
    {
        // Reads the list picked by the last getInstalledApp flag.
        return checker.userPackagenameToString();
    }

    public static String getAppNames()
    {
        return checker.userAppNameToString();
    }
}
