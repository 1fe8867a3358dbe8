// Stand-in for the Efunfun platform SDK: the user once a guest is bound.
package com.efunfun.efunfunplatformbasesdk.listener;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunUser;

public interface EfunfunBindListener {
    void onBindResult(EfunfunUser user);
}
