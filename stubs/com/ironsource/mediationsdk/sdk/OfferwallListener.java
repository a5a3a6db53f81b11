// Stand-in for the IronSource SDK (com.ironsource.mediationsdk.sdk.OfferwallListener): the
// offerwall callbacks, as BBBSupersonic implements them.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface OfferwallListener
{
	void onOfferwallAvailable(boolean available);

	void onOfferwallOpened();

	void onOfferwallShowFailed(IronSourceError error);

	void onOfferwallClosed();

	boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

	void onGetOfferwallCreditsFailed(IronSourceError error);
}
