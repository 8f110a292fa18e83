package com.talmevan.utils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Form POSTs to the reconciliation server. One client and one cookie store serve every call, so
 * the session that the login call opens carries the later calls, which name no merchant.
 */
public class MyHttp {

	private static final int TIMEOUT = 15000;

	private static final BasicCookieStore cookieStore = new BasicCookieStore();

	private static final CloseableHttpClient client = HttpClients.custom()
			.useSystemProperties()
			.setDefaultCookieStore(cookieStore)
			.setDefaultRequestConfig(RequestConfig.custom()
					.setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT)
					.build())
			.build();

	/**
	 * Posts params (none when null) as a UTF-8 form and returns the reply body. A reply other
	 * than 2xx throws IOException; the result is never null.
	 */
	public static String httpPost(String url, List<NameValuePair> params)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(
				params == null ? new ArrayList<NameValuePair>() : params, "UTF-8"));
		CloseableHttpResponse response = client.execute(post);
		try {
			int code = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			return body;
		} finally {
			response.close();
		}
	}
}
