// Stand-in for the Efunfun platform SDK: its log, written to Android's under the given tag.
package com.efunfun.efunfunplatformbasesdk.util;

import android.util.Log;

public class EfunfunLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
