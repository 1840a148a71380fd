/*
 * Unchecked exception FESingleConnection raises for any failure, keeping the original cause.
 */
package com.acqua.py.fe.exception;

public class FESingleException extends RuntimeException {

	public FESingleException(String message, Throwable cause) {
		super(message, cause);
	}
}
