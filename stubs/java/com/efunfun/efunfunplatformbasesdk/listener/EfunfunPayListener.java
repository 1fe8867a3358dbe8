// Stand-in for the Efunfun platform SDK: the points paid.
package com.efunfun.efunfunplatformbasesdk.listener;

public interface EfunfunPayListener {
    void onPaySuccess(int point);
}
