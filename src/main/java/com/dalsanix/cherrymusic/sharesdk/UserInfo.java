package com.dalsanix.cherrymusic.sharesdk;

/**
 * Profile of a new user handed to OnLoginListener.onSignUp; the app reads no fields from it.
 */
public class UserInfo {
}
