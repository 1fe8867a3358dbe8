package com.xnhd.sdo.utils;

// Result codes that the bridge hands to the game with each callback.
public class ErrorCode {
    public static final int SUCCESS = 0;
    public static final int ERROR_FAIL = 1;
}
