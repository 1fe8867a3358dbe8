// Stand-in for the Efunfun platform SDK: the result of a Facebook invite.
package com.efunfun.efunfunplatformbasesdk.listener;

public interface EfunfunFBInviteFriListener {
    void onResult(int code, int numberOfInvited);
}
