// Stand-in for the Tapjoy SDK (com.tapjoy): listener for the result of Tapjoy.connect.
package com.tapjoy;

public interface TJConnectListener
{
	void onConnectSuccess();

	void onConnectFailure();
}
