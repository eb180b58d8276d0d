/*
 * Plain request with no extra headers that counts only code 200 as success;
 * HttpRequest.Builder.build creates it.
 */
package com.elmenia.util.http;

import java.net.HttpURLConnection;

public class SimpleHttpRequest extends HttpRequest {
	public SimpleHttpRequest(HttpRequest.Builder builder) {
		super(builder.serverUrl, builder.method, builder.params, builder.listener);
	}

	@Override
	protected void setHeaders(HttpURLConnection urlConnection) {

	}


	@Override
	protected boolean isConnectionEstablished(int responseCode) {
		// Codes such as 201 or 204 therefore take the failure path.
		return 200 == responseCode;
	}

	@Override
	protected void saveHeaders(HttpURLConnection urlConnection) {
		//nop
	}

}
