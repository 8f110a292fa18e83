/*
 * Builds a multipart/form-data body by hand and sends it over HttpURLConnection. The one-file and
 * no-file overloads wrap their argument in an array and go through the array form. That form
 * writes every text field before any file and ends the body with the closing boundary. A FormFile
 * only holds the name, file, field name and type that its part header and bytes are built from.
 */
package com.ralvelix.shop.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * One file of a multipart/form-data upload, and the blocking POST that sends the form fields and
 * files. The POST returns the reply body and throws on a reply other than 2xx; run it off the UI
 * thread.
 */
public class FormFile {

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	private String filname;
	private File file;
	private String parameterName;
	private String contentType;

	/**
	 * @param filname the file name sent to the server
	 * @param file the file whose bytes are sent
	 * @param parameterName the form field name
	 * @param contentType null means application/octet-stream
	 */
	public FormFile(String filname, File file, String parameterName, String contentType) {
		this.filname = filname;
		this.file = file;
		this.parameterName = parameterName;
		// A null type falls back to application/octet-stream, so the part header always has a
		// Content-Type.
		this.contentType = contentType == null ? DEFAULT_CONTENT_TYPE : contentType;
	}

	public static String post(String path, Map<String, String> params, FormFile file)
			throws Exception {
		return post(path, params, new FormFile[] { file });
	}

	public static String post(String path, Map<String, String> params) throws Exception {
		return post(path, params, new FormFile[0]);
	}

	public static String post(String path, Map<String, String> params, FormFile[] files)
			throws Exception {
		// A fresh random boundary per request: the prefix followed by the 32 hex digits of a UUID
		// without dashes, so it is unlikely to appear inside a file's bytes.
		String boundary = "----FormBoundary" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		// Allows 15 s to connect and 30 s of silence on each read before a timeout exception ends
		// the post.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// A null value is sent as an empty field rather than skipped.
					String value = entry.getValue() == null ? "" : entry.getValue();
					out.write(("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
							+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
							+ value + "\r\n").getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (FormFile formFile : files) {
					out.write(("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + formFile.parameterName
							+ "\"; filename=\"" + formFile.filname + "\"\r\n"
							+ "Content-Type: " + formFile.contentType + "\r\n\r\n")
							.getBytes("UTF-8"));
					// Each file is copied to the connection in 8 KB chunks, so it is never held
					// whole in memory. A missing file throws and aborts the whole post.
					InputStream in = new FileInputStream(formFile.file);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						in.close();
					}
					// The CRLF ends the file's bytes before the next boundary line.
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			// The trailing "--" marks the last boundary of the body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();

			// getResponseCode waits for the server's reply after the body is sent.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + path);
			}
			return read(conn.getInputStream());
		} finally {
			// Disconnects on success and on every exception alike.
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
		// The reply is decoded as UTF-8 whatever charset the server names.
		return bytes.toString("UTF-8");
	}
}
