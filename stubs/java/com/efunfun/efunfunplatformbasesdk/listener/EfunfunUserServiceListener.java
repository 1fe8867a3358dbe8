// Stand-in for the Efunfun platform SDK: the user's entry to a server.
package com.efunfun.efunfunplatformbasesdk.listener;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;

public interface EfunfunUserServiceListener {
    void onUserServiceResult(int resultCode, String message, EfunfunServerInfo serverInfo);
}
