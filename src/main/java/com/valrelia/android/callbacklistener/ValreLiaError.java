/*
 * Code-and-message pair set only in the constructor and read through getters. toString formats
 * both for logs.
 */
package com.valrelia.android.callbacklistener;

/**
 * Error passed to the game's listeners: a code (2001 bad response, 2002 network, 8001 no zone, or
 * the server's error code) and its message.
 */
public class ValreLiaError {
    private int errorCode;
    private String errorMessage;

    public ValreLiaError(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ValreLiaError [errorCode=" + errorCode + ", errorMessage=" + errorMessage + "]";
    }
}
