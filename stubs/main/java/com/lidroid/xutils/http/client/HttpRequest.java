/* Part of the xUtils replacement (see HttpUtils): the request methods used. */
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		GET
	}
}
