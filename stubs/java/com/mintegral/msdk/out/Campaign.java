/*
 * Plain stand-in for the Mintegral SDK class com.mintegral.msdk.out.Campaign; only the members
 * this project (and the stand-in wall) calls.
 */
package com.mintegral.msdk.out;

/**
 * One advertised app.
 */
public class Campaign {
    private final String appName;
    private final String packageName;

    public Campaign(String appName, String packageName) {
        this.appName = appName;
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }
}
