/*
 * Fetches an OAuth2 access token using the password grant. The client and user credentials are
 * posted as JSON to a configured endpoint. The fields are set once in the constructor, and each
 * getAccessToken call sends one new request with them. The returned token string is what CscApi
 * takes as its bearer token.
 */
package com.selladex.signature.csc;

import com.selladex.signature.exception.AccessTokenException;
import com.selladex.signature.http.HTTPClient;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AccessToken {

	private String clientId;
	private String clientSecret;
	private String username;
	private String password;
	private String oauth2Endpoint;

	public AccessToken(String clientId, String clientSecret, String username, String password, String oauth2Endpoint) {

		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.username = username;
		this.password = password;
		this.oauth2Endpoint = oauth2Endpoint;
	}

	/**
	 * Nothing is cached, so every call makes a new POST and gets a new token.
	 */
	public String getAccessToken() throws Exception {

		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");

		JSONObject body = new JSONObject();
		body.put("client_id", clientId);
		body.put("client_secret", clientSecret);
		body.put("grant_type", "password");
		body.put("username", username);
		body.put("password", password);

		HTTPClient client = new HTTPClient(oauth2Endpoint, reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());

		JSONParser responseParser = new JSONParser();
		// The body is parsed before the status is checked, so error_description reaches the
		// exception only if the error reply is also JSON.
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));

		if (client.getHttpStatus() != 200) {

			String errorDesc = (String) responseJson.get("error_description");
			throw new AccessTokenException(errorDesc);
		}

		// If a 200 reply has no access_token key, JSONObject.get returns null and that null is
		// returned.
		return (String) responseJson.get("access_token");
	}
}
