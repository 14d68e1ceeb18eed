/*
 * Base for the app's Volley JSON requests. It connects an OnHttpResultHandler to Volley's success
 * and error listeners, sends fixed headers and disables retries. Each reply body is gunzipped when
 * it starts with the gzip magic number, then checked for a "state" envelope. For state 0, the
 * "data" object is passed to the subclass hook getParseResult. Any other state becomes an error
 * that carries the state and the decoded msg. The handler always gets onFinish after either
 * onSuccess or onError.
 */
package com.dalsanix.cherrymusic.http.request;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.Server;
import com.dalsanix.cherrymusic.utils.LogHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpDefaultRequest<T> extends JsonRequest<T> {
	
	/**
	 * A null handler is allowed and silences both callbacks. On error, statusCode is -1 and result
	 * is null unless Volley attached a network response; that response's body is then decoded with
	 * the platform charset.
	 */
	public HttpDefaultRequest(int method, String url, String requestBody, final OnHttpResultHandler<T> resultHandler) {
		super(method, url, requestBody,
				new Response.Listener<T>() {
					@Override
					public void onResponse(T response) {
						if (resultHandler != null) {
							resultHandler.onSuccess(response);
							resultHandler.onFinish();
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (resultHandler != null) {
							int statusCode = -1;
							String result = null;
							if (error != null && error.networkResponse != null) {
								statusCode = error.networkResponse.statusCode;
								result = new String(error.networkResponse.data);
							}
							
							resultHandler.onError(statusCode, result);
							resultHandler.onFinish();
						}
					}
				});
		
		LogHelper.trace("url=" + url);
	}
	
	/**
	 * Appends Server's extra query string with the right separator: "a/b" becomes "a/b?"+extra,
	 * and "a?x=1" becomes "a?x=1&"+extra.
	 */
	public static String formatUrlString(String url) {
		String extra = Server.get().getExtra();
		if (url.contains("?")) {
			url = url + "&" + extra;
		} else {
			url = url + "?" + extra;
		}
		
		return url;
	}
	
	@Override
	public Map<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Charset", "UTF-8");
		headers.put("Accept-Encoding", "gzip,deflate");
		headers.put("User-Agent", "DalsanixMusic/Android");
		return headers;
	}
	
	private int getShort(byte[] data) {
        // Big-endian 16-bit value. Masking the low byte stops its sign from spreading, so 0x1f,
        // 0x8b gives 0x1f00 | 0x8b = 8075.
        return data[0]<<8 | data[1]&0xff;
    }
	
	/**
	 * Any failure, including a body shorter than two bytes, is caught, and the method returns
	 * whatever text was read so far. Line breaks are dropped, because lines are joined without
	 * separators.
	 */
	private String getRealString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		try {
			// 8075 (0x1f8b) is the gzip magic number
			boolean t = (getShort(new byte[]{data[0], data[1]}) == 8075);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			InputStream in = (t ? new GZIPInputStream(bis) : bis);
			BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
			String line = r.readLine();
			while(line != null){
				sb.append(line);
				line = r.readLine();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response r = null;
		
		int code = -1;
		String result = getRealString(response.data);
		
		LogHelper.trace("result=" + result);
		// An empty body is judged by HTTP status alone: below 300 it succeeds with a null value,
		// and otherwise the error carries that status.
		if (TextUtils.isEmpty(result)) {
			if (response.statusCode < 300) {
				r = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
			} else {
				r = Response.error(new VolleyError(new NetworkResponse(response.statusCode, null, null, true)));
			}
		} else {
			String msg;
	        try {
	        	JSONObject obj = new JSONObject(result);
	            
	            // If "state" itself is missing, the exception leaves code at -1.
	            code = obj.getInt("state");
	            
	            if (code == 0) {
	            	if (!obj.isNull("data")) {
	            		JSONObject dataObj = obj.getJSONObject("data");
	            		// A JSONException thrown by the subclass is caught below, so a malformed
	            		// data object becomes an error with code 0 and the exception's message.
	            		return getParseResult(response, dataObj);
	            	}
	            	return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
	            } else if (code == 402) {
	            	// State 402 first tells Server that the token has expired, and then still ends
	            	// as an error.
	            	Server.get().onTokenOutOfDate();
	            }
	            
	            msg = obj.getString("msg");
	            try {
					msg = URLDecoder.decode(msg, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	msg = e.getMessage(); 
	        }
	        // The state code travels as the status code and msg as the body; the error listener
	        // passes both to onError.
	        r = Response.error(new VolleyError(new NetworkResponse(code, msg.getBytes(), null, true)));
		}
		return r;
	}
	
	@Override
	public RetryPolicy getRetryPolicy() {
		// 10 s timeout and zero retries, so each request is sent once.
		return new DefaultRetryPolicy (10000, 0, 
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}
		
	/**
	 * Builds the typed result from the "data" object.
	 */
	protected abstract Response<T> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException;
	
}
