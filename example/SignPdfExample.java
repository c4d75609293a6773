import com.selladex.signature.SignPDF;
import com.selladex.signature.csc.AccessToken;
import com.selladex.signature.csc.CscApi;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Signs a PDF on the user's first credential, time-stamped by the service's /tsa.
 * Arguments: serviceUrl clientId clientSecret username password input.pdf output.pdf
 */
public class SignPdfExample {

	public static void main(String[] args) throws Exception {

		String serviceUrl = args[0];
		String accessToken = new AccessToken(args[1], args[2], args[3], args[4], serviceUrl + "/oauth2/token").getAccessToken();

		String[] credentialIds = new CscApi(accessToken, serviceUrl).getCredentialIDs(null);
		System.out.println("Credential IDs: " + String.join(", ", credentialIds));

		SignPDF signPdf = new SignPDF(serviceUrl, accessToken, credentialIds[0]);
		signPdf.setSigningReason("Approved");
		signPdf.setSigningLocation("Head office");
		signPdf.setTsaUrl(serviceUrl + "/tsa");

		Files.write(Path.of(args[6]), signPdf.signPDF(Files.readAllBytes(Path.of(args[5]))));
		System.out.println("Signed PDF written to " + args[6]);
	}
}
