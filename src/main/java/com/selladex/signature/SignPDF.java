package com.selladex.signature;

import com.selladex.signature.csc.CredentialInfo;
import com.selladex.signature.csc.CscApi;
import com.selladex.signature.pdf.PdfSignature;
import com.selladex.signature.pdf.PdfSignatureInfo;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import lombok.Setter;

/**
 * Class to create and embed a signature into a PDF file.
 *
 */
public class SignPDF {

	private final String cscApiUrl;
	private final String accessToken;
	private final String credentialId;
	
	/**
	 * Optional; any left unset stay null and are passed on as they are.
	 */
	private @Setter String tsaUrl;
	private @Setter String signingReason;
	private @Setter String signingLocation;
	private @Setter String contactInfo;

	public SignPDF(String cscApiUrl, String accessToken, String credentialId) {
		this.cscApiUrl = cscApiUrl;
		this.accessToken = accessToken;
		this.credentialId = credentialId;
	}

	/**
	 * Signs in one pass: fetches the chain and algorithm, hashes the PDF, has the service
	 * authorize and sign that one hash, then embeds the result. Each call makes new service
	 * requests.
	 */
	public byte[] signPDF(byte[] pdf) throws Exception {

		//Get certificate chain and signature algorithm
		CscApi cscApi = new CscApi(accessToken, cscApiUrl);
		// The algorithm read here goes to both signHash and embedSignature, so the two always
		// agree.
		CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialId);
		List<X509Certificate> certs = credentialInfo.getCerts();
		
		//Document Id
		long docId = new Random().nextLong();

		//Prepare signature fields
		PdfSignatureInfo signatureInfo = new PdfSignatureInfo();
		signatureInfo.setDocumentId(docId);
		signatureInfo.setSigningReason(signingReason);
		signatureInfo.setSigningLocation(signingLocation);
		signatureInfo.setContactInfo(contactInfo);
		signatureInfo.setSignDate(Calendar.getInstance());

		//Create PDF signature
		PdfSignature pdfSig = new PdfSignature(pdf, certs);
		pdfSig.setSignatureInfo(signatureInfo); //set signature fields
		pdfSig.setTsaUrl(tsaUrl); //set TSA URL if you need a document timestamp
		
		String hash = pdfSig.getHash(); //Generate the hash from the PDF
		
		//Authorize signature
		String[] hashes = {hash};
		// Authorizes exactly one signature for the same hash array that signHash receives. The
		// null OTP leaves the OTP field out of the request. Only the first returned signature is
		// used, which matches the single hash.
		String sad = cscApi.getCredentialsAuthorize(credentialId, 1, hashes, null);
		
		//Sign hash
		String signature = cscApi.signHash(credentialId, sad, hashes, credentialInfo.getSignatureAlgorithm())[0];
		
		//Embed signature
		return pdfSig.embedSignature(Base64.getDecoder().decode(signature), credentialInfo.getSignatureAlgorithm());

	}

}
