/*
 * Robolectric tests drive UnityAntiCheat's static checks on a simulated device: root detection
 * from build tags and a su file path, emulator detection from Build fields, and lists of
 * user-installed and non-store apps read from the shadow package manager. setUp initialises
 * UnityAntiCheat with the application context before every test. The app-list tests then call
 * getInstalledApp before reading getPackageNames, getAppNames or the static "checker" field, so
 * that call order matters. Tests that change static state (RootUtility.ROOT_PATHS,
 * Build.VERSION.SDK_INT) put it back in finally blocks so later tests see the usual values.
 * CheatEngineChecker is also built directly to pin down how its joined strings look for empty and
 * single-entry lists.
 */
package com.lanmevio.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityAntiCheatTest {
    /**
     * Gives each test a fresh directory, so the su file created in one test is gone before the
     * next.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private String self;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The test app's own package, which every expected user or non-store list below includes
        // alongside the installed apps.
        self = context.getPackageName();
        // Runs before each test so UnityAntiCheat and its checker are bound to the Robolectric
        // application; the reflection reads of "checker" depend on this.
        UnityAntiCheat.init(context);
    }

    /** Installs an app; installer null leaves no installer recorded. */
    private void install(String packageName, String label, boolean system, String installer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM is what keeps an app out of the user-app list, as userAppsLeaveSystemAppsOut
        // expects for Settings.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).installPackage(info);
        if (installer != null) {
            // The installer is recorded both as install source info and as installer package name,
            // so it can be found whichever of the two package-manager lookups the code uses; the
            // SDK 23 test relies on the older one.
            shadowOf(pm).setInstallSourceInfo(packageName, installer, installer);
            pm.setInstallerPackageName(packageName, installer);
        }
    }

    /**
     * Five apps: one from com.android.vending, two through package installers, one through adb,
     * and one system app. With current SDK settings the store filter drops only Store Game and
     * Settings. At SDK 23 it also drops both package-installer apps.
     */
    private void installMix() {
        install("com.store.game", "Store Game", false, "com.android.vending");
        install("com.sideload.one", "Sideload One", false, "com.google.android.packageinstaller");
        install("com.sideload.two", "Sideload Two", false, "com.android.packageinstaller");
        install("com.adb.tool", "Adb Tool", false, "adb");
        install("com.android.settings", "Settings", true, "com.android.vending");
    }

    @Test
    public void rootedByTestKeysOrSuBinary() throws Exception {
        File su = new File(temp.getRoot(), "xbin/su");
        String[] paths = RootUtility.ROOT_PATHS;
        // Only this one path is probed, so files on the host machine cannot affect the result; the
        // static array is restored in finally because every other test shares it.
        RootUtility.ROOT_PATHS = new String[] {su.getPath()};
        try {
            ShadowBuild.setTags("release-keys");
            // With release-keys and no su file there is no sign of root.
            assertFalse(UnityAntiCheat.isDeviceRooted());

            ShadowBuild.setTags("test-keys");
            // test-keys alone is enough, with the su file still absent.
            assertTrue(UnityAntiCheat.isDeviceRooted());

            ShadowBuild.setTags("release-keys");
            // xbin does not exist under the temp root, so the parent directories are made before
            // the file.
            su.getParentFile().mkdirs();
            su.createNewFile();
            assertTrue(UnityAntiCheat.isDeviceRooted());
        } finally {
            RootUtility.ROOT_PATHS = paths;
        }
    }

    /**
     * Sets every Build field the signs below touch to a value with no emulator marker, so each
     * sign can be tested on its own.
     */
    private static void plainDevice() {
        ShadowBuild.setFingerprint("acme/phone/phone:14/UP1A/123:user/release-keys");
        ShadowBuild.setModel("Phone 7");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBrand("acme");
        ShadowBuild.setDevice("phone");
        ShadowBuild.setProduct("phone_eea");
        ShadowBuild.setHardware("qcom");
    }

    @Test
    public void emulatorSignsInBuild() {
        plainDevice();
        assertFalse(UnityAntiCheat.isEmulator());

        Runnable[] signs = {
            () -> ShadowBuild.setFingerprint("generic/sdk/generic:8.0/OSR1/1:userdebug/test-keys"),
            () -> ShadowBuild.setFingerprint("unknown"),
            () -> ShadowBuild.setModel("Android SDK built for x86"),
            () -> ShadowBuild.setModel("Emulator"),
            () -> ShadowBuild.setModel("google_sdk"),
            () -> ShadowBuild.setManufacturer("Genymotion"),
            () -> { ShadowBuild.setBrand("generic_x86"); ShadowBuild.setDevice("generic_x86"); },
            () -> ShadowBuild.setProduct("sdk_gphone64_arm64"),
            () -> ShadowBuild.setHardware("goldfish"),
            () -> ShadowBuild.setHardware("ranchu"),
        };
        for (int i = 0; i < signs.length; i++) {
            // Resets the device before each sign, so a marker from an earlier iteration cannot
            // make a later one pass.
            plainDevice();
            signs[i].run();
            // The index in the message names which sign failed.
            assertTrue("sign " + i, UnityAntiCheat.isEmulator());
        }

        // a generic brand alone is not enough
        plainDevice();
        // Device stays "phone", so the generic_x86 brand-and-device pair of the signs list is not
        // met.
        ShadowBuild.setBrand("generic");
        assertFalse(UnityAntiCheat.isEmulator());
    }

    @Test
    public void userAppsLeaveSystemAppsOut() {
        installMix();
        // Fills the checker's lists; the expected result below assumes this listing runs first.
        UnityAntiCheat.getInstalledApp(false);
        // a second call lists each app once
        UnityAntiCheat.getInstalledApp(false);

        // Order is not asserted, so names are split on commas and sorted before comparing.
        List<String> names = List.of(UnityAntiCheat.getPackageNames().split(","));
        assertEquals(List.of(self, "com.adb.tool", "com.sideload.one", "com.sideload.two", "com.store.game"),
                names.stream().sorted().toList());
        assertTrue(UnityAntiCheat.getAppNames().contains("Store Game"));
        assertTrue(UnityAntiCheat.getAppNames().contains("Adb Tool"));
        assertFalse(UnityAntiCheat.getAppNames().contains("Settings"));
        // Separators go only between entries, so the joined string never ends with a comma.
        assertFalse(UnityAntiCheat.getAppNames().endsWith(","));
    }

    @Test
    public void nonStoreAppsByInstaller() {
        installMix();
        // the store's app and the system app are out; no installer (the test app itself) counts as non-store
        List<String> nonStore = List.of(self, "com.adb.tool", "com.sideload.one", "com.sideload.two");

        // checkNonStoreApp picks them from the user apps
        UnityAntiCheat.getInstalledApp(false);
        // Filters the user list collected by the preceding getInstalledApp(false) call, and the
        // result is read back through the checker itself.
        UnityAntiCheat.checkNonStoreApp();
        CheatEngineChecker checker = ReflectionHelpers.getStaticField(UnityAntiCheat.class, "checker");
        assertEquals(nonStore, List.of(checker.filteredPackageNameToString().split(",")).stream().sorted().toList());

        // the store filter lists them anew, once each
        UnityAntiCheat.getInstalledApp(true);
        assertEquals(nonStore, List.of(UnityAntiCheat.getPackageNames().split(",")).stream().sorted().toList());
        assertFalse(UnityAntiCheat.getAppNames().contains("Store Game"));

        // checking again after the store filter still lists them once each
        UnityAntiCheat.checkNonStoreApp();
        assertEquals(nonStore, List.of(UnityAntiCheat.getPackageNames().split(",")).stream().sorted().toList());
    }

    @Test
    public void beforeNougatPackageInstallerCountsAsStoreAndInstallerNameIsRead() {
        // Forces an SDK level below Nougat (24) so the pre-Nougat installer handling is taken.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            installMix();
            UnityAntiCheat.getInstalledApp(true);
            // Only the test app (no installer) and the adb app remain, because both package
            // installers count as store installs here.
            assertEquals(List.of(self, "com.adb.tool"),
                    List.of(UnityAntiCheat.getPackageNames().split(",")).stream().sorted().toList());
        } finally {
            // SDK_INT is a static field shared across tests, so it is set back even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void toStringEdges() {
        // Marks the test app itself as store-installed, so it drops out of the store-filtered list
        // and the lists below start empty.
        shadowOf(context.getPackageManager()).setInstallSourceInfo(self, "com.android.vending", "com.android.vending");
        CheatEngineChecker checker = new CheatEngineChecker(context);
        // empty lists give ""
        checker.getUserInstalledApp(true);
        assertEquals("", checker.userPackagenameToString());
        assertEquals("", checker.userAppNameToString());
        assertEquals("", checker.packageNamesToString());
        assertEquals("", checker.appNamesToString());
        checker.checkMarket();
        assertEquals("", checker.filteredPackageNameToString());
        assertEquals("", checker.filteredAppName());

        // a single app, with a one-letter name
        install("com.x", "X", false, "adb");
        // A new checker, so nothing collected by the previous one carries over.
        checker = new CheatEngineChecker(context);
        checker.getUserInstalledApp(true);
        // A single entry is returned with no separator around it.
        assertEquals("com.x", checker.userPackagenameToString());
        assertEquals("X", checker.userAppNameToString());
        checker.getAllInstalledApp();
        // The full list also holds other installed packages, so it is wrapped in commas and
        // searched for ",com.x,", which matches a whole entry and not a longer name such as
        // com.xyz.
        assertTrue(("," + checker.packageNamesToString() + ",").contains(",com.x,"));
        assertTrue(("," + checker.appNamesToString() + ",").contains(",X,"));
    }

    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class BlockedPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected List<ApplicationInfo> getInstalledApplications(int flags) {
            return null;
        }
    }

    @Test
    public void apiNotBlocked() {
        // A normal listing runs first; with the real shadow the list is non-null and the API is
        // reported as not blocked.
        UnityAntiCheat.getInstalledApp(false);
        assertFalse(UnityAntiCheat.isAndroidAPIBlocked());
    }

    @Test
    @Config(shadows = BlockedPackageManager.class)
    public void apiBlockedWhenListIsNull() {
        // getInstalledApp would fail on the null list first, so hand the checker its package manager
        CheatEngineChecker checker = ReflectionHelpers.getStaticField(UnityAntiCheat.class, "checker");
        // Sets the private _pm field directly, since the checker would otherwise have no package
        // manager set.
        ReflectionHelpers.setField(checker, "_pm", context.getPackageManager());
        assertTrue(UnityAntiCheat.isAndroidAPIBlocked());
    }
}
