/* Part of the xUtils replacement (see HttpUtils): a failed request. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(String message) {
		super(message);
	}
}
