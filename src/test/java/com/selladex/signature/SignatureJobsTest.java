/*
 * Starts one SigningService on a free local port for the whole class and signs in once as demo,
 * sharing that token and a CscApi across the tests. Each test then exercises one library job:
 * token issue, credential listing and info, OTP detection and authorization, hash signing, and PDF
 * signing with and without a time stamp. The PDF tests reload the signed file, check the
 * dictionary fields and verify its CMS over the signed byte range with the credential's
 * certificate. The stamped case also matches the time stamp's imprint to the SHA-256 of the
 * signature value.
 */
package com.selladex.signature;

import static org.junit.Assert.*;

import com.selladex.signature.csc.AccessToken;
import com.selladex.signature.csc.CredentialInfo;
import com.selladex.signature.csc.CscApi;
import com.selladex.signature.exception.AccessTokenException;
import com.selladex.signature.exception.CscApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SigningService;

/** The library's jobs against the stand-in signing service. */
public class SignatureJobsTest {

	/**
	 * Compared with the algorithm credentials/info reports and passed to signHash as the algorithm
	 * to sign with.
	 */
	private static final String RSA_SHA256 = "1.2.840.113549.1.1.11";
	private static SigningService service;
	private static String url, accessToken;
	private static CscApi cscApi;

	@BeforeClass
	public static void start() throws Exception {
		service = new SigningService();
		// Port 0 lets the server pick a free port, and the URL is built from the port start
		// returns.
		url = "http://localhost:" + service.start(0);
		accessToken = token("demo", "demo-password");
		cscApi = new CscApi(accessToken, url);
	}

	@AfterClass
	public static void stop() {
		service.stop();
	}

	private static String token(String user, String password) throws Exception {
		return new AccessToken("demo-client", "demo-secret", user, password, url + "/oauth2/token").getAccessToken();
	}

	@Test
	public void getAccessToken() throws Exception {
		// Each sign-in issues a new random token, so a second one differs from the shared token. A
		// wrong password gives the service's error_description as the exception message.
		assertNotEquals(accessToken, token("demo", "demo-password"));
		AccessTokenException refused = assertThrows(AccessTokenException.class, () -> token("demo", "wrong"));
		assertEquals("Invalid client or user credentials", refused.getMessage());
	}

	@Test
	public void getCredentialIDs() throws Exception {
		// Order follows the service's list for demo. The service answers 400 for the nocert user,
		// and this asserts that getCredentialIDs turns that case into an empty array rather than
		// throwing.
		assertArrayEquals(new String[] {"demo-implicit", "demo-otp"}, cscApi.getCredentialIDs(null));
		assertArrayEquals(new String[] {}, new CscApi(token("nocert", "nocert-password"), url).getCredentialIDs(null));
		// An unknown token draws a 401 from the service, which must surface as CscApiException.
		assertThrows(CscApiException.class, () -> new CscApi("not-a-token", url).getCredentialIDs(null));
	}

	@Test
	public void getCredentialInfo() throws Exception {
		CredentialInfo info = cscApi.getCredentialInfo("demo-implicit");
		// The certificates come back signer first, then CA, and verify throws unless the signer's
		// certificate was signed with the CA's key.
		X509Certificate signer = info.getCerts().get(0), ca = info.getCerts().get(1);
		signer.verify(ca.getPublicKey());
		assertEquals(RSA_SHA256, info.getSignatureAlgorithm());
	}

	@Test
	public void isOtpTypeOnline() throws Exception {
		// Only demo-otp has its OTP type reported as online; demo-implicit reports no OTP block.
		assertFalse(cscApi.isOtpTypeOnline("demo-implicit"));
		assertTrue(cscApi.isOtpTypeOnline("demo-otp"));
	}

	@Test
	public void authorizeWithTheOtpSent() throws Exception {
		// The service runs in this JVM and prints the OTP to System.out, so output is captured for
		// the call. It is restored in finally so later output survives even if sendOtp throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			cscApi.sendOtp("demo-otp");
		} finally {
			System.setOut(out);
		}
		// Keeps only the six digits after ": ", for example "OTP for demo-otp: 042917" becomes
		// "042917".
		String otp = printed.toString().replaceAll("(?s).*: (\\d{6}).*", "$1");
		// Thirty-two zero bytes, the size of a SHA-256 digest; authorize only records the hashes
		// and does not read them.
		String[] hashes = {Base64.getEncoder().encodeToString(new byte[32])};

		// The matching OTP yields a SAD, while any other string gets a 400 that must surface as
		// CscApiException.
		assertNotNull(cscApi.getCredentialsAuthorize("demo-otp", 1, hashes, otp));
		assertThrows(CscApiException.class, () -> cscApi.getCredentialsAuthorize("demo-otp", 1, hashes, "not-the-otp"));
	}

	@Test
	public void signHash() throws Exception {
		byte[] data = "to be signed".getBytes();
		// The service wraps each hash in a SHA-256 DigestInfo before raw RSA, so the result
		// verifies as an ordinary SHA256withRSA signature over data.
		String[] hashes = {Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data))};
		// The implicit credential needs no OTP, so null is passed. The SAD is bound to this
		// credential, the count 1 and these hashes, and signHash consumes it.
		String sad = cscApi.getCredentialsAuthorize("demo-implicit", 1, hashes, null);
		String[] signatures = cscApi.signHash("demo-implicit", sad, hashes, RSA_SHA256);

		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cscApi.getCredentialInfo("demo-implicit").getCerts().get(0));
		verifier.update(data);
		assertEquals(1, signatures.length);
		assertTrue(verifier.verify(Base64.getDecoder().decode(signatures[0])));
	}

	@Test
	public void signPDFWithTimeStamp() throws Exception {
		SignPDF signPdf = new SignPDF(url, accessToken, "demo-implicit");
		signPdf.setSigningReason("Approved");
		signPdf.setSigningLocation("Head office");
		signPdf.setTsaUrl(url + "/tsa");

		SignerInformation signer = verify(signPdf.signPDF(onePagePdf()), "Approved", "Head office");
		// Takes the first value of the signatureTimeStampToken unsigned attribute and re-encodes
		// it so it can be parsed as a CMSSignedData token.
		byte[] stamp = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
		// PdfSignature requests the stamp over the SHA-256 of the signature bytes, so the token's
		// imprint must equal that digest.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
				new TimeStampToken(new CMSSignedData(stamp)).getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	public void signPDFWithoutTimeStamp() throws Exception {
		// With no TSA URL, no reason and no location set, the SignerInfo has no unsigned
		// attributes and the dictionary fields read back as null.
		assertNull(verify(new SignPDF(url, accessToken, "demo-implicit").signPDF(onePagePdf()), null, null).getUnsignedAttributes());
	}

	/** Checks the signature's fields and that its CMS verifies over the signed byte range. */
	private static SignerInformation verify(byte[] signedPdf, String reason, String location) throws Exception {
		try (PDDocument document = Loader.loadPDF(signedPdf)) {
			// The last signature dictionary is the one just added by the incremental update.
			PDSignature signature = document.getLastSignatureDictionary();
			assertEquals(reason, signature.getReason());
			assertEquals(location, signature.getLocation());

			// getSignedContent returns the byte-range bytes, and getContents returns the decoded
			// CMS from the Contents entry; together they form detached-signature input.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signedPdf)),
					new ByteArrayInputStream(signature.getContents(signedPdf)));
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			// Verification recomputes the byte-range digest against the messageDigest attribute
			// and checks the signature over the signed attributes with the demo-implicit
			// certificate.
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cscApi.getCredentialInfo("demo-implicit").getCerts().get(0))));
			return signer;
		}
	}

	private static byte[] onePagePdf() throws Exception {
		// Builds a fresh minimal one-page PDF for each signing test, so no test signs another's
		// output.
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			document.save(pdf);
			return pdf.toByteArray();
		}
	}
}
