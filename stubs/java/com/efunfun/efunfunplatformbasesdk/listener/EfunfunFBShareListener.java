// Stand-in for the Efunfun platform SDK: the result of a Facebook share.
package com.efunfun.efunfunplatformbasesdk.listener;

public interface EfunfunFBShareListener {
    void onShareResult(boolean isSuccess);
}
