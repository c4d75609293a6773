/*
 * Carries one credential's certificate chain and signature algorithm; Lombok generates the
 * accessors.
 */
package com.selladex.signature.csc;

import java.security.cert.X509Certificate;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public @Getter @Setter class CredentialInfo {

	private List<X509Certificate> certs;
	private String signatureAlgorithm;
}
