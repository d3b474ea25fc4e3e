/*
 * Read-only accessors for build type, platform, name and version strings; each implementation
 * supplies the values.
 */
package com.valrelia.android.dynamic;

/**
 * SDK constants; DefaultConstant in the tree, or DConstant loaded from assets/DExt.jar.
 */
public interface IConstant {
    boolean isGoogleSDK();

    String getTYPE();

    String getPLATFORM();

    String getVersion();

    String getSDK_Version();

    String getSDK_NAME();
}
