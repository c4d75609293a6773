/*
 * Opens a new connection for each call, sets every header, writes the body and then records the
 * status and reply body for the getters. Both fields keep the values of the most recent call and
 * stay unset before the first one.
 */
package com.selladex.signature.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import lombok.Getter;

/**
 * One POST request; the reply body is kept for error statuses too.
 */
public class HTTPClient {

	private final String url;
	private final Map<String, String> headers;
	private @Getter int httpStatus;
	private @Getter byte[] body;

	public HTTPClient(String url, Map<String, String> headers) {
		this.url = url;
		this.headers = headers;
	}

	public void sendPOSTRequest(byte[] requestBody) throws IOException {

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		headers.forEach(connection::setRequestProperty);

		try (OutputStream out = connection.getOutputStream()) {
			out.write(requestBody);
		}

		httpStatus = connection.getResponseCode();
		// Statuses of 400 and above are read from the error stream. That stream may be null when
		// the reply has no body, and then body becomes an empty array.
		try (InputStream in = httpStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			body = in == null ? new byte[0] : in.readAllBytes();
		}
	}
}
