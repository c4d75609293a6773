/*
 * Stand-in for the signing provider, which cannot be had here: its OAuth2 server (a plain sign-in
 * stand-in with demo accounts), its CSC v0 service and an RFC 3161 time-stamp authority.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SigningService {

	static final String OTP_CREDENTIAL = "demo-otp";

	private final Map<String, String> passwords = Map.of("demo", "demo-password", "nocert", "nocert-password");
	private final Map<String, List<String>> credentialIds = Map.of("demo", List.of("demo-implicit", OTP_CREDENTIAL), "nocert", List.of());
	private final Map<String, KeyPair> keys = new HashMap<>();
	private final Map<String, X509Certificate> certs = new HashMap<>();
	// Requests are handled one at a time, on the server's own thread.
	private final Map<String, String> tokens = new HashMap<>(), otps = new HashMap<>(), sads = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
	private final KeyPair caKey, tsaKey;
	private final X509Certificate caCert, tsaCert;
	private HttpServer server;

	/**
	 * Every instance generates new keys and certificates in memory. Signatures from one instance
	 * therefore verify only against the certificates that same instance returns from
	 * credentials/info.
	 */
	public SigningService() throws Exception {
		keyGenerator.initialize(2048);
		caKey = keyGenerator.generateKeyPair();
		tsaKey = keyGenerator.generateKeyPair();
		caCert = issue("Stand-in CA", caKey, new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()));
		tsaCert = issue("Stand-in TSA", tsaKey, new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
		for (String id : credentialIds.get("demo")) {
			keys.put(id, keyGenerator.generateKeyPair());
			certs.put(id, issue("Demo signer " + id, keys.get(id), null));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = new SigningService().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in signing service on http://localhost:" + port);
	}

	/** Serves on the port (0: a free one) and returns it. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				reply(exchange, 500, error(String.valueOf(e)));
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {

		String path = exchange.getRequestURI().getPath();
		byte[] request = exchange.getRequestBody().readAllBytes();

		if (path.equals("/tsa")) {
			TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey.getPrivate(), tsaCert),
					new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(TSPAlgorithms.SHA1)),
					new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
			generator.addCertificates(new JcaCertStore(List.of(tsaCert, caCert)));
			byte[] response = new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
					.generate(new TimeStampRequest(request), new BigInteger(64, random), new Date()).getEncoded();
			exchange.getResponseHeaders().set("content-type", "application/timestamp-reply");
			send(exchange, 200, response);
			return;
		}

		JSONObject body = (JSONObject) new JSONParser().parse(new String(request));
		JSONObject json = new JSONObject();

		if (path.equals("/oauth2/token")) {
			Object user = body.get("username");
			boolean client = "demo-client".equals(body.get("client_id")) && "demo-secret".equals(body.get("client_secret"));
			if (!client || !"password".equals(body.get("grant_type")) || !passwords.getOrDefault(user, "").equals(body.get("password"))) {
				reply(exchange, 400, error("Invalid client or user credentials"));
				return;
			}
			String token = newSecret();
			tokens.put(token, (String) user);
			json.put("access_token", token);
			reply(exchange, 200, json);
			return;
		}

		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String user = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
		if (user == null) {
			reply(exchange, 401, error("Missing or invalid access token"));
			return;
		}
		List<String> userCredentials = credentialIds.get(user);

		if (path.equals("/csc/v0/credentials/list")) {
			if (userCredentials.isEmpty()) {
				reply(exchange, 400, error("Signing credentials not configured. Make sure certificate is issued before signing"));
				return;
			}
			json.put("credentialIDs", userCredentials);
			reply(exchange, 200, json);
			return;
		}

		String id = (String) body.get("credentialID");
		if (!userCredentials.contains(id)) {
			reply(exchange, 400, error("Invalid parameter credentialID"));
			return;
		}
		JSONArray hashes = (JSONArray) body.get("hash");

		switch (path) {
		case "/csc/v0/credentials/info":
			json.put("cert", Map.of("certificates", List.of(base64(certs.get(id).getEncoded()), base64(caCert.getEncoded()))));
			json.put("key", Map.of("algo", List.of("1.2.840.113549.1.1.11")));
			if (Boolean.TRUE.equals(body.get("authInfo"))) {
				boolean explicit = id.equals(OTP_CREDENTIAL);
				json.put("authMode", explicit ? "explicit" : "implicit");
				if (explicit)
					json.put("OTP", Map.of("type", "online"));
			}
			break;
		case "/csc/v0/credentials/sendOTP":
			// The code is printed to standard output instead of being delivered to the user, as
			// the CSC sendOTP method has the service do; the OTP test reads it from that output.
			String otp = String.format("%06d", random.nextInt(1000000));
			otps.put(id, otp);
			System.out.println("OTP for " + id + ": " + otp);
			send(exchange, 204, null);
			return;
		case "/csc/v0/credentials/authorize":
			String sent = otps.get(id);
			if (id.equals(OTP_CREDENTIAL) && (sent == null || !sent.equals(body.get("OTP")))) {
				reply(exchange, 400, error("Invalid OTP"));
				return;
			}
			String sad = newSecret();
			sads.put(sad, id + body.get("numSignatures") + hashes);
			json.put("SAD", sad);
			break;
		case "/csc/v0/signatures/signHash":
			// The SAD is good for one call with the credential, number and hashes it was given for.
			if (!(id + hashes.size() + hashes).equals(sads.remove(String.valueOf(body.get("SAD"))))) {
				reply(exchange, 400, error("Invalid SAD"));
				return;
			}
			JSONArray signatures = new JSONArray();
			for (Object hash : hashes) {
				Signature rsa = Signature.getInstance("NONEwithRSA");
				rsa.initSign(keys.get(id).getPrivate());
				rsa.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
						Base64.getDecoder().decode((String) hash)).getEncoded());
				signatures.add(base64(rsa.sign()));
			}
			json.put("signatures", signatures);
			break;
		default:
			reply(exchange, 404, error("Unknown endpoint " + path));
			return;
		}
		reply(exchange, 200, json);
	}

	private X509Certificate issue(String name, KeyPair key, Extension extension) throws Exception {
		X500Name subject = new X500Name("CN=" + name);
		X500Name issuer = caCert == null ? subject : X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random),
				new Date(now - 86400000L), new Date(now + 365 * 86400000L), subject, key.getPublic());
		if (extension != null)
			builder.addExtension(extension);
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
	}

	private String newSecret() {
		return new BigInteger(128, random).toString(36);
	}

	private static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static JSONObject error(String description) {
		JSONObject json = new JSONObject();
		json.put("error", "invalid_request");
		json.put("error_description", description);
		return json;
	}

	private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
		exchange.getResponseHeaders().set("content-type", "application/json");
		send(exchange, status, json.toJSONString().getBytes());
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
}
