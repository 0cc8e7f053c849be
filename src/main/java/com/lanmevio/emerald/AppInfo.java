/*
 * Pairs an installed app's display label with its package name, both publicly mutable.
 */
package com.lanmevio.emerald;

public class AppInfo {

    public AppInfo(String AppName, String packageName) {
        this.AppName = AppName;
        this.PackageName = packageName;
    }

    public String AppName;
    public String PackageName;
}
