/*
 * Performs GET requests with a fresh DefaultHttpClient per call. doHttpGetRequest sets timeouts
 * and a descriptive User-Agent, relies on getHttpResponse to drop non-2xx replies, reads the body
 * as text and always shuts the client's connection manager down. Failures are logged and returned
 * as null rather than thrown, so callers must treat null as failure.
 */
package com.fennotix.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fennotix.R;
import com.fennotix.TinyApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP GET helpers on Apache HttpClient. They block, so call them off the main thread.
 */
public class HttpUtils {
	private static final String TAG = HttpUtils.class.getName();

	/** Connect and read timeout, so a dead backend can't hold a worker thread for ever. */
	private static final int TIMEOUT_MILLIS = 30 * 1000;

	/**
	 * @return the response body as UTF-8 text, or null on any failure or a status other than 2xx
	 */
	public static String doHttpGetRequest(String url) {
		// Declared outside the try, so finally can shut the client down even when a later step
		// throws.
		DefaultHttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MILLIS);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MILLIS);
			setTrackingFriendlyUserAgent(client);
			HttpResponse response = getHttpResponse(client, new HttpGet(url));
			if (response == null) {
				return null;
			}
			HttpEntity entity = response.getEntity();
			// A 2xx reply without an entity, such as 204, gives an empty string, so null stays
			// reserved for failures.
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			// Logs the whole body at verbose level, however large.
			if (TinyApplication.VERBOSE) Log.v(TAG, url + " => " + body);
			return body;
		} catch (Throwable t) {
			Log.e(TAG, "Fail in doHttpGetRequest() url: " + url, t);
			return null;
		} finally {
			if (client != null) {
				// Closes the client's connections, so no sockets are held once the call returns.
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Executes the request.
	 *
	 * @return the response when its status is 2xx, otherwise null (its body is discarded), so an
	 *         error page is never taken for the content asked for
	 */
	public static HttpResponse getHttpResponse(HttpClient client, HttpGet request) {
		try {
			// execute throws on network errors and timeouts; the catch below turns those into
			// null, the same as a bad status.
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 to 299 pass; e.g. 404 or 500 returns null.
			if (statusCode >= 200 && statusCode < 300) {
				if (TinyApplication.DEBUG) Log.d(TAG, statusCode + " for " + request.getURI());
				return response;
			}
			Log.w(TAG, "HTTP status " + statusCode + " for " + request.getURI());
			// Consuming the entity releases the connection before null is returned.
			EntityUtils.consumeQuietly(response.getEntity());
		} catch (Throwable t) {
			Log.e(TAG, "Fail in getHttpResponse() url: " + request.getURI(), t);
		}
		return null;
	}

	/**
	 * Sets a User-Agent that tells the backend which app, version, Android release and device
	 * asks, e.g. "Coffee Shop/1.2 (Android 14; Google Pixel 7)".
	 */
	public static void setTrackingFriendlyUserAgent(HttpClient client) {
		try {
			// Any failure in building the agent, such as a missing resource, is caught, so the
			// request still goes out with the default User-Agent.
			Context context = TinyApplication.getInstance().getApplicationContext();
			String userAgent = context.getString(R.string.app_name) + "/" + context.getString(R.string.version)
					+ " (Android " + Build.VERSION.RELEASE + "; " + Utils.getDeviceName() + ")";
			HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
			if (TinyApplication.VERBOSE) Log.v(TAG, "User-Agent: " + userAgent);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in setTrackingFriendlyUserAgent(), keeping the default User-Agent.", t);
		}
	}
}
