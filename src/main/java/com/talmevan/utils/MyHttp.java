package com.talmevan.utils;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Form POSTs to the reconciliation server. One cookie store serves every call, so the session
 * that the login call opens carries the later calls, which name no merchant. Built on
 * HttpURLConnection (which follows the http.proxyHost setting): the platform's own copies of
 * some org.apache.http classes clash with HttpClient 4.x at run time.
 */
public class MyHttp {

	private static final int TIMEOUT = 15000;

	private static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	/**
	 * Posts params (none when null) as a UTF-8 form and returns the reply body. A reply other
	 * than 2xx throws IOException; the result is never null.
	 */
	public static String httpPost(String url, List<NameValuePair> params)
			throws ClientProtocolException, IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
		}
		byte[] body = form.toString().getBytes("UTF-8");
		URI uri = URI.create(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			synchronized (cookies) {
				for (Map.Entry<String, List<String>> h : cookies.get(uri,
						conn.getRequestProperties()).entrySet()) {
					for (String v : h.getValue()) {
						conn.addRequestProperty(h.getKey(), v);
					}
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int code = conn.getResponseCode();
			synchronized (cookies) {
				cookies.put(uri, conn.getHeaderFields());
			}
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Posts params and one file as multipart/form-data through the same session (the receipt
	 * upload). Same failure contract as httpPost.
	 */
	public static String httpPostFile(String url, List<NameValuePair> params, String fileField,
			File file) throws IOException {
		String boundary = "----MyHttp" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params != null) {
			for (NameValuePair p : params) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ p.getName() + "\"\r\n\r\n" + (p.getValue() == null ? "" : p.getValue())
						+ "\r\n").getBytes("UTF-8"));
			}
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
				+ "\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		URI uri = URI.create(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			synchronized (cookies) {
				for (Map.Entry<String, List<String>> h : cookies.get(uri,
						conn.getRequestProperties()).entrySet()) {
					for (String v : h.getValue()) {
						conn.addRequestProperty(h.getKey(), v);
					}
				}
			}
			OutputStream out = conn.getOutputStream();
			body.writeTo(out);
			out.close();
			int code = conn.getResponseCode();
			synchronized (cookies) {
				cookies.put(uri, conn.getHeaderFields());
			}
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
