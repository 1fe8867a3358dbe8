// Stand-in for the Efunfun platform SDK: a signed-in account; value is its token, state "1" a guest, "0" bound.
package com.efunfun.efunfunplatformbasesdk.dto;

public class EfunfunUser {
    private final String loginId;
    private final String value;
    private final String state;

    public EfunfunUser(String loginId, String value, String state) {
        this.loginId = loginId;
        this.value = value;
        this.state = state;
    }

    public String getLoginId() { return loginId; }

    public String getValue() { return value; }

    public String getState() { return state; }
}
