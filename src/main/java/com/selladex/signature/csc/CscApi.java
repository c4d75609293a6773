/*
 * Wraps one remote signing service's credential and signature endpoints. Every method builds a
 * JSON body, posts it with a Bearer header from the stored token, parses the reply and throws
 * CscApiException on an unexpected status. A signing run uses getCredentialInfo for the chain and
 * algorithm, then getCredentialsAuthorize for a SAD, then passes that SAD and the same hashes to
 * signHash. isOtpTypeOnline and sendOtp support credentials that need a one-time password before
 * authorization.
 */
package com.selladex.signature.csc;

import com.selladex.signature.exception.CscApiException;
import com.selladex.signature.http.HTTPClient;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CscApi {

	private String accessToken;
	private String CscEndpoint;

	/**
	 * URLs are formed by appending paths such as /csc/v0/credentials/info to CscEndpoint, so an
	 * endpoint ending in a slash produces a double slash.
	 */
	public CscApi(String accessToken, String CscEndpoint) {
		this.accessToken = accessToken;
		this.CscEndpoint = CscEndpoint;
	}

	/**
	 * certificateType goes out as clientData; the reply's credentialIDs are copied into a String
	 * array in reply order.
	 */
	public String[] getCredentialIDs(String certificateType) throws Exception {

		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);

		JSONObject body = new JSONObject();
		body.put("clientData", certificateType);

		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/list", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());

		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));

		if (client.getHttpStatus() != 200) {

			if (responseJson.get("error_description") != null) {
				String errorDesc = (String) responseJson.get("error_description");

				// Only this error text, matched as a substring, turns a failure into an empty
				// array, so callers see an account without an issued certificate as having zero
				// credentials.
				if (errorDesc.contains(
						"Signing credentials not configured. Make sure certificate is issued before signing"))
					return new String[] {};

				else
					throw new CscApiException(responseJson.toJSONString());
			}

			else
				throw new CscApiException(responseJson.toJSONString());
		}

		JSONArray credentialIdsArr = (JSONArray) responseJson.get("credentialIDs");
		String[] credentialIds = new String[credentialIdsArr.size()];
		credentialIdsArr.toArray(credentialIds);

		return credentialIds;
	}

	/**
	 * Sends certificates as chain so the reply lists the whole chain; each Base64 entry is decoded
	 * into an X509Certificate and kept in reply order.
	 */
	public CredentialInfo getCredentialInfo(String credentialId) throws Exception {

		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);

		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("certificates", "chain");

		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/info", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());

		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));

		if (client.getHttpStatus() != 200)
			throw new CscApiException(responseJson.toJSONString());

		JSONObject cert = (JSONObject) responseJson.get("cert");
		JSONArray certArr = (JSONArray) cert.get("certificates");
		List<X509Certificate> certsList = new ArrayList<X509Certificate>();

		for (Object certificateBase64 : certArr) {
			
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			// The basic Base64 decoder rejects line breaks and URL-safe characters with
			// IllegalArgumentException.
			byte [] decodedCert = Base64.getDecoder().decode((String) certificateBase64);
			X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(decodedCert));
			certsList.add(certificate);
		}

		JSONObject key = (JSONObject) responseJson.get("key");
		JSONArray algo = (JSONArray) key.get("algo");

		// Only the first entry of key.algo is used; an empty list throws
		// IndexOutOfBoundsException, since JSONArray is an ArrayList.
		String sigAlgo = (String) algo.get(0);
		
		CredentialInfo credentialInfo = new CredentialInfo();
		credentialInfo.setCerts(certsList);
		credentialInfo.setSignatureAlgorithm(sigAlgo);

		return credentialInfo;
	}
	
	/**
	 * Returns the SAD string that signHash requires; numOfSignatures tells the service how many
	 * hashes the SAD covers, for example 1 for a single hash.
	 */
	public String getCredentialsAuthorize(String credentialId, int numOfSignatures, String[] hashes, String otp) throws Exception {
				
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);
		
		JSONArray hashesArr = new JSONArray();
		for(String hash:hashes)
			hashesArr.add(hash);
		
		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("numSignatures", numOfSignatures);
		body.put("hash", hashesArr);
		// A null otp leaves the OTP key out of the body entirely, rather than sending a null
		// value.
		if(otp != null)
			body.put("OTP", otp);
		
		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/authorize", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		
		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
		
		if(client.getHttpStatus() != 200) {		
			
			// Only error_description is passed on, so an error reply without it yields an
			// exception with a null message.
			String errorDesc = (String) responseJson.get("error_description");
			throw new CscApiException(errorDesc);
		}
		
		return (String) responseJson.get("SAD");
	}
	
	/**
	 * hashes and sigAlgo are sent with the SAD, so they are expected to match what
	 * getCredentialsAuthorize was given. The signatures come back in reply order, so for a single
	 * hash element 0 is its signature as the Base64 text that callers decode.
	 */
	public String[] signHash(String credentialId, String sad, String[] hashes, String sigAlgo) throws Exception {
		
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);
		
		JSONArray hashesArr = new JSONArray();
		for(String hash:hashes)
			hashesArr.add(hash);
		
		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("SAD", sad);
		body.put("hash", hashesArr);
		body.put("signAlgo", sigAlgo);
		
		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/signatures/signHash", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		
		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
		
		if(client.getHttpStatus() != 200) {
			
			String errorDesc = (String) responseJson.get("error_description");
			throw new CscApiException(errorDesc);
		}
		
		JSONArray signaturesArr = (JSONArray) responseJson.get("signatures");
		String[] signatures = new String[signaturesArr.size()];
		signaturesArr.toArray(signatures);
		
		return signatures; 
	}
	
	/**
	 * authInfo true asks the info endpoint for authMode and OTP details instead of certificates.
	 */
	public boolean isOtpTypeOnline(String credentialId) throws Exception {
		
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);
		
		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("authInfo", true);
		
		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/info", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		
		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
		
		if(client.getHttpStatus() != 200)
			throw new CscApiException(responseJson.toJSONString());
		
		String authMode = (String) responseJson.get("authMode");
		
		// With implicit authorization there is no OTP step, so the method returns false without
		// reading the OTP object.
		if (authMode.equals("implicit"))
			return false;
		
		else {
			
			JSONObject otp = (JSONObject) responseJson.get("OTP");
			String otpType = (String) otp.get("type");
			
			// True only when authMode is explicit and OTP.type is online; any other combination,
			// for example explicit with an offline type, gives false.
			if (authMode.equals("explicit") && otpType.equals("online"))
				return true;
			
			else
				return false;
		}
	}
	
	/**
	 * Asks the service to deliver a one-time password for the credential; the code itself is not
	 * returned here.
	 */
	public void sendOtp(String credentialId) throws Exception {
		
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);
		
		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		
		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/sendOTP", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());
		
		// Success is 204 with no body, so the reply is parsed only on the error path, and the
		// whole JSON error goes into the exception.
		if(client.getHttpStatus() != 204) {
			
			JSONParser responseParser = new JSONParser();
			JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
			throw new CscApiException(responseJson.toJSONString());
		}
	}
}
