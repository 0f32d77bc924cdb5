/*
 * Asks for runtime permissions at two points in the update flow: storage access, and permission to
 * install the downloaded APK on Android 8.0 and later. Grants and denials come back through the
 * activity's permission callback and are matched by the request codes below.
 */
package cn.allezo.camera.update;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import cn.allezo.camera.BaseApplication;

public class RequestPermission {

    static final String TAG = "RequestPermission";

    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    //安装应用的权限申请
    public static final int INSTALL_REQUEST_CODE = 10000;
    public static final int UNKNOWN_APP_SOURCES_REQUEST_CODE = 10001;
    //读写权限
    public static final int READ_AND_WRITE_REQUEST_CODE = 10003;

    public static void requestReadAndWrite(Activity activity) {
        //读写权限
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, READ_AND_WRITE_REQUEST_CODE);
            }

        }

    }

    public static void installApkCheck(Activity activity, String filePath) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = BaseApplication.getAppContext();
            // If install permission is already granted, the APK is installed at once. Otherwise
            // only the request is sent: the install is not queued, so the caller must call this
            // again once the result arrives.
            boolean isGranted = context.getPackageManager().canRequestPackageInstalls();
            if (isGranted) {
                Common.installApk(filePath);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_REQUEST_CODE);
            }

        } else {
            // Below Android 8.0 no per-app install permission exists, so installation starts
            // directly.
            Common.installApk(filePath);
        }

    }

}
