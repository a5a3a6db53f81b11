// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.AdError): the error given to
// AdListener.onError (an error code and a message), such as the network error below.
package com.facebook.ads;

public class AdError
{
	static final AdError NETWORK_ERROR = new AdError(1000, "Network Error");

	private final int errorCode;
	private final String errorMessage;

	AdError(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
