// Stand-in for the Efunfun platform SDK: the server picked.
package com.efunfun.efunfunplatformbasesdk.listener;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;

public interface EfunfunChangeServiceListener {
    void changeSuccess(EfunfunServerInfo serverInfo);
}
