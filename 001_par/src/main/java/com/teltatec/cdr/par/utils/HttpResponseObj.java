/*
 * An immutable pair of an HTTP status code and its response body text, set once in the constructor
 * and only read afterwards.
 */
package com.teltatec.cdr.par.utils;

public class HttpResponseObj {
	private final int statusCode;
	private final String responseBody;
	
	public HttpResponseObj(int statusCode, String responseBody) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getResponseBody() {
		return responseBody;
	}
}
