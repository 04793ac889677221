/*
 * Builds one query string from the pairs, puts it in the URL for GET or in the body for POST, and
 * parses the whole response body as a JSON object. Any exception, from the connection, an error
 * status or text that is not a JSON object, ends in the catch.
 */
package com.obteto.vtr;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends one request and reads its JSON answer. GET appends the params to the URL, POST sends them
 * form-encoded. Never returns null: any failure gives an empty JSONObject, since callers read the
 * result unchecked.
 */
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			StringBuilder query = new StringBuilder();
			// Pairs are joined with '&' and both sides are URL-encoded; a null value is sent as an
			// empty one, as in "name=".
			for (NameValuePair p : params) {
				if (query.length() > 0) query.append('&');
				query.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			// Any method other than exactly "POST" is sent as GET.
			boolean post = method.equals("POST");
			if (!post && query.length() > 0) {
				// Appends with '&' when the URL already has a query: ".../get?a=1" plus
				// mode=confirm gives ".../get?a=1&mode=confirm".
				url = url + (url.contains("?") ? "&" : "?") + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4096-byte chunks until read returns 0 or -1.
			for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
			in.close();
			conn.disconnect();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("JSONParser", "request failed: " + e);
			return new JSONObject();
		}
	}
}
