// Stand-in for the Tapjoy SDK (com.tapjoy): the request handed to purchase/reward callbacks
// (only passed through by the plug-in, never called).
package com.tapjoy;

public interface TJActionRequest
{
}
