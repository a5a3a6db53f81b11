package com.dradavex.ads;

import com.dradavex.newsflash.NativeAd;

/**
 * A native ad together with the network that made it, so its load, impression and click go back
 * to that network.
 */
public class BBBNativeAd extends NativeAd {
	private BBBNetwork network;

	public BBBNativeAd(BBBNetwork network, int id) {
		super(id);
		this.network = network;
	}

	public BBBNetwork getNetwork() {
		return network;
	}
}
