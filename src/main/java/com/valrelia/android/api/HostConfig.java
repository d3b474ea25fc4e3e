/*
 * Keeps ordered lists of candidate server base URLs for each kind of traffic (main login, backup
 * login, pay, game info, upload), plus numeric switches. All of these start from built-in defaults
 * and are updated from JSON config objects. applyConfig merges hosts from the JSON to the front of
 * each list and rebuilds the combined touristList and payList through refreshHostOrder. It also
 * writes the JSON to one of two private files, which loadLocalConfig later reads back through the
 * same path. Callers pick a host by tag and index, and reshuffle lists after use, while holding
 * lock. getInstance hands out one shared object; the server clock offset is static.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.utils.FileUtils;
import com.valrelia.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class HostConfig {

    private static HostConfig instance;

    /**
     * Bit 0 is the login scheme switch, set by setLoginFlag and read by isHttpsLogin; no other bit
     * is touched here.
     */
    private int flags;
    private int waterMarkFlag;
    /**
     * Main login lists, merged from http_list and https_list and chosen between by flags bit 0 in
     * getLoginHostList.
     */
    private LinkedList<String> loginHttpList;
    private LinkedList<String> loginHttpsList;
    /**
     * Backup login lists, merged from config_login_http and config_login_https and chosen between
     * by loginHttpsFlag in getLoginHosts.
     */
    private LinkedList<String> loginHttpBackupList;
    private LinkedList<String> loginHttpsBackupList;

    private LinkedList<String> payHttpList;
    private LinkedList<String> payHttpsList;
    private LinkedList<String> gameInfocList;

    /**
     * Holds copies of both main login lists' entries, preferred scheme first, so later merges into
     * those lists appear here only after the next refreshHostOrder(0).
     */
    private LinkedList<String> touristList;
    /**
     * Same for the pay lists, rebuilt by refreshHostOrder(1).
     */
    private LinkedList<String> payList;
    private LinkedList<String> uploadList;

    /**
     * The getters below treat exactly 1 as enabled, so any other configured value reads as off.
     */
    private int touristRegisterFlag;
    private int namePwdRegisterFlag;
    private int loginHttpsFlag;
    private int payHttpsFlag;
    private int payReportFlag;
    private int appleLoginFlag;

    private static String KEY_HTTPS = "config_https";
    private static String KEY_WATER_MARK = "config_waterMark";
    private static String KEY_DNS = "config_dns";
    private static String KEY_HTTP_LIST = "http_list";
    private static String KEY_HTTPS_LIST = "https_list";

    private static String KEY_LOGIN_HTTP = "config_login_http";
    private static String KEY_LOGIN_HTTPS = "config_login_https";
    private static String KEY_TOURIST_REGISTER = "config_tourist_register";
    private static String KEY_NAMEPWD_REGISTER = "config_namepwd_register";
    // login域名 https开关
    private static String KEY_LOGIN_ANDROID_HTTPS = "config_login_android_https";
    // pay域名 https开关
    private static String KEY_PAY_ANDROID_HTTPS = "config_pay_android_https";
    private static String KEY_PAY_REPORT = "config_pay_report";
    private static String KEY_ENABLE_APPLE_LOGIN = "config_enable_apple_login";

    private static String KEY_PAY_HTTP = "config_pay_http";
    private static String KEY_PAY_HTTPS = "config_pay_https";
    private static String KEY_GAMEINFOC = "config_gameinfoc";
    private static String KEY_UPLOAD = "config_upload";
    public static String[] DEFAULT_LOGIN_HTTP_HOSTS;
    public static String[] DEFAULT_LOGIN_HTTPS_HOSTS;

    public static String[] DEFAULT_UPLOAD_HOSTS;

    private static String[] DEFAULT_LOGIN_HTTP_BACKUP_HOSTS;

    private static String[] DEFAULT_LOGIN_HTTPS_BACKUP_HOSTS;

    private static String[] DEFAULT_PAY_HTTP_HOSTS;
    private static String[] DEFAULT_PAY_HTTPS_HOSTS;

    public static final String[] DEFAULT_GAMEINFOC_HOSTS;

    /**
     * Local clock minus the last server timestamp seen by syncServerTime; it starts at 0, so
     * currentTimeOffset returns the plain local clock until a sync.
     */
    private static long serverTimeOffset;

    static {

        // Every default list has three entries; the backup login defaults repeat the main ones, so
        // both pairs start identical and diverge only through their separate config keys.
        DEFAULT_LOGIN_HTTP_HOSTS = new String[] {
                "http://line1-sdk-login.gamesdk.example",
                "http://line2-sdk-login.gamesdk.example",
                "http://line3-sdk-login.gamesdk.example" };
        DEFAULT_LOGIN_HTTPS_HOSTS = new String[] {
                "https://line1-sdk-login.gamesdk.example",
                "https://line2-sdk-login.gamesdk.example",
                "https://line3-sdk-login.gamesdk.example" };

        DEFAULT_LOGIN_HTTP_BACKUP_HOSTS = new String[] {
                "http://line1-sdk-login.gamesdk.example",
                "http://line2-sdk-login.gamesdk.example",
                "http://line3-sdk-login.gamesdk.example" };

        DEFAULT_LOGIN_HTTPS_BACKUP_HOSTS = new String[] {
                "https://line1-sdk-login.gamesdk.example",
                "https://line2-sdk-login.gamesdk.example",
                "https://line3-sdk-login.gamesdk.example" };
        DEFAULT_PAY_HTTP_HOSTS = new String[] {
                "http://line1-sdk-pay.gamesdk.example",
                "http://line2-sdk-pay.gamesdk.example",
                "http://line3-sdk-pay.gamesdk.example" };
        DEFAULT_PAY_HTTPS_HOSTS = new String[] {
                "https://line1-sdk-pay.gamesdk.example",
                "https://line2-sdk-pay.gamesdk.example",
                "https://line3-sdk-pay.gamesdk.example" };

        DEFAULT_UPLOAD_HOSTS = new String[] {
                "http://l11-upload-api.gamesdk.example",
                "http://l12-upload-api.gamesdk.example",
                "http://l13-upload-api.gamesdk.example" };
        DEFAULT_GAMEINFOC_HOSTS = new String[] {
                "https://line1-gameinfoc.gamesdk.example",
                "https://line2-gameinfoc.gamesdk.example",
                "https://line3-gameinfoc.gamesdk.example" };
    }

    public HostConfig() {
        // Each field gets its own new list from toList, so merges never touch the static arrays or
        // another list.
        loginHttpList = toList(DEFAULT_LOGIN_HTTP_HOSTS);
        loginHttpsList = toList(DEFAULT_LOGIN_HTTPS_HOSTS);
        loginHttpBackupList = toList(DEFAULT_LOGIN_HTTP_BACKUP_HOSTS);
        loginHttpsBackupList = toList(DEFAULT_LOGIN_HTTPS_BACKUP_HOSTS);
        payHttpList = toList(DEFAULT_PAY_HTTP_HOSTS);
        payHttpsList = toList(DEFAULT_PAY_HTTPS_HOSTS);
        gameInfocList = toList(DEFAULT_GAMEINFOC_HOSTS);
        touristList = new LinkedList<String>();
        payList = new LinkedList<String>();
        uploadList = toList(DEFAULT_UPLOAD_HOSTS);

        touristRegisterFlag = 1;
        namePwdRegisterFlag = 1;
        loginHttpsFlag = 1;
        payHttpsFlag = 1;
        payReportFlag = 1;
        appleLoginFlag = 1;

        // touristList starts HTTPS-first, while flags bit 0 starts clear; refreshHostOrder(0)
        // reorders it by that bit.
        touristList.clear();
        touristList.addAll(loginHttpsList);
        touristList.addAll(loginHttpList);

        payList.clear();
        payList.addAll(payHttpsList);
        payList.addAll(payHttpList);
    }

    /**
     * Returns null for a null or empty array, otherwise a new list without null or empty entries,
     * which may itself be empty: "a,,b".split(",") yields [a, b], and "".split(",") gives [""] and
     * yields an empty list, not null.
     */
    public static LinkedList<String> toList(String[] hosts) {
        if ((hosts != null) && (hosts.length > 0)) {
            LinkedList<String> list = new LinkedList<String>();
            for (int i = 0;; i++) {
                if (i >= hosts.length)
                    return list;
                if ((hosts[i] != null) && (hosts[i].length() > 0))
                    list.add(hosts[i]);
            }
        }
        return null;
    }

    static boolean hasConfig = false;
    static boolean hasPayConfig = false;

    /**
     * TextUtils.equals accepts null, so an unknown or null name changes neither flag.
     */
    public static void markConfigLoaded(String name) {
        if (TextUtils.equals("config", name)) {
            hasConfig = true;
        } else if (TextUtils.equals("payConfig", name)) {
            hasPayConfig = true;
        }
    }

    /**
     * One monitor per object, shared by getHostList, moveHostToFront, reorderHosts and mergeHosts,
     * so reads and reorders don't interleave with merges.
     */
    Object lock = new Object();

    // newHosts = (新的在前面)，hosts = 旧的(新的排前面)
    private void mergeHosts(LinkedList<String> newHosts, LinkedList<String> hosts) {
        // Walks newHosts backwards, removing each host from hosts and inserting it at index 0, so
        // the new hosts lead in their own order and the remaining old ones follow: hosts [A,B,C]
        // with newHosts [C,D] become [D,A,B,C], then [C,D,A,B]. hosts must not be null.
        if ((newHosts != null) && (newHosts.size() > 0)) {
            for (int i = newHosts.size() - 1; i >= 0; i--) {
                String host = newHosts.get(i);
                if (!TextUtils.isEmpty(host)) {
                    synchronized (lock) {
                        if (hosts.contains(host)) {
                            hosts.remove(host);
                        }
                        hosts.add(0, host);
                    }
                }
            }
        }
    }

    /**
     * Example: a sync that saw timestamp 1000 at local 1500 stores 500, so at local 2000 this
     * returns 1500, the local clock shifted onto the server's.
     */
    public static long currentTimeOffset() {
        return System.currentTimeMillis() - serverTimeOffset;
    }

    /**
     * Created on first call; every later call shares it, with all merges and reorders kept.
     */
    public static HostConfig getInstance() {
        if (instance == null) {
            instance = new HostConfig();
        }
        return instance;
    }

    /**
     * Every tag starting with "gameInfoc" maps to the game info list. "login" picks a backup list
     * by loginHttpsFlag, while unknown tags fall to a main list by flags bit 0. An index at or
     * past the list size makes LinkedList.get throw IndexOutOfBoundsException, and a null tag
     * throws on startsWith.
     */
    @SuppressWarnings("unused")
    public String getHostList(int index, String tag) {
        synchronized (lock) {
            LinkedList<String> target = null;
            switch (tag.startsWith("gameInfoc") ? "gameInfoc" : tag) {
                case "login":
                    target = getLoginHosts();
                    break;
                case "pay":
                    target = getPayHostList();
                    break;
                case "gameInfoc":
                    target = getGameInfocList();
                    break;
                case "base_config":
                    target = touristList;
                    break;
                case "pay_config":
                    target = payList;
                    break;
                case "upload":
                    target = uploadList;
                    break;
                default:
                    target = getLoginHostList();
                    break;
            }
            return target.get(index);
        }
    }

    /**
     * Order 0 rebuilds touristList and 1 rebuilds payList; other values change nothing. Clearing
     * first means the list holds exactly both lists' entries, e.g. with HTTPS login on: [https1,
     * https2, https3, http1, http2, http3].
     */
    public void refreshHostOrder(int order) {
        switch (order) {
            // 0 - 登陆，1 - 支付
            case 0:
                if (this.isHttpsLogin()) {
                    touristList.clear();
                    touristList.addAll(loginHttpsList);
                    touristList.addAll(loginHttpList);
                } else {
                    touristList.clear();
                    touristList.addAll(loginHttpList);
                    touristList.addAll(loginHttpsList);
                }
                break;
            case 1:
                if (payHttpsFlag == 1) {
                    payList.clear();
                    payList.addAll(payHttpsList);
                    payList.addAll(payHttpList);
                } else {
                    payList.clear();
                    payList.addAll(payHttpList);
                    payList.addAll(payHttpsList);
                }
                break;
        }
    }

    // 本地配置
    public void loadLocalConfig(Context context, int type) {

        String fileName = "";
        // Type maps to the same file names saveLocalConfig writes.
        if (type == 0) {
            fileName = "bsgamesdk-config.ini";
        } else if (type == 1) {
            fileName = "bsgamesdk-pay-config.ini";
        }
        FileInputStream instream = null;
        try {
            instream = context.openFileInput(fileName);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            // 分行读取
            StringBuilder sb = new StringBuilder();
            while ((line = buffreader.readLine()) != null) {
                sb.append(line);
            }

            String content = sb.toString();
            JSONObject configResults = new JSONObject(content);

            // Passing context makes applyConfig write the parsed object back to the same file
            // after merging.
            applyConfig(configResults, context, type);

        } catch (FileNotFoundException e) {
            // A missing file, as on first run, is only logged; the constructor defaults stay.
            LogUtils.d("no local config" + fileName);
        } catch (java.io.IOException | JSONException e) {
            // Unreadable or malformed content is logged, and nothing changes, because parsing
            // comes before applyConfig.
            LogUtils.printExceptionStackTrace(e);
        } finally {
            FileUtils.closeQuietly(instream);
        }
    }

    // 保存本地配置
    public void saveLocalConfig(Context context, String content, int type) {
        String fileName = "";
        if (type == 0) {
            fileName = "bsgamesdk-config.ini";
        } else if (type == 1) {
            fileName = "bsgamesdk-pay-config.ini";
        }
        FileOutputStream outStream = null;
        try {
            // MODE_PRIVATE replaces earlier content instead of appending.
            outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, which the InputStreamReader in
            // loadLocalConfig also uses.
            outStream.write(content.getBytes());
        } catch (FileNotFoundException e) {
            LogUtils.d(fileName + "not exist");
        } catch (IOException e) {
            LogUtils.printExceptionStackTrace(e);
        } finally {
            FileUtils.closeQuietly(outStream);
        }
    }

    /**
     * Same tag mapping as getHostList. Removes the first occurrence and inserts at index 0; a host
     * not yet present is still added, so the list grows by one.
     */
    @SuppressWarnings("unused")
    public void moveHostToFront(String host, String tag) {
        synchronized (lock) {
            LinkedList<String> target;
            switch (tag.startsWith("gameInfoc") ? "gameInfoc" : tag) {
                case "login":
                    target = getLoginHosts();
                    break;
                case "gameInfoc":
                    target = getGameInfocList();
                    break;
                case "pay":
                    target = getPayHostList();
                    break;
                case "base_config":
                    target = touristList;
                    break;
                case "pay_config":
                    target = payList;
                    break;
                case "upload":
                    target = uploadList;
                    break;
                default:
                    target = getLoginHostList();
                    break;
            }
            target.remove(host);
            target.addFirst(host);
        }
    }

    /**
     * Stores the caller's list itself, so later merges change it; touristList sees it only after
     * refreshHostOrder(0). A null here makes the next merge into it throw.
     */
    public void setLoginHttpList(LinkedList<String> hosts) {
        this.loginHttpList = hosts;
    }

    /**
     * Type 0 with no context, so nothing is written to disk.
     */
    public void parseConfig(JSONObject object) {
        applyConfig(object, null, 0);
    }

    /**
     * Type 0 reads login keys and type 1 reads pay keys; any other type does nothing. Absent int
     * keys take the defaults below, which are 0 for loginHttpsFlag and payReportFlag, unlike the
     * constructor's 1.
     */
    public void applyConfig(JSONObject object, Context context, int type) {
        if (type == 0) {
            int loginScheme = object.optInt(KEY_HTTPS, 0);
            // Any nonzero config_https turns flags bit 0 on: 2 enables HTTPS login, while 0 or an
            // absent key disables it.
            this.setLoginFlag(loginScheme != 0);

            String httpList = object.optString(KEY_HTTP_LIST);
            String httpsList = object.optString(KEY_HTTPS_LIST);

            this.waterMarkFlag = object.optInt(KEY_WATER_MARK, 0);
            int dnsFlag = object.optInt(KEY_DNS, 1);
            this.touristRegisterFlag = object.optInt(KEY_TOURIST_REGISTER, 1);
            this.namePwdRegisterFlag = object.optInt(KEY_NAMEPWD_REGISTER, 1);
            this.loginHttpsFlag = object.optInt(KEY_LOGIN_ANDROID_HTTPS, 0);
            this.payReportFlag = object.optInt(KEY_PAY_REPORT, 0);
            this.appleLoginFlag = object.optInt(KEY_ENABLE_APPLE_LOGIN, 1);

            LinkedList<String> hosts;
            // optString returns "" for an absent key, so this always passes; "".split(",") becomes
            // an empty list, which the size check skips.
            if (httpList != null) {
                hosts = toList(httpList.split(","));
                if ((hosts != null) && (hosts.size() > 0)) {
                    mergeHosts(hosts, loginHttpList);
                }
            }
            if (httpsList != null) {
                hosts = toList(httpsList.split(","));
                if ((hosts != null) && (hosts.size() > 0)) {
                    mergeHosts(hosts, loginHttpsList);
                }
            }
            // Runs after the main-list merges so touristList includes their new hosts; the merges
            // below never feed touristList.
            this.refreshHostOrder(0);

            String loginHttp = object.optString(KEY_LOGIN_HTTP);
            String loginHttps = object.optString(KEY_LOGIN_HTTPS);
            if (!TextUtils.isEmpty(loginHttp)) {
                LinkedList<String> loginHttpHosts = toList(loginHttp.split(","));
                if ((loginHttpHosts != null) && (loginHttpHosts.size() > 0)) {
                    mergeHosts(loginHttpHosts, this.loginHttpBackupList);
                }
            }
            if (!TextUtils.isEmpty(loginHttps)) {
                LinkedList<String> loginHttpsHosts = toList(loginHttps.split(","));
                if ((loginHttpsHosts != null) && (loginHttpsHosts.size() > 0)) {
                    mergeHosts(loginHttpsHosts, this.loginHttpsBackupList);
                }
            }

            // 处理gameInfoc
            String gameInfoc = object.optString(KEY_GAMEINFOC);
            if (!TextUtils.isEmpty(gameInfoc)) {
                LinkedList<String> gameInfocHosts = toList(gameInfoc.split(","));
                if ((gameInfocHosts != null) && (gameInfocHosts.size() > 0)) {
                    mergeHosts(gameInfocHosts, this.gameInfocList);
                }
            }
            String upload = object.optString(KEY_UPLOAD);
            if (!TextUtils.isEmpty(upload)) {
                LinkedList<String> uploadHosts = toList(upload.split(","));
                if ((uploadHosts != null) && (uploadHosts.size() > 0)) {
                    mergeHosts(uploadHosts, this.uploadList);
                }
            }

            if (context != null) {
                // 将一级配置保存到本地
                this.saveLocalConfig(context, object.toString(), 0);
            }
        } else if (type == 1) {
            // Absent, this defaults to 0, so the HTTP pay hosts are put first.
            this.payHttpsFlag = object.optInt(KEY_PAY_ANDROID_HTTPS, 0);

            String payHttp = object.optString(KEY_PAY_HTTP);
            String payHttps = object.optString(KEY_PAY_HTTPS);
            if (!TextUtils.isEmpty(payHttp)) {
                LinkedList<String> payHttpHosts = toList(payHttp.split(","));
                if ((payHttpHosts != null) && (payHttpHosts.size() > 0)) {
                    mergeHosts(payHttpHosts, this.payHttpList);
                }
            }
            if (!TextUtils.isEmpty(payHttps)) {
                LinkedList<String> payHttpsHosts = toList(payHttps.split(","));
                if ((payHttpsHosts != null) && (payHttpsHosts.size() > 0)) {
                    mergeHosts(payHttpsHosts, this.payHttpsList);
                }
            }
            // Rebuilds payList only after both pay merges so it reflects them.
            this.refreshHostOrder(1);
            if (context != null) {
                // 将二级配置保存到本地
                this.saveLocalConfig(context, object.toString(), 1);
            }
        }
    }

    public void setLoginFlag(boolean flag) {
        if (flag) {
            this.flags |= 1;
        } else {
            // 0xFFFFFFFE has every bit set except bit 0, so only the login bit is cleared.
            this.flags &= 0xFFFFFFFE;
        }
    }

    public boolean isNamePwdRegisterEnabled() {
        return namePwdRegisterFlag == 1;
    }

    // Moves the first count hosts of the tagged list to its end
    public void reorderHosts(int count, String tag) {
        synchronized (lock) {

            LinkedList<String> moved = new LinkedList<String>();
            LinkedList<String> target;

            switch (tag.startsWith("gameInfoc") ? "gameInfoc" : tag) {
                case "pay":
                    target = getPayHostList();
                    break;
                case "gameInfoc":
                    target = getGameInfocList();
                    break;
                case "login":
                    target = getLoginHosts();
                    break;
                case "base_config":
                    target = this.touristList;
                    break;
                case "pay_config":
                    target = payList;
                    break;

                default:
                    target = getLoginHostList();
                    break;
            }

            // All hosts are read before anything changes, so a count above the list size throws
            // IndexOutOfBoundsException and leaves the list untouched; 0 or less changes nothing.
            // Example: [A,B,C,D] with count 2 becomes [C,D,A,B].
            for (int i = 0; i < count; i++) {
                moved.add(target.get(i));
            }

            // removeAll drops every occurrence, so a moved host that also appeared later ends up
            // only in the moved block.
            target.removeAll(moved);
            target.addAll(moved);
        }
    }

    /**
     * A missing or non-numeric "timestamp" is logged and keeps the previous offset.
     */
    @SuppressWarnings("unused")
    public void syncServerTime(JSONObject object) {
        try {
            long serverTime = object.getLong("timestamp");
            serverTimeOffset = System.currentTimeMillis() - serverTime;
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    public boolean isTouristRegisterEnabled() {
        return touristRegisterFlag == 1;
    }

    /**
     * Reads flags bit 0, not loginHttpsFlag.
     */
    public String getLoginModeFlag() {
        return this.isHttpsLogin() ? "1" : "0";
    }

    /**
     * This getter and the ones below return the live list, not a copy; changes made through them
     * skip lock.
     */
    public LinkedList<String> getGameInfocList() {
        return gameInfocList;
    }

    /**
     * Driven by config_login_android_https, while getLoginHostList follows config_https; the two
     * can disagree.
     */
    public LinkedList<String> getLoginHosts() {
        return loginHttpsFlag == 1 ? loginHttpsBackupList
                : loginHttpBackupList;
    }

    public LinkedList<String> getLoginHostList() {
        return isHttpsLogin() ? loginHttpsList : loginHttpList;
    }

    public LinkedList<String> getPayHostList() {
        return payHttpsFlag == 1 ? payHttpsList : payHttpList;
    }

    /**
     * Always false.
     */
    public boolean isInternalBuild() {
        return false;
    }

    public boolean isAppleLoginEnabled() {
        return this.appleLoginFlag == 1;
    }

    public boolean isPayReportEnabled() {
        return this.payReportFlag == 1;
    }

    public LinkedList<String> getTouristList() {
        return touristList;
    }

    public LinkedList<String> getLoginHttpList() {
        return loginHttpList;
    }

    public LinkedList<String> getPayList() {
        return payList;
    }

    public LinkedList<String> getUploadList() {
        return uploadList;
    }

    public boolean isHttpsLogin() {
        return (flags & 1) > 0;
    }

    /**
     * Any nonzero value counts as on, unlike the switches above, which need exactly 1.
     */
    public boolean isWaterMarkEnabled() {
        return this.waterMarkFlag != 0;
    }
}
