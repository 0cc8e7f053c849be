package com.lanmevio.emerald;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists installed apps and separates those not installed from an app store. isBlocked needs _pm,
 * which only getAllInstalledApp or getUserInstalledApp assign, so call one of them first.
 */
public class CheatEngineChecker {

    //for getting all installed user app and package name
    private List<ApplicationInfo> _packages;
    private List<AppInfo> _allInstalledApp = new ArrayList<AppInfo>(); //all installed app
    /**
     * getAllInstalledApp, getUserInstalledApp and checkMarket clear the list they fill.
     */
    private List<AppInfo> _userInstalledApp = new ArrayList<AppInfo>(); //only user app
    private List<AppInfo> _nonStoreApp = new ArrayList<AppInfo>(); //non store app
    private PackageManager _pm;
    private Context _context;

    /**
     * Picks the list the user...ToString methods read: true reads _nonStoreApp, false reads
     * _userInstalledApp.
     */
    private boolean _filterByStore;

    public final String INSTALLER_ADB = "adb";
    public final String INSTALLER_PACKAGE_INSTALLER_NOUGAT = "com.google.android.packageinstaller";
    public final String INSTALLER_PACKAGE_INSTALLER_NOUGAT2 = "com.android.packageinstaller";

    public CheatEngineChecker(Context context) {
        this._context = context;
    }

    public void getAllInstalledApp()
    {
        //get all installed app including system app
        _pm = _context.getPackageManager();
        _packages = _pm.getInstalledApplications(PackageManager.GET_META_DATA);

        //clear list
        _allInstalledApp.clear();

        //loop
        for(ApplicationInfo packageInfo: _packages) {
            _allInstalledApp.add(new AppInfo(getAppName(packageInfo), packageInfo.packageName));
        }

    }

    /**
     * With filterByStore true, only user apps not installed from a market go to _nonStoreApp;
     * otherwise every user app goes to _userInstalledApp.
     */
    public void getUserInstalledApp(boolean filterByStore)
    {
        _filterByStore = filterByStore;

        //get all installed app including system app
        _pm = _context.getPackageManager();

        // MATCH_UNINSTALLED_PACKAGES also returns packages that were uninstalled but kept their
        // data.
        List<ApplicationInfo> packages = _pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES |
                PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_META_DATA);

        //clear list
        (filterByStore ? _nonStoreApp : _userInstalledApp).clear();

        //loop
        for(ApplicationInfo packageInfo: packages) {

            //check if system or user. If user only then add it to list
            if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
            {
                // Updated system apps keep FLAG_SYSTEM, so they are skipped too.
                continue;
            }

            if(filterByStore) {
                if(!installedFromMarket(packageInfo.packageName))
                    _nonStoreApp.add(new AppInfo(getAppName(packageInfo), packageInfo.packageName));
            }
            else
                _userInstalledApp.add(new AppInfo(getAppName(packageInfo), packageInfo.packageName));
        }

    }

    /**
     * Treats a null installed-app list as a blocked API. This also replaces _packages.
     */
    public boolean isBlocked()
    {
        //get all installed app including system app
        _packages = _pm.getInstalledApplications(PackageManager.GET_META_DATA);
        //if getlist is null then Android API is blocked
        if(_packages == null)
            return true;

        return false;
    }

    private String getAppName(ApplicationInfo packageInfo) {
        //get app name from package manager
        return _pm.getApplicationLabel(packageInfo).toString();
    }

    public String packageNamesToString()
    {
        StringBuilder sb = new StringBuilder();

        for (AppInfo n : _allInstalledApp)
            sb.append(n.PackageName + ",");

        // Drops the trailing comma, so packages a and b give "a,b"; an empty list gives "".
        return sb.length() == 0 ? "" : sb.toString().substring(0, sb.toString().length() - 1);
    }

    public String appNamesToString()
    {
        StringBuilder sb = new StringBuilder();

        for (AppInfo n : _allInstalledApp)
            sb.append(n.AppName + ",");

        return sb.length() == 0 ? "" : sb.toString().substring(0, sb.toString().length() - 1);
    }

    public String userPackagenameToString()
    {
        StringBuilder sb = new StringBuilder();

        if(!_filterByStore)
        {
            if(_userInstalledApp.size() > 0)
            {
                for (AppInfo n : _userInstalledApp)
                    sb.append(n.PackageName + ",");
            }
        }
        else
        {
            if(_nonStoreApp.size() > 0)
            {
                for (AppInfo n : _nonStoreApp)
                    sb.append(n.PackageName + ",");
            }
        }

        //default return is empty
        String out = sb.toString();

        //drop the trailing comma
        if(out.length() > 0)
            out = out.substring(0, out.length() - 1);

        Log.d("CheatChecker", "OUTPUT : " + out);

        // Returns an empty string when the selected list is empty.
        return out;
    }

    public String userAppNameToString()
    {
        StringBuilder sb = new StringBuilder();

        if(!_filterByStore)
        {
            if(_userInstalledApp.size() > 0)
            {
                for (AppInfo n : _userInstalledApp)
                    sb.append(n.AppName + ",");
            }
        }
        else
        {
            if(_nonStoreApp.size() > 0)
            {
                for (AppInfo n : _nonStoreApp)
                    sb.append(n.AppName + ",");
            }
        }

        //default return is empty
        String out = sb.toString();

        //drop the trailing comma
        if(out.length() > 0)
            out = out.substring(0, out.length() - 1);

        Log.d("CheatChecker", "OUTPUT : " + out);

        return out;
    }

    /**
     * Refills _nonStoreApp with the user apps for which installedFromMarket returns false. The same
     * AppInfo objects are shared between both lists.
     */
    public void checkMarket()
    {
        _nonStoreApp.clear();
        for (AppInfo n : _userInstalledApp)
        {
            if(!installedFromMarket(n.PackageName))
            {
                Log.d("CheatChecker", "MESSAGE: " + n.PackageName + " - " + n.AppName);
                _nonStoreApp.add(n);
            }
        }
    }

    public String filteredPackageNameToString()
    {
        StringBuilder sb = new StringBuilder();

        for (AppInfo n : _nonStoreApp)
        {
            sb.append(n.PackageName + ",");
        }

        return sb.length() == 0 ? "" : sb.toString().substring(0, sb.toString().length() - 1);
    }

    public String filteredAppName()
    {
        StringBuilder sb = new StringBuilder();

        for (AppInfo n : _nonStoreApp)
        {
            sb.append(n.AppName + ",");
        }

        return sb.length() == 0 ? "" : sb.toString().substring(0, sb.toString().length() - 1);
    }

    /**
     * Check if app was installed from a market (not by package installer or adb)
     */
    private boolean installedFromMarket(String packageName) {
        boolean market = false;

        // Without a context the result is always false.
        if (_context != null) {
            try {

                String installer = null;

                // From API 30 the installing package is read, because getInstallerPackageName is
                // deprecated there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    installer = _pm.getInstallSourceInfo(packageName).getInstallingPackageName();
                else
                    installer = _pm.getInstallerPackageName(packageName);

                // Any non-empty installer starts out as a market. The known package installers and
                // adb are then excluded.
                market = !TextUtils.isEmpty(installer);
                // The package installer names only count as non-market from Nougat on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && (TextUtils.equals(installer, INSTALLER_PACKAGE_INSTALLER_NOUGAT)
                        || TextUtils.equals(installer, INSTALLER_PACKAGE_INSTALLER_NOUGAT2))) {
                    market = false;
                }

                // This check applies on every API level.
                if (TextUtils.equals(installer, INSTALLER_ADB)) {
                    market = false;
                }

            } catch (Throwable t) {
                // Any failure, such as an unknown package name, counts as not installed from a
                // market.
                market = false;
            }
        }

        return market;
    }
}
