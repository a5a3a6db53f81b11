package com.dradavex.ads;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import org.json.JSONObject;

/**
 * Adapter between the IronSource SDK and BBBMediator for rewarded video (VIDEO), interstitial
 * (INTERSTITIAL) and offerwall (LIST). The SDK keeps one listener per ad format, so load() and
 * show() register this instance again before acting. That way the callbacks reach whichever
 * instance made the latest request.
 */
public class BBBSupersonic extends BBBNetwork implements RewardedVideoListener, OfferwallListener, InterstitialListener
{
    private static final String LOG_TAG = "BBBSupersonic";
    private static String appKey = "";
    private static String mUserId = "";
    private String placementId = null;

    /**
     * Static and shared by every instance, so IronSource.init runs once per onCreate() and not
     * once per ad unit. onCreate() clears it again.
     */
    private static boolean isSupersonicConfigured = false;
    /**
     * Per instance. It is set by onRewardedVideoAdEnded or onRewardedVideoAdRewarded and read in
     * onRewardedVideoAdClosed. It is cleared at each load and after each close, so a finished
     * earlier video never counts for the next show.
     */
    private boolean isVideoCompleted              = false;

    @Override
    public void initReal(String user)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "init");
        }

        // The user argument must not be null here. mUserId is static, so the SDK is told about the
        // user only when the id differs from the one last sent by any instance.
        if (!user.equals(mUserId))
        {
            mUserId = user;
            IronSource.setUserId(mUserId);

            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(LOG_TAG, "user id changed: " + mUserId);
            }
        }

        if (!isSupersonicConfigured)
        {
            // Initialize Ironsource
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(LOG_TAG, "configuring Supersonic");
            }

            // appKey is the value read in onCreate(). If onCreate() has not run or failed, the key
            // it holds is unchanged.
            IronSource.init(BBBAds.getActivity(), appKey);
            isSupersonicConfigured = true;

            // Set Listeners
            IronSource.setInterstitialListener(this);
            // These listeners belong to whichever instance configured the SDK first. load() and
            // show() move them to the instance in use.
            IronSource.setRewardedVideoListener(this);
            IronSource.setOfferwallListener(this);
        }

        // Get the ID for this ad unit.
        // Will be null if no configuration exists.
        if (params.containsKey("placement_id"))
        {
            // If the key is absent, placementId keeps its earlier value, which is null for a fresh
            // instance.
            placementId = params.get("placement_id");

            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(LOG_TAG, "Set placementId : " + placementId);
            }
        }
    }

    @Override
    public void load(String param)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "load");
        }

        isVideoCompleted = false;
        // Starts the latency clock for the load request; show() restarts it.
        latencyTime = System.currentTimeMillis();

        // A missing placementId is only logged. The checks below still run and receive null or "".
        if (placementId == null || placementId.equals(""))
        {
            Log.e(LOG_TAG, "placement: " + this.placement + " contained no placementId");
        }

        if (type == AdType.VIDEO)
        {
            // Set Listener
            IronSource.setRewardedVideoListener(this);

            // Check availability
            if (IronSource.isRewardedVideoAvailable())
            {
                // Check capped
                if (IronSource.isRewardedVideoPlacementCapped(placementId))
                {
                    if (BBBLogger.getLevel() >= 3)
                    {
                        Log.d(LOG_TAG, "loadFailed, video placement: " + placementId + " has reached its ad limit");
                    }

                    BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_CAP_REACHED);
                }
                else
                {
                    if (BBBLogger.getLevel() >= 3)
                    {
                        Log.d(LOG_TAG, "loadSucceeded for video: " + placementId);
                    }

                    BBBMediator.loadSucceeded(this);
                }
            } // Not ready
            else
            {
                // CAPPED
                if (IronSource.isRewardedVideoPlacementCapped(placementId))
                {
                    if (BBBLogger.getLevel() >= 3)
                    {
                        Log.d(LOG_TAG, "loadFailed, video placement: " + placementId + " has reached its ad limit");
                    }

                    BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_CAP_REACHED);
                }
                else
                {
                    if (BBBLogger.getLevel() >= 3)
                    {
                        Log.d(LOG_TAG, "loadFailed for video");
                    }

                    BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_LOAD_FAILED);
                }
            }
        }
        else if (type == AdType.INTERSTITIAL)
        {
            // Set listener
            IronSource.setInterstitialListener(this);

            // Check if ready
            if (IronSource.isInterstitialReady())
            {
                // CAPPED
                if (IronSource.isInterstitialPlacementCapped(placementId))
                {
                    if (BBBLogger.getLevel() >= 3)
                    {
                        Log.d(LOG_TAG, "loadFailed, interstitial placement: " + placementId + " has reached its ad limit");
                    }

                    BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_CAP_REACHED);
                }
                else
                {
                    if (BBBLogger.getLevel() >= 3)
                    {
                        Log.d(LOG_TAG, "interstitial already loaded");
                    }

                    BBBMediator.loadSucceeded(this);
                }
            }
            // Capped?
            else
            {
                // CAPPED
                if (IronSource.isInterstitialPlacementCapped(placementId))
                {
                    if (BBBLogger.getLevel() >= 3)
                    {
                        Log.d(LOG_TAG, "loadFailed, interstitial placement: " + placementId + " has reached its ad limit");
                    }

                    BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_CAP_REACHED);
                } // Not ready and not capped: request a load, result arrives via the listener
                else
                {
                    if (BBBLogger.getLevel() >= 3)
                    {
                        Log.d(LOG_TAG, "loading interstitial: " + placementId);
                    }

                    // This is the only asynchronous load path. The result arrives later through
                    // onInterstitialAdReady or onInterstitialAdLoadFailed.
                    IronSource.loadInterstitial();
                }
            }
        }
        else if (type == AdType.LIST)
        {
            // Set listener
            IronSource.setOfferwallListener(this);

            // Check if ready
            if (IronSource.isOfferwallAvailable())
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(LOG_TAG, "loadSucceeded for offerwall: " + placementId);
                }

                BBBMediator.loadSucceeded(this);
            }
            else
            {
                // The offerwall has no load request either. Its current availability decides the
                // result immediately.
                BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_LOAD_FAILED);
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(LOG_TAG, "loadFailed for offerwall");
                }
            }
        }
        else
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(LOG_TAG, "loadFailed: unsupported ad type");
            }

            BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE);
        }
    }

    @Override
    public void show(String param)
    {
        // Restarts the latency clock for the show request.
        latencyTime = System.currentTimeMillis();

        if (type == AdType.VIDEO)
        {
            // Set Listener
            IronSource.setRewardedVideoListener(this);

            if (IronSource.isRewardedVideoAvailable())
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(LOG_TAG, "show video: " + placementId);
                }

                // The outcome is reported later through onRewardedVideoAdOpened,
                // onRewardedVideoAdShowFailed and onRewardedVideoAdClosed.
                IronSource.showRewardedVideo(placementId);
            }
            else
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(LOG_TAG, "show failed: no video loaded");
                }

                BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_FAILED);
            }
        }
        else if (type == AdType.INTERSTITIAL)
        {
            // Set Listener
            IronSource.setInterstitialListener(this);

            if (IronSource.isInterstitialReady())
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(LOG_TAG, "show interstitial: " + placementId);
                }

                // Success comes from onInterstitialAdShowSucceeded. onInterstitialAdOpened only
                // logs.
                IronSource.showInterstitial(placementId);
            }
            else
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(LOG_TAG, "show failed: no interstitial loaded");
                }

                BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_FAILED);
            }
        }
        else if (type == AdType.LIST)
        {
            // Set listener
            IronSource.setOfferwallListener(this);

            // Check if ready
            if (IronSource.isOfferwallAvailable())
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(LOG_TAG, "show offerwall: " + placementId);
                }

                IronSource.showOfferwall();
                // Supersonic sends explicit success/failure to offerwall

            }
            else
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(LOG_TAG, "show failed: no offerwall loaded");
                }

                BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_FAILED);
            }
        }
        else
        {
            BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE);
        }
    }

    /**
     * Reads the app key from this network's config. It also clears the configured flag so the next
     * initReal() calls IronSource.init again with the current activity.
     */
    public static void onCreate()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onCreate");
        }

        String network = BBBMediator.getNetworkString();

        // Extract the params for this network
        JSONObject networkParams = getJSONNetwork("Supersonic", network);
        try
        {
            // Any exception, such as a missing "appKey" entry, is caught and logged. appKey then
            // keeps its previous value.
            appKey = networkParams.getString("appKey");
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "onCreate failed to get app key");
        }

        isSupersonicConfigured = false;
    }

    public static void onResume()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onResume");
        }

        // The SDK is told about activity resume and pause through these two hooks, using the
        // activity from BBBAds.
        IronSource.onResume(BBBAds.getActivity());
    }

    public static void onPause()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onPause");
        }

        IronSource.onPause(BBBAds.getActivity());
    }

    // RewardedVideoListener ////////////////////////////////////////////////////////

    /**
     * Invoked when the RewardedVideo ad view has opened.
     * Your Activity will lose focus. Please avoid performing heavy
     * tasks till the video ad will be closed.
     */
    @Override
    public void onRewardedVideoAdOpened()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onRewardedVideoAdOpened");
        }

        // For rewarded video, opening counts as a successful show.
        BBBMediator.showSucceeded(this);
    }

    /**
     * Invoked when the RewardedVideo ad view is about to be closed.
     * Your activity will now regain its focus.
     */
    @Override
    public void onRewardedVideoAdClosed()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onRewardedVideoAdClosed");
        }

        // Closing without an end or reward callback is reported as showFailed with
        // NETWORK_VIEW_INCOMPLETE, not as dismissed. That single show has then reported both
        // showSucceeded (at open) and showFailed.
        if (isVideoCompleted)
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(LOG_TAG, "video was fully watched");
            }

            BBBMediator.dismissed(this, BBBNetworkEvent.NETWORK_VIEW_COMPLETE);
        }
        else
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(LOG_TAG, "video was prematurely dismissed");
            }

            BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_VIEW_INCOMPLETE);
        }

        // Cleared so the next show starts out incomplete.
        isVideoCompleted = false;
    }

    /**
     * Invoked when video ad starts playing.
     */
    @Override
    public void onRewardedVideoAdStarted()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onRewardedVideoAdStarted");
        }
    }

    /**
     * Invoked when video ad finishes playing.
     */
    @Override
    public void onRewardedVideoAdEnded()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onRewardedVideoAdEnded");
        }

        // Either this callback or onRewardedVideoAdRewarded marks completion. It only counts if it
        // arrives before onRewardedVideoAdClosed.
        isVideoCompleted = true;
    }

    /**
     * Invoked when the user completed the video and should be rewarded.
     * If using server-to-server callbacks you may ignore this events and wait for
     * the callback from the ironSource server.
     *
     * @param placement: the Placement the user completed a video from.
     */
    @Override
    public void onRewardedVideoAdRewarded(Placement placement)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onRewardedVideoAdRewarded - " + placement.toString());
        }

        // Same flag as onRewardedVideoAdEnded. A reward alone is enough for the close to be
        // reported as NETWORK_VIEW_COMPLETE.
        isVideoCompleted = true;
    }

    /**
     * Invoked when RewardedVideo call to show a rewarded video has failed
     * IronSourceError contains the reason for the failure.
     */
    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onRewardedVideoAdShowFailed - " + error.toString());
        }

        BBBNetworkEvent errorCallbackEvent = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
        // The SDK error code and message are attached to the event passed to the mediator.
        errorCallbackEvent.addData("errorCode", String.valueOf(error.getErrorCode()));
        errorCallbackEvent.addData("errorMsg", error.getErrorMessage());
        BBBMediator.showFailed(this, errorCallbackEvent);
    }

    /**
     * Invoked when the video ad changes its availability.
     *
     * @param available if server found any available video ad to play.
     */
    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available)
    {
        // Only logged. load() reads availability directly instead of tracking it here.
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onRewardedVideoAvailabilityChanged: " + available);
        }
    }

    // InterstitialListener ////////////////////////////////////////////////////////

    /**
     * Invoked when Interstitial Ad is ready to be shown after load function was called.
     */
    @Override
    public void onInterstitialAdReady()
    {
        Log.d(LOG_TAG, "onInterstitialAdReady");

        // Completes the asynchronous path started by IronSource.loadInterstitial() in load().
        BBBMediator.loadSucceeded(this);
    }

    /**
     * invoked when there is no Interstitial Ad available after calling load function.
     */
    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onInterstitialAdLoadFailed - " + error.toString());
        }

        BBBNetworkEvent errorCallbackEvent = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
        errorCallbackEvent.addData("errorCode", String.valueOf(error.getErrorCode()));
        errorCallbackEvent.addData("errorMsg", error.getErrorMessage());
        BBBMediator.loadFailed(this, errorCallbackEvent);
    }

    /**
     * Invoked when the Interstitial Ad Unit has opened, and user left the application screen.
     * This is the impression indication.
     */
    @Override
    public void onInterstitialAdOpened()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onInterstitialAdOpened");
        }
    }

    /**
     * Invoked when Interstitial ad unit is closed an the user goes back to the application screen.
     */
    @Override
    public void onInterstitialAdClosed()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onInterstitialAdClosed");
        }

        // Unlike rewarded video, an interstitial close is always reported as dismissed, with no
        // event.
        BBBMediator.dismissed(this, null);
    }

    /**
     * Invoked when the Interstitial Ad Unit has showed.
     */
    @Override
    public void onInterstitialAdShowSucceeded()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onInterstitialAdShowSucceeded");
        }

        // For interstitials this callback, not onInterstitialAdOpened, is what reports show
        // success.
        BBBMediator.showSucceeded(this);
    }

    /**
     * invoked when the Interstitial Ad Unit has failed to show.
     *
     * @param error IronSourceError.
     */
    @Override
    public void onInterstitialAdShowFailed(IronSourceError error)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onInterstitialAdShowFailed");
        }

        BBBNetworkEvent errorCallbackEvent = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
        errorCallbackEvent.addData("errorCode", String.valueOf(error.getErrorCode()));
        errorCallbackEvent.addData("errorMsg", error.getErrorMessage());
        BBBMediator.showFailed(this, errorCallbackEvent);
    }

    /**
     * Invoked when the end user clicked on the interstitial ad.
     */
    @Override
    public void onInterstitialAdClicked()
    {
        if(BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onInterstitialAdClicked");
        }

        // Only interstitial clicks are passed on. The click reference given is an empty string.
        BBBMediator.adClicked(this, "");
    }

    // OfferwallListener ////////////////////////////////////////////////////////

    /**
     * Invoked when there is a change in the Offerwall availability states.
     *
     * @param available - value will change to true when Offerwall are available.
     *                  You can then show the Offerwall by calling showOfferwall().
     *                  Value will change to false when no Offerwall available.
     */
    @Override
    public void onOfferwallAvailable(boolean available)
    {
        // Only logged. load() and show() read availability directly.
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onOfferwallAvailable: " + available);
        }
    }

    /**
     * Invoked when the Offerwall successfully loads for the user.
     */
    @Override
    public void onOfferwallOpened()
    {
        if(BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onOfferwallOpened");
        }

        // For the offerwall, opening counts as a successful show.
        BBBMediator.showSucceeded(this);
    }

    /**
     * invoked when the method showOfferwall() call failed.
     */
    @Override
    public void onOfferwallShowFailed(IronSourceError error)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onOfferwallShowFailed");
        }

        BBBNetworkEvent errorCallbackEvent = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
        errorCallbackEvent.addData("errorCode", String.valueOf(error.getErrorCode()));
        errorCallbackEvent.addData("errorMsg", error.getErrorMessage());
        BBBMediator.showFailed(this, errorCallbackEvent);
    }

    /**
     * Invoked when the user is about to return to the application after closing the Offerwall.
     */
    @Override
    public void onOfferwallClosed()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onOfferwallClosed");
        }

        // Offerwall close is always reported as dismissed, with no event.
        BBBMediator.dismissed(this, null);
    }

    /**
     * Invoked each time the user completes an Offerwall task.
     *
     * @param credits         - credits you can reward your user.
     * @param totalCredits    - total credits reward by an Offerwall session.
     * @param totalCreditsFlag - flag passed by the Offerwall with the credit update.
     * @return boolean - true if you received the callback and rewarded the user, otherwise false.
     */
    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onOfferwallAdCredited");
        }

        // Credits are only logged here. Returning false tells the SDK that this callback did not
        // reward the user.
        return false;
    }

    /**
     * Invoked when the method getOfferwallCredits() failed to retrieve
     * the user credits state from the ironSource server.
     */
    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError error)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(LOG_TAG, "onGetOfferwallCreditsFailed - " + error.toString());
        }
    }
}
