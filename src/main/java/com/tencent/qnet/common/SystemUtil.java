/*
 * Two small helpers: one asks the package manager for this app's own package record, and the other
 * drains an InputStream into a String. ServerHelper reads every response body through readAll.
 */
package com.tencent.qnet.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SystemUtil {

    /**
     * This app's PackageInfo: versionCode and versionName as the manifest gives them.
     */
    public static PackageInfo getAppVersionInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    public static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop. The bytes are decoded
            // only once, at the end, so a multi-byte UTF-8 character split across two reads stays
            // whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                data.write(buf, 0, n);
            }
            return data.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
