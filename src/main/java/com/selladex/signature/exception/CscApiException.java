/*
 * Checked exception that holds just a message, with no cause attached.
 */
package com.selladex.signature.exception;

public class CscApiException extends Exception {

	public CscApiException(String message) {
		super(message);
	}
}
