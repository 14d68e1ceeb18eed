/*
 * Callback contract for finishing a sign-in with a token and user map, or a sign-up.
 */
package com.dalsanix.cherrymusic.sharesdk;

import java.util.HashMap;

public interface OnLoginListener {
	public boolean onSignin(String accessToken, HashMap<String, Object> userInfo);
	
	public boolean onSignUp(UserInfo userInfo);
}
