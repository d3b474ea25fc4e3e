package com.AG.alice.devicecheck;

/**
 * The trailing numbers equal ordinal(), so reordering the constants changes those values.
 */
public enum ErrorCode{
    None,        // 0 - Success, no error
    Emulator,    // 1 - Emulator detected
    Root,        // 2 - Root detected
}
