/*
 * Keeps a device UDID in two places, the "device_info" shared preferences and a file on external
 * storage, and uses each copy to restore the other. getUdid prefers the external file, then the
 * preferences, and writes whichever it found to the other place; saveUdid writes both. External
 * reads and writes need the matching storage permission and a mounted volume; without them they do
 * nothing.
 */
package com.valrelia.android.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;

import com.valrelia.android.utils.FileUtils;
import com.valrelia.android.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

public class UdidHelper {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Embeds AppInfo.appId as it is when the helper is constructed, so create the helper after
     * AppInfo.init has set that id.
     */
    private String appUdidPath = Environment.getExternalStorageDirectory() + "/CALRAVIK/" + AppInfo.appId + "/uuid";
    /**
     * This shared path is checked before the app-specific one, and it is the only path that gets
     * written.
     */
    private String sdcardUdidPath = Environment.getExternalStorageDirectory() + "/CALRAVIK/uuid";

    public UdidHelper(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
    }

    /**
     * Returns null without read permission, when external storage is not mounted, when neither
     * file exists, or when reading throws.
     */
    private String readUdidFromSdcard() {
        File sdcardFile, appFile, file;
        if (context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.d("UDID", "getFromSDCard_no_read_sdcard_permission,return null");
            return null;
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sdcardFile = new File(sdcardUdidPath);
            appFile = new File(appUdidPath);
            if (sdcardFile.exists()) {
                file = sdcardFile;
            } else if (appFile.exists()) {
                file = appFile;
            } else {
                return null;
            }
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The buffer is sized from available(), filled in one read and decoded as UTF-8.
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                return new String(bytes, "UTF-8");
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            } finally {
                FileUtils.closeQuietly(fis);
            }
        }
        return null;
    }

    private void writeUdidToSdcard(String udid) {
        if (context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.d("UDID", "saveUDID_no_write_sdcard_permission");
            return;
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(sdcardUdidPath);
            // Creates the parent folders on the first write, so that FileOutputStream can open the
            // file.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream fos = null;
            try {
                // Replaces any existing content of the file.
                fos = new FileOutputStream(file);
                fos.write(udid.getBytes(Charset.forName("UTF-8")));
                LogUtils.d("UDID", "save_udid_to_sdcard_succeed");
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            } finally {
                FileUtils.closeQuietly(fos);
            }
        }
    }

    private void saveUdidToPrefs(String udid) {
        prefs.edit().putString("uuid", udid).apply();
    }

    /**
     * Say the file holds "abc": it is returned and copied into the preferences. With no file but
     * "abc" in the preferences, it is copied to the file. With neither, the result is "" and
     * nothing is written.
     */
    public String getUdid() {
        String udid = readUdidFromSdcard();
        LogUtils.d("UDID", "read_from_sdcard_udid:" + udid);
        if (TextUtils.isEmpty(udid)) {
            udid = prefs.getString("uuid", "");
            LogUtils.d("UDID", "read_from_sp_udid:" + udid);
            if (!TextUtils.isEmpty(udid)) {
                writeUdidToSdcard(udid);
            }
        } else {
            saveUdidToPrefs(udid);
        }
        return udid;
    }

    /**
     * Writes the preferences first, so the value is kept even when the external write is skipped
     * for lack of permission.
     */
    public void saveUdid(String udid) {
        saveUdidToPrefs(udid);
        writeUdidToSdcard(udid);
    }
}
