/*
 * Reads two integer counters, "soulmate" and "task", from the reply to a GET request on the
 * notification URL. It returns them together in one notification object, with Volley cache
 * metadata taken from the reply headers.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.DalsanixNotification;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpNotificationRequest extends HttpGetRequest<DalsanixNotification>
{

	public HttpNotificationRequest(List<BasicNameValuePair> tParams,
			OnHttpResultHandler<DalsanixNotification> resultHandler)
	{
		super(HttpURLUtil.notificationURL(), tParams, resultHandler);
	}

	@Override
	protected Response<DalsanixNotification> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException
	{
		// Both keys are required: getInt throws JSONException when a key is missing or not
		// numeric, so no partial object is built.
		int soulmate = dataObj.getInt("soulmate");
		int task = dataObj.getInt("task");
		DalsanixNotification notification = new DalsanixNotification(soulmate, task);
		return Response.success(notification,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
