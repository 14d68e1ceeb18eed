package com.dalsanix.cherrymusic.models;

/**
 * Token and uid returned by login, register and password reset.
 */
public class LoginResult {
    private String token;
    private String uid;

    /**
     * Both values are kept as given; neither is checked for null.
     */
    public LoginResult(String token, String uid) {
        this.token = token;
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }
}
