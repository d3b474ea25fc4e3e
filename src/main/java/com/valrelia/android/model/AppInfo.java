/*
 * Holds process-wide app, device and screen facts in public static fields that the rest of the SDK
 * reads directly. init is the entry point: it copies the caller's ids and keys, then fills the
 * other fields from the package manager, the "distributor.txt" and "ext.txt" assets, the device id
 * helpers, the display and the CPU ABI list. Last, it copies the logged-in user into the login
 * store. Fields read before init hold their declared defaults or null. Each helper catches its own
 * failures, so a missing asset or a non-Activity context leaves a default and init carries on.
 */
package com.valrelia.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valrelia.android.login.LoginManager;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.DeviceIdUtils;
import com.valrelia.android.utils.IdPreferences;
import com.valrelia.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AppInfo {
    public static String merchantId;
    public static String deviceId;
    public static String appId;
    /**
     * Default until init replaces it with the first line of the distributor.txt asset, or "" when
     * that asset is missing or empty.
     */
    public static String distributor = "1";
    public static String platformType = "3";
    public static String serverId;
    public static String versionName;
    public static String versionCode;
    public static String sdkVersion;
    public static String appKey;
    public static String sdkChannel;
    public static String appChannel;
	public static String udid;
    /**
     * Default until init stores the result of AgreementUtils.getNetworkType().
     */
    public static String net_type = "0";
    public static String extraInfo = "";
    // Login result kept for the game; blanked on logout.
    public static String loginInfo = "";

    /**
     * Filled by init as "width*height" in pixels, for example "1080*1920"; stays "" when init gets
     * a context that is not an Activity.
     */
    public static String screenSize = "";
    /**
     * Holds the Configuration.orientation value read during init; nothing in this class refreshes
     * it after a rotation.
     */
    public static int screenOrientation;
	public static String adF = "100";
    public static String adLocationId = "100";
    public static String adChannelId = "100";
    public static String deviceImei;
    public static String appsFlyerDevKey;
    public static String autoLogin = "1";

    public static String sdkLogType = "1";
    /**
     * Comma-separated ABI list built by readCpuAbi, or "unknown".
     */
    public static String cpuAbi;

    /**
     * Joins the device ABIs with commas. For example, {"arm64-v8a","armeabi-v7a"} builds
     * "arm64-v8a,armeabi-v7a," and then the trailing comma is cut.
     */
    private static String readCpuAbi() {
        try {
            final String[] androidSupportCpuABIs;
            // SUPPORTED_ABIS exists from API 21 on; older devices only report a primary and a
            // secondary ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                androidSupportCpuABIs = Build.SUPPORTED_ABIS;
            } else {
                androidSupportCpuABIs = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            }
            StringBuilder builder = new StringBuilder();
            for (String supportCpuABI : androidSupportCpuABIs) {
                // Blank entries and the literal "unknown" are skipped, so neither ever reaches the
                // list.
                if (!TextUtils.isEmpty(supportCpuABI)) {
                    if (!TextUtils.equals(supportCpuABI, "unknown")) {
                        builder.append(supportCpuABI).append(',');
                    }
                }
            }
            // If no ABI was kept, the builder is empty and deleteCharAt(-1) throws; the catch then
            // returns "unknown".
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return "unknown";
        }
    }

    /**
     * Reads this app's own package info. On NameNotFoundException, versionName and versionCode
     * keep whatever they held before.
     */
    private static void loadVersionInfo(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            // The integer versionCode is stored as a string, so 42 becomes "42".
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /**
     * Must run before other code reads these fields. Screen size is only measured when context is
     * an Activity.
     */
    public static void init(Context context, String merchantId, String appId, String serverId, String appKey, String appChannel,
                            String sdkVersion, boolean pushEnabled, String sdkChannel) {

        AppInfo.merchantId = merchantId;
        AppInfo.appId = appId;
        AppInfo.serverId = serverId;
        AppInfo.loadVersionInfo(context);
        AppInfo.sdkVersion = sdkVersion;
        AppInfo.appKey = appKey;
        AppInfo.distributor = AppInfo.getDistributor(context);

        // BasePreferences falls back to this same IdPreferences call when this field is still
        // empty.
        AppInfo.deviceId = IdPreferences.getInstance(context).getOrCreateId();
        AppInfo.udid = DeviceIdUtils.getUdid(context);

        AppInfo.screenSize = getScreenSize(context);

        AppInfo.extraInfo = readExtFile(context);

        AppInfo.net_type = AgreementUtils.getNetworkType();

        AppInfo.cpuAbi = AppInfo.readCpuAbi();
        // Runs on every init, so the login store is rewritten from LoginManager's user each time
        // the SDK starts.
        AppInfo.syncUserParcelable(context);
        AppInfo.screenOrientation = AppInfo.getOrientation(context);
    }

    // Reads the first line of an asset file, "" if it cannot be opened or read.
    private static String readAssetLine(Context context, String fileName) {
        String line = "";
        InputStreamReader inputStreamReader;
        // The asset manager is tried first. If open throws, the same file is looked up as
        // "assets/" + fileName through the context's class loader.
        try {
            inputStreamReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
        } catch (Exception e) {
            try {
                // getResourceAsStream returns null for an absent resource, the reader constructor
                // then throws, and the method returns "".
                inputStreamReader = new InputStreamReader(
                        context.getClass().getClassLoader().getResourceAsStream("assets/" + fileName));
            } catch (Exception e1) {
                return line;
            }
        }
        try {
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // Only the first line is kept. An empty file makes readLine return null, and the
            // result stays "".
            String firstLine = bufferedReader.readLine();
            if (firstLine != null) {
                line = firstLine;
            }
            inputStreamReader.close();
        } catch (Exception e) {
            // keep what was read so far
        }
        return line;
    }

    private static String readDistributorFile(Context context) {
        return readAssetLine(context, "distributor.txt");
    }

    private static String readExtFile(Context context) {
        return readAssetLine(context, "ext.txt");
    }

    /**
     * Returns the first line of distributor.txt. When the asset is missing, the value is the ""
     * produced by readAssetLine.
     */
    public static String getDistributor(Context context) {
        String distributor = readDistributorFile(context);
        if (distributor != null) {
            return distributor;
        }
        return "1";
    }

    /**
     * Casting to Activity throws ClassCastException for any other context; it is caught and
     * logged, and the result stays "".
     */
    private static String getScreenSize(Context context) {
        String screenSize = "";
        try {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Joins width and height with "*", so 720 and 1280 give "720*1280".
            screenSize = dm.widthPixels + "*" + dm.heightPixels;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return screenSize;
    }

    private static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Copies the user stored key by key (LoginManager.getUserParcelable) into the login store, then
     * blanks the stored "uid" key. Does nothing when no user is returned.
     */
    public static void syncUserParcelable(Context context) {
        UserParcelable userParcelable = LoginManager.getUserParcelable(context);
        if (userParcelable == null) return;
        LoginPreference loginPreference = new LoginPreference(context);
        loginPreference.saveUser(userParcelable);
        loginPreference.putString("uid", "");
    }

    public static String DEFAULT_AVATAR_URL = "https://static.gamesdk.example/common/images/noface.png";
    public static String PLACEHOLDER_TEXT = "↖(^ω^)↗";
}
