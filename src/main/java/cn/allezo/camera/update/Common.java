/*
 * Hands an APK file to the system installer by sending a VIEW intent with the package-archive MIME
 * type on a file Uri.
 */
package cn.allezo.camera.update;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.allezo.camera.BaseApplication;

public class Common {

    /** 打开系统安装器安装该文件 */
    public static void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        BaseApplication.getAppContext().startActivity(intent);
    }
}
