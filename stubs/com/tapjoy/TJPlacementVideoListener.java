// Stand-in for the Tapjoy SDK (com.tapjoy): video callbacks of a TJPlacement.
package com.tapjoy;

public interface TJPlacementVideoListener
{
	void onVideoStart(TJPlacement placement);

	void onVideoComplete(TJPlacement placement);

	void onVideoError(TJPlacement placement, String message);
}
