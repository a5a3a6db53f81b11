// Stand-in for the IronSource SDK (com.ironsource.mediationsdk.model.Placement): the placement
// passed to onRewardedVideoAdRewarded. With no network no video plays, so none is ever handed out.
package com.ironsource.mediationsdk.model;

public class Placement
{
}
