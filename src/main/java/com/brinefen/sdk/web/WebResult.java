package com.brinefen.sdk.web;

/**
 * Result codes of the SDK's requests. The 9xx codes are the server's anti-addiction answers.
 */
public enum WebResult {
    OK(0),
    FALSE(-1),
    NETWORK_NOT_ALLOWED(64531),
    TOKEN_ERROR_111(111),
    ORDER_ERROR_900(900),
    ORDER_ERROR_901(901),
    ORDER_ERROR_902(902),
    LOGIN_ERROR_903(903),
    LOGIN_ERROR_904(904),
    ORDER_ERROR_905(905),
    ORDER_ERROR_906(906),
    ORDER_ERROR_907(907),
    ORDER_ERROR_908(908);

    public final int code;

    WebResult(int code) {
        this.code = code;
    }
}
