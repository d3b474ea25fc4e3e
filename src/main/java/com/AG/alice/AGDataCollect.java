/*
 * Static hooks for SDK start-up, user sign-in and app exit, background and foreground events.
 * Every body is empty, so any call, in any order and with any arguments, does nothing.
 */
package com.AG.alice;

import android.app.Activity;

public class AGDataCollect {
	private static final String Tag = "AG";

    /**
     * 初始化数据收集SDK
     */
    public static void dataSdkInit() {
    }  
    
    /**
     * 设置当前登入的用户
     */
    public static void setCurrentUser(Activity act, String userData) {
    }
    
    /**
     * 应用退出
     */
    public static void applicationDidDestroy() {
    }
    
    /**
     * 应用进入后台
     */
    public static void applicationDidEnterBackground() {
       
    }
    
    /**
     * 应用进入前台
     */
    public static void applicationDidBecomeActive(){
    	
    }
    
}
