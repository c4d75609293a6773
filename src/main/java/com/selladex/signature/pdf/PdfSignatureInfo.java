/*
 * Plain holder for the dictionary fields and document ID that PdfSignature applies.
 */
package com.selladex.signature.pdf;

import java.util.Calendar;

import lombok.Getter;
import lombok.Setter;

public @Getter @Setter class PdfSignatureInfo {

	private long documentId;
	private String signingReason;
	private String signingLocation;
	private String contactInfo;
	private Calendar signDate;
}
