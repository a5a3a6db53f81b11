// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.Ad): the ad type handed to the
// listener callbacks. The calling code uses no member of it.
package com.facebook.ads;

public interface Ad
{
}
