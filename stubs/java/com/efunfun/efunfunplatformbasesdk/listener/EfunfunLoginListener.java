// Stand-in for the Efunfun platform SDK: the signed-in user and the server the platform names, if any.
package com.efunfun.efunfunplatformbasesdk.listener;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;
import com.efunfun.efunfunplatformbasesdk.dto.EfunfunUser;

public interface EfunfunLoginListener {
    void onLoginResult(EfunfunUser user, EfunfunServerInfo serverInfo);
}
