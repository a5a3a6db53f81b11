/*
 * Adapts the AdColony SDK to the BBBNetwork mediation interface for video and rewarded
 * interstitials. The static onCreate collects every distinct AdColony zone_id from the mediation
 * JSON and configures the SDK with them. It sets the shared isAdColonyConfigured flag only when
 * that succeeds. Each instance takes its own zone from params in initReal. load requests an
 * interstitial, and the result arrives later in the inner listener, which stores the filled ad and
 * reports to BBBMediator. show plays the stored ad, and the listener reports open, close and click
 * events only for this instance's zone.
 */
package com.dradavex.ads;

import android.content.Context;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBBAdColony extends BBBNetwork{
	
	/**
	 * The last ad filled for this zone by onRequestFilled; show reads it, and a newer fill
	 * replaces it.
	 */
	private AdColonyInterstitial adcolonyAd = null;
	private BBBAdColonyInterstitialListener interstitialListener;
	/**
	 * Shared by all instances and set true only when onCreate's configure call succeeds; until
	 * then load and show fail with NETWORK_NOT_READY.
	 */
	private static boolean isAdColonyConfigured = false;
	private static final String LOG_TAG = "BBBAdColony";
	
	/**
	 * The zone from params, or null when initReal found no zone_id; the listener compares callback
	 * zones against it.
	 */
	public String mZoneId = null;
	/**
	 * Static, so all instances share one user id: onCreate loads it from preferences, and initReal
	 * updates it when Unity passes a different one.
	 */
	public static String mUserId = "";
	
    /***********************************************************************
     * Implementation of "BBBNetwork"
     **********************************************************************/		
	public void initReal(String unityUserId) {
		if ( BBBLogger.getLevel() >= 2 ){  
        	Log.d(LOG_TAG, "initAdColony");
    	}
		// Without zone_id, mZoneId becomes null, and both load and show then report
		// NETWORK_MISSING_DATA.
		if (params.containsKey("zone_id")) {
			mZoneId = params.get("zone_id");
			if (BBBLogger.getLevel() >= 3) {
				Log.d(LOG_TAG, "zone: "+ mZoneId);
			}
			// App options are pushed to the SDK only when the id changes, so repeated inits with
			// the same id skip setAppOptions. For example, a stored id "0" and a Unity id "42"
			// update both the options and mUserId to "42".
			if (!unityUserId.equals(mUserId)) {
				mUserId = unityUserId;
				String mediation = BBBMediator.getNetworkString();
				AdColonyAppOptions appOptions = AdColony.getAppOptions();
				appOptions.setUserID(mUserId );
				// The origin store is "amazon" when getJSONNetwork returns an AmazonAds entry for
				// the mediation string, and "google" otherwise.
				if (getJSONNetwork("AmazonAds", mediation) != null) {
					appOptions.setOriginStore("amazon");
				} else {
					appOptions.setOriginStore("google");
				}
				AdColony.setAppOptions(appOptions);	
				if (BBBLogger.getLevel() >= 3) {
					Log.d(LOG_TAG, "user id changed: "+ mUserId);
				}
			}
			// A new interstitial listener is made on every init, while the static reward listener
			// is registered with the SDK only once, until onDestroy clears it.
			interstitialListener = new BBBAdColonyInterstitialListener(this);	
	        if (rewardListener == null) {
		        rewardListener = new BBBAdColonyRewardListener();
		        AdColony.setRewardListener(rewardListener);
	        }
		} else {
			mZoneId = null;
		}
	}

	public void load( String resource ) {
				
		// The latency start time is taken before any failure branch below reports.
		latencyTime = System.currentTimeMillis();        
        // Checks run in the order ad type, SDK configured, zone set, and only the first one that
        // fails is reported.
        if( type == AdType.VIDEO || type == AdType.REWARD ) {
    		if( isAdColonyConfigured ) {
				if (mZoneId != null) {
		            if (BBBLogger.getLevel() >= 3) {
		               	Log.d(LOG_TAG, "requestInterstitial for zone "+ mZoneId );   
		            }
	            	AdColonyAdOptions ad_options;
	            	// Rewarded requests use default options, while plain video requests also
	            	// enable the SDK results dialog.
	            	if (type == AdType.REWARD) {
	            		ad_options = new AdColonyAdOptions();
	            	} else {
	            		ad_options = new AdColonyAdOptions().enableResultsDialog( true );
	            	}
	    	        // The result comes back later through interstitialListener: a fill calls setAd
	    	        // and loadSucceeded, and a miss calls loadFailed.
	    	        AdColony.requestInterstitial(mZoneId, interstitialListener, ad_options );	    	        
	        	} else {
	    			if (BBBLogger.getLevel() >= 3) {
	    					Log.d(LOG_TAG, "loadFailed: zone id is not set" );
	    			}
	    			BBBNetworkEvent event = BBBNetworkEvent.NETWORK_MISSING_DATA;
		        	event.addData("reason", "zone id not set");
	        		BBBMediator.loadFailed(this, event);
	        	}
    		} else {
        		if (BBBLogger.getLevel() >= 3) {
					Log.d(LOG_TAG, "loadFailed: network not configured" );
				}
        		BBBNetworkEvent event = BBBNetworkEvent.NETWORK_NOT_READY;
	        	event.addData("reason", "network not configured");
        		BBBMediator.loadFailed(this, event);
    		}
    	}
        else {
			if (BBBLogger.getLevel() >= 3) {
				Log.d(LOG_TAG, "loadFailed: unknown ad type" );
			}
    		BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE);
        }
	}
	
	public void show( String resource ) {
		// Unlike load, show checks configuration and zone before ad type.
		latencyTime = System.currentTimeMillis();
		if (isAdColonyConfigured) {
			if (mZoneId != null) {
	        	if( type == AdType.VIDEO ||  type == AdType.REWARD ) {
							
					// Show needs an ad stored by onRequestFilled. It is not cleared after showing,
					// so a later show tries it again unless a new fill replaces it; the SDK refuses
					// an ad it has already shown, and that refusal is a failed show.
					if (adcolonyAd != null) {
						// An expired ad is reported without calling show; onExpiring only logs, so
						// expiry is detected here.
						if (adcolonyAd.isExpired()) {
							if (BBBLogger.getLevel() >= 3) {
								Log.d(LOG_TAG, "showFailed: ad expired");
							}
							BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_AD_EXPIRED);
						} else if (!adcolonyAd.show()) {
							if (BBBLogger.getLevel() >= 3) {
								Log.d(LOG_TAG, "showFailed: ad refused");
							}
							BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_FAILED);
						}
					} else {
						if (BBBLogger.getLevel() >= 3) {
							Log.d(LOG_TAG, "showFailed: null ad");
						}
						BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_FAILED);
					}
			        
				}else {
					if (BBBLogger.getLevel() >= 3) {
						Log.d(LOG_TAG, "showFailed: unknown ad type");
					}
					BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE);
				}
			} else {
				if (BBBLogger.getLevel() >= 3) {
					Log.d(LOG_TAG, "showFailed: zone id is not set");
				}
				BBBNetworkEvent event = BBBNetworkEvent.NETWORK_MISSING_DATA;
	        	event.addData("reason", "zone id not set");
				BBBMediator.showFailed(this, event);
			}
		} else {
			if (BBBLogger.getLevel() >= 3) {
				Log.d(LOG_TAG, "showFailed: network not ready");
			}
			BBBNetworkEvent event = BBBNetworkEvent.NETWORK_NOT_READY;
        	event.addData("reason", "network not configured");
			BBBMediator.showFailed(this, event);
		}
		
	}

	
	/***********************************************************************
	 * Adcolony Application Level Functions
	 **********************************************************************/			
	public static void onCreate() {
		// runOnUiThread runs the task at once when called on the UI thread and otherwise posts it,
		// so the stored id is certain to be in mUserId at the setUserID call below only in the
		// first case.
		BBBAds.getActivity().runOnUiThread(new Runnable(){
            public void run() {
            	if ( BBBLogger.getLevel() >= 2 ){  
		        	Log.d(LOG_TAG, "onCreate");
		    	}
            	String defaultUserId = "0";     
        		mUserId = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName()+".bbb.user", Context.MODE_PRIVATE).getString("bbb.id", defaultUserId);
            	
            }
        });   
		
		// Holds the distinct AdColony zone ids across every placement in the mediation JSON, in
		// first-seen order.
		List<String> zones = new ArrayList<String>();
		final String mediation = BBBMediator.getNetworkString();
		AdColonyAppOptions appOptions = new AdColonyAppOptions();
		appOptions.setUserID(mUserId );
		if (getJSONNetwork("AmazonAds", mediation) != null) { //this is an amazon build
			appOptions.setOriginStore("amazon");
		} else {
			appOptions.setOriginStore("google");
		}

		// A parse error stops the scan but keeps the zones found so far, and configuration below
		// still runs with them.
		try {		
			JSONObject mediationJson = new JSONObject(mediation);
            JSONArray mediationArray = mediationJson.getJSONArray("mediation");

            for (int o = 0; o < mediationArray.length(); o++) {
            	JSONObject placementJson = mediationArray.getJSONObject(o);
            	JSONArray networks = placementJson.getJSONArray("networks");
            	//find adcolony in an ad placement
            	for ( int i=0; i<networks.length() ; i++ ) {
            		JSONObject nw = networks.getJSONObject(i);
            		String name = nw.getString("name");
            		if ( name.equals("AdColony") ) {
            			if (nw.has("params")) {
            				JSONObject params = nw.getJSONObject("params");
            				if (params.has("zone_id")) {
            					// A zone listed in several placements is added once; for example,
            					// placements using z1, z1 and z2 give [z1, z2].
            					if (!zones.contains(params.getString("zone_id"))) {
            						if (BBBLogger.getLevel() >= 4) {
            							Log.d(LOG_TAG, "Adding placement ID: " + params);
            						}
            						zones.add(params.getString("zone_id"));
            					} else {
            						if (BBBLogger.getLevel() >= 4) {
                            			Log.d(LOG_TAG, "Placement ID already added, skipping: " + params);
                            		}
            					} 
            				} 
            			}
            		}
            	}
            }
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing mediation with Exception: "+ e.toString());
		}
		
		try {
			final String zone;
			// The zones are joined with ";" and split back below, so [z1, z2] becomes "z1;z2" and
			// then the array {z1, z2}. With no zones, zone is empty, and the single-zone branch
			// passes a one-element array holding it.
			if (zones.size() == 1) {
				zone =zones.get(0);
			} else if (zones.size() >1) {
				String merge = zones.get(0); 
	            for ( int i = 1; i <zones.size(); i++) {
	            	merge = merge + ";" + zones.get(i);
	            }
	            zone = merge;
			} else {
				zone = "";
			}
			
			// If no AdColony entry is returned, getString throws, and the catch below logs it,
			// leaving isAdColonyConfigured false.
			JSONObject adColonyJson = getJSONNetwork("AdColony", mediation);
			if (zone.contains(";")) {
				Log.d(LOG_TAG, "Configure multiple zones");
				String[] multizone = zone.split(";");
				if(  AdColony.configure( BBBAds.getActivity(), appOptions, adColonyJson.getString("appID"), multizone) ) {
					if (BBBLogger.getLevel() >= 3) {
		                Log.d(LOG_TAG, "AdColony is configured" ); 
		            }
					// A false result from configure leaves the flag false, so every later load and
					// show fails as not configured.
					isAdColonyConfigured = true;
				}
				
			} else {
				Log.d(LOG_TAG, "Configure single zone");
				String[] singlezone = new String[1];
				singlezone[0] = zone;
				if(  AdColony.configure( BBBAds.getActivity(), appOptions, adColonyJson.getString("appID"), singlezone) ) {
					if (BBBLogger.getLevel() >= 3) {
		                Log.d(LOG_TAG, "AdColony is configured" ); 
		            }
					isAdColonyConfigured = true;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error configuring AdColony with Exception: "+ e.toString());
		}	

	}
	
	/**
	 * Only the reward listener is reset; isAdColonyConfigured and mUserId keep their values.
	 */
	public static void onDestroy() {
		// drop the reward listener so it is recreated on the next init
		rewardListener = null;
    }
	
	/**
	 * Called by the listener on a fill for this instance's zone; show then reads the ad it stores.
	 */
	public void setAd(AdColonyInterstitial ad) {
		adcolonyAd = ad;
	}
	

	/**
	 * One listener for the whole process, created by the first initReal that has a zone and
	 * registered globally with the SDK.
	 */
	private static BBBAdColonyRewardListener rewardListener = null;
	
	public class BBBAdColonyRewardListener implements AdColonyRewardListener
	  {
		  /**
		   * Only logs the reward; no mediator call is made from here.
		   */
		  public void onReward( AdColonyReward reward)
	      {
			  if ( BBBLogger.getLevel() >= 3) {
				  Log.d(LOG_TAG, "onReward for zone "+ reward.getZoneID() );
	          }
	      } 
	  }
	
	public class BBBAdColonyInterstitialListener extends AdColonyInterstitialListener{
		/**
		 * The instance whose zone filters the callbacks and which receives their results.
		 */
		BBBAdColony mAdcolony;
		public BBBAdColonyInterstitialListener(BBBAdColony adcolony) {
			mAdcolony = adcolony;
		}
        
        /** Ad passing--request filled, ad ready to show */
        @Override
        public void onRequestFilled( final AdColonyInterstitial ad ) {
        	if ( BBBLogger.getLevel() >= 3) {
                Log.d(LOG_TAG, "onRequestFilled for zone "+ ad.getZoneID() );
            }
        	// Fills for any other zone are ignored, so they neither replace the stored ad nor
        	// report success.
        	if (ad.getZoneID().equals(mAdcolony.mZoneId)) {
        		mAdcolony.setAd(ad);
        		BBBMediator.loadSucceeded(mAdcolony);
        	}                        
        }
        
        /** Ad failing--request not filled */
        @Override
        public void onRequestNotFilled( AdColonyZone zone ) {
        	if ( BBBLogger.getLevel() >= 3) {
        		Log.d(LOG_TAG, "onRequestNotFilled for zone " + zone.getZoneID());
            }
			if (zone.getZoneID().equals(mAdcolony.mZoneId)) {
				BBBNetworkEvent event = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
				// A reason is added only when the SDK marks the zone invalid; otherwise the event
				// gets no reason from here.
				if (!zone.isValid()) {
					event.addData("reason", "zone id not set");
				}
				BBBMediator.loadFailed(mAdcolony, event);
			}
        }                
        
        
        @Override
        public void onOpened( final AdColonyInterstitial ad ) {            
        	if ( BBBLogger.getLevel() >= 3) {
                Log.d(LOG_TAG, "onOpened for zone " + ad.getZoneID());
            }
        	// Opening the ad is what the mediator counts as a successful show.
        	if (ad.getZoneID().equals(mAdcolony.mZoneId)) {
            	BBBMediator.showSucceeded(mAdcolony);
            }
        }
        
        
        /** Ad closing, or leaving the view */
        @Override
        public void onClosed( AdColonyInterstitial ad ) {
        	if ( BBBLogger.getLevel() >= 3) {
                Log.d(LOG_TAG, "onClosed for zone " + ad.getZoneID());
            }
        	if (ad.getZoneID().equals(mAdcolony.mZoneId)) {
            	// Reports dismissal for this zone with no extra data; the stored ad stays set.
            	BBBMediator.dismissed(mAdcolony, null);
            }
        }
        
        /** Ad about to expire */
        @Override
        public void onExpiring( AdColonyInterstitial ad ) {
        	if ( BBBLogger.getLevel() >= 3) {
                Log.d(LOG_TAG, "onExpiring for zone " + ad.getZoneID());
            }
        }
        
        /** Ad clicked */
        @Override
        public void onClicked( AdColonyInterstitial ad ) {
        	if ( BBBLogger.getLevel() >= 3) {
				 Log.d(LOG_TAG, "onClicked for zone " + ad.getZoneID());
            }
        	// Clicks on this zone are reported with an empty string as the second argument.
        	if (ad.getZoneID().equals(mAdcolony.mZoneId)) {
            	BBBMediator.adClicked(mAdcolony, "");
            }
        }
    }   
}
