// Stand-in for the Vungle SDK (com.vungle.publisher): ad events sent to the listeners
// registered with VunglePub.
package com.vungle.publisher;

public interface VungleAdEventListener
{
	void onAdStart(String placementReferenceId);

	void onUnableToPlayAd(String placementReferenceId, String reason);

	void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked);

	void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdPlayable);
}
