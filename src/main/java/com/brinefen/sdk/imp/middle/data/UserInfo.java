/*
 * One saved account of the login list. Only the password can change after construction.
 */
package com.brinefen.sdk.imp.middle.data;

/**
 * A saved account of the login form's account list.
 */
public class UserInfo {
    private String username;
    private String password;
    /**
     * Holds a LOGIN_TYPE value, for example 5 for a tourist account.
     */
    private int loginType;
    private String nickname;

    public UserInfo(String username, String password, int loginType, String nickname) {
        this.username = username;
        this.password = password;
        this.loginType = loginType;
        this.nickname = nickname;
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getLoginType() { return loginType; }
    public String getNickname() { return nickname; }
}
