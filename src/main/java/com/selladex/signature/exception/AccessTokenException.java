/*
 * Checked exception that holds just a message, with no cause attached.
 */
package com.selladex.signature.exception;

public class AccessTokenException extends Exception {

	public AccessTokenException(String message) {
		super(message);
	}
}
