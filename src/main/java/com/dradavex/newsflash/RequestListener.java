package com.dradavex.newsflash;

/**
 * Called with the whole response body of a background request.
 */
public interface RequestListener {
	void onResponse(String response);
}
