// Stand-in for the Efunfun platform SDK: the Facebook friends (200 found, 202 none).
package com.efunfun.efunfunplatformbasesdk.listener;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunFBFriend;

import java.util.List;

public interface EfunfunFBGetInvitableFriListener {
    void onResult(int code, List<EfunfunFBFriend> friends);
}
