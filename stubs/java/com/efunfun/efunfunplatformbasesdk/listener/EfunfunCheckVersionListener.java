// Stand-in for the Efunfun platform SDK: the answer of the version check at init.
package com.efunfun.efunfunplatformbasesdk.listener;

public interface EfunfunCheckVersionListener {
    void onCheckVersionResult(int resultCode, boolean isSuccess);
}
