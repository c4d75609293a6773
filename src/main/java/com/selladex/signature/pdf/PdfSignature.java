/*
 * Builds a detached CMS signature for a PDF in two steps that wrap around a remote signing call.
 * getHash loads the PDF and adds a signature dictionary. It then prepares an incremental save,
 * digests the bytes to be signed, and returns the SHA-256 of the signed attributes that carry that
 * digest. embedSignature runs afterwards on the same instance with the service's signature over
 * that hash. It may add a time stamp over the signature, assembles SignedData with the
 * certificates and writes it into the saved file. The document, output stream, signing handle and
 * signed attributes carry state between the two calls, so getHash must come first.
 */
package com.selladex.signature.pdf;

import com.selladex.signature.http.HTTPClient;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Setter;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * getHash() gives the hash for the CSC service to sign; embedSignature() puts its signature in the PDF.
 */
public class PdfSignature {

	/**
	 * Used both as the SignerInfo digest algorithm and in the SignedData digest set, and must
	 * match the SHA-256 that sha256() computes.
	 */
	private static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);

	private final byte[] pdf;
	private final List<X509Certificate> certs;
	/**
	 * Must be set before getHash, which reads it without a null check.
	 */
	private @Setter PdfSignatureInfo signatureInfo;
	/**
	 * Left null, no time stamp is requested and the SignerInfo gets no unsigned attributes.
	 */
	private @Setter String tsaUrl;

	/**
	 * These four fields are filled by getHash and only read by embedSignature, so one instance
	 * signs one PDF once.
	 */
	private PDDocument document;
	private ByteArrayOutputStream signedPdf;
	private ExternalSigningSupport externalSigning;
	private DERSet signedAttributes;

	/**
	 * certs: the signer's certificate first, then its chain.
	 */
	public PdfSignature(byte[] pdf, List<X509Certificate> certs) {
		this.pdf = pdf;
		this.certs = certs;
	}

	public String getHash() throws Exception {

		document = Loader.loadPDF(pdf);
		document.setDocumentId(signatureInfo.getDocumentId());

		PDSignature signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		// The detached subfilter means the CMS holds no copy of the content, which is why the
		// ContentInfo built in embedSignature carries null content.
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
		signature.setReason(signatureInfo.getSigningReason());
		signature.setLocation(signatureInfo.getSigningLocation());
		signature.setContactInfo(signatureInfo.getContactInfo());
		signature.setSignDate(signatureInfo.getSignDate());
		document.addSignature(signature);

		signedPdf = new ByteArrayOutputStream();
		// PDFBox writes the incremental update into signedPdf with a gap reserved for Contents,
		// and getContent yields the bytes of the byte range around that gap.
		externalSigning = document.saveIncrementalForExternalSigning(signedPdf);
		byte[] contentDigest = sha256(externalSigning.getContent().readAllBytes());

		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		// CMS requires contentType and messageDigest whenever signed attributes are present; the
		// digest ties the signature to the PDF byte range.
		attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(contentDigest))));
		// Kept as a field so embedSignature puts exactly these attributes into the SignerInfo. If
		// the set were rebuilt there, its bytes could differ from those whose hash the service
		// signed.
		signedAttributes = new DERSet(attributes);

		// The hash covers the DER encoding of the attributes as a SET, which is what CMS verifiers
		// hash, even though the SignerInfo stores them under an implicit tag.
		return Base64.getEncoder().encodeToString(sha256(signedAttributes.getEncoded(ASN1Encoding.DER)));
	}

	/**
	 * sigAlgo is the OID of the algorithm the service signed with.
	 */
	public byte[] embedSignature(byte[] signature, String sigAlgo) throws Exception {

		DERSet unsignedAttributes = null;
		if (tsaUrl != null)
			unsignedAttributes = new DERSet(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(timeStamp(signature))));

		ASN1EncodableVector certificates = new ASN1EncodableVector();
		for (X509Certificate cert : certs)
			certificates.add(Certificate.getInstance(cert.getEncoded()));

		// The signer is identified by the issuer and serial of the first certificate, so the list
		// order matters, and an empty list fails here.
		SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(Certificate.getInstance(certificates.get(0)))),
				SHA256, signedAttributes, new AlgorithmIdentifier(new ASN1ObjectIdentifier(sigAlgo)),
				new DEROctetString(signature), unsignedAttributes);

		SignedData signedData = new SignedData(new DERSet(SHA256), new ContentInfo(CMSObjectIdentifiers.data, null),
				new DERSet(certificates), null, new DERSet(signerInfo));

		// setSignature fills the gap reserved during the incremental save; PDFBox fails if the
		// encoded CMS does not fit that space.
		externalSigning.setSignature(new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER));
		document.close();
		// Holds the original PDF followed by the signed incremental update.
		return signedPdf.toByteArray();
	}

	private ContentInfo timeStamp(byte[] signature) throws Exception {

		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the time-stamp authority to include its certificate in the token, and validate then
		// requires it to be present.
		generator.setCertReq(true);
		TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, sha256(signature),
				new BigInteger(64, new SecureRandom()));

		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/timestamp-query");

		HTTPClient client = new HTTPClient(tsaUrl, reqHeaders);
		client.sendPOSTRequest(request.getEncoded());

		TimeStampResponse response = new TimeStampResponse(client.getBody());
		// Throws if the status is not granted or the imprint or nonce differ from the request. A
		// body that is not a time-stamp reply, such as an HTTP error page, already fails in the
		// constructor above.
		response.validate(request);

		return response.getTimeStampToken().toCMSSignedData().toASN1Structure();
	}

	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}
}
