/*
 * Unchecked, so code waiting for a reply can throw it without declaring it.
 */
package com.mivetec.es.communicate.proto;

/**
 * No reply arrived for a request within its wait.
 */
public class ResponseTimeoutException extends RuntimeException {

	public ResponseTimeoutException() {
		super("response timeout");
	}
}
