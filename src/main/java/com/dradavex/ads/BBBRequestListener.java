package com.dradavex.ads;

import com.dradavex.newsflash.RequestListener;

/**
 * Callback of BBBNativeAdManager's background requests; the same contract as NewsFlash's.
 */
public interface BBBRequestListener extends RequestListener {
}
