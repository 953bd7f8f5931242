package com.tencent.qnet.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SystemUtil {

    /**
     * This app's PackageInfo: versionCode and versionName as the manifest gives them.
     */
    public static PackageInfo getAppVersionInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
