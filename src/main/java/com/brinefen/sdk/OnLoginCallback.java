package com.brinefen.sdk;

/**
 * The game's login listener. It stays registered after the login, so it also hears the logout
 * (and the type "2" logout of an expired token).
 */
public interface OnLoginCallback {
    void onLoginSuccess(String jsonStr);

    void onLoginFailed(int code);

    void onLogoutSuccess(String jsonStr);
}
