/*
 * Wraps SDK results as JSON and sends them to Unity with UnitySendMessage. Each message carries a
 * callback type string, a numeric code in which 10010 means success, and a data value. It goes to
 * method OnValreLiaCallback on the GameObject named SDK.
 */
package com.ValreLia.android;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class ValreLiaCallBack {
    private static final String TAG = "Unity3DCallback";

    public static final String Target_Camera = "SDK";
    public static final String OnValreLiaCallback = "OnValreLiaCallback";

    public static final int StatusCode_Success = 10010;

    public static final String CALLBACKTYPE_Init = "Init";
    public static final String CALLBACKTYPE_Login = "Login";
    public static final String CALLBACKTYPE_IsLogin = "IsLogin";
    public static final String CALLBACKTYPE_Logout = "Logout";
    public static final String CALLBACKTYPE_GetUserInfo = "GetUserInfo";
    public static final String CALLBACKTYPE_Register = "Register";
    public static final String CALLBACKTYPE_Pay = "Pay";
    public static final String CALLBACKTYPE_UserCenter = "UserCenter";
    public static final String CALLBACKTYPE_AccountInvalid = "AccountInvalid";

    /**
     * Delivers to method OnValreLiaCallback on the Unity GameObject named SDK, so that object name
     * must exist in the scene.
     */
    public static void unity3dSendMessage(String jsonString) {
        UnityPlayer.UnitySendMessage(Target_Camera, OnValreLiaCallback, jsonString);
    }

    /**
     * Builds {"callbackType":…, "code":…, "data":…} and puts data in as given, so a String stays a
     * quoted string and a Boolean stays a JSON boolean. Any failure, including one during the
     * send, is printed and dropped, and Unity then gets nothing.
     */
    public static void callback(String callbackType,int code ,Object data){
        try {
            JSONObject json = new JSONObject();
            json.put("callbackType",callbackType);
            json.put("code",code);
            json.put("data",data);
            unity3dSendMessage(json.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends msg as is, so the caller must supply the whole JSON text Unity expects.
     */
    public static void callback(String msg){
        unity3dSendMessage(msg);
    }

}
