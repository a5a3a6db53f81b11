/*
 * Adapts the Tapjoy SDK to the mediation layer: onCreate reads the Tapjoy settings from the
 * network config, connects, and applies the user ID; initReal then stores the user on the UI
 * thread. Each instance holds at most one TJPlacement, and load or show requests its content. SDK
 * callbacks report load, show and dismiss results to BBBMediator, choosing load or show outcomes
 * by autoShowPlacement. The SDK key, user ID, pending GCM sender and both listeners are static, so
 * every instance shares them. Currency balances go to BBBAds through the shared RewardListener.
 */
package com.dradavex.ads;

import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.json.JSONObject;

public class BBBTapjoy extends BBBNetwork implements TJPlacementListener, TJPlacementVideoListener
{
    private static final String LOG_TAG = "BBBTapjoy";
    /**
     * Set only by onCreate; stays null if the config has no "sdkKey".
     */
    private static String mSdkKey = null;
    /**
     * Shared by all instances and set only through setUser, so it only ever holds a value that
     * passes validUserID.
     */
    private static String mUserID = null;
    /**
     * Holds a sender ID read before the connection finished; ConnectListener applies it on success
     * and clears it.
     */
    private static String mSenderId = null;
    private static ConnectListener connectListener = null;
    private static RewardListener rewardListener = null;
    /**
     * The placement currently being requested or shown; null means none, so the next load or show
     * builds a new one.
     */
    private TJPlacement tapjoyPlacement = null;
    /**
     * True when the pending request came from show, so callbacks display content and report show
     * outcomes; false when it came from load and reports load outcomes.
     */
    private boolean autoShowPlacement;
    /**
     * Both video flags are reset by show and onContentDismiss and set by the video callbacks;
     * together they pick the event onContentDismiss reports.
     */
    private boolean isVideoCompleted = false;
    private boolean isVideo = false;
    public static boolean enableOnFirstInstall = true;

    @Override 
    public void initReal(final String user)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            // Only a prefix of at most eight characters of the key is logged.
            Log.d(BBBTapjoy.LOG_TAG, "initReal, sdkKey: " + (mSdkKey == null ? null : mSdkKey.substring(0, Math.min(8, mSdkKey.length()))) + "...");
        }
        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BBBTapjoy.this.setUser(user);
                // The balance is fetched here only when no valid user ID is stored after setUser.
                if (!BBBTapjoy.validUserID(BBBTapjoy.mUserID)) {
                    BBBTapjoy.updatePoints();
                }
            }
        });
    }

    @Override 
    public void load(String placement)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "load");
        }
        // Marks the start of this request; latencyTime is also reset by show.
        latencyTime = System.currentTimeMillis();
        if (!Tapjoy.isConnected())
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.e(BBBTapjoy.LOG_TAG, "ERROR: Tapjoy not ready");
            }
            BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_NOT_READY);
        }
        else
        {
            if (BBBTapjoy.validUserID(mUserID))
            {
                Tapjoy.setUserID(mUserID);
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(BBBTapjoy.LOG_TAG, "Tapjoy.setUserID: " + mUserID);
                }
            }

            // A new placement is created only when none is pending; load leaves autoShowPlacement
            // false so onRequestSuccess reports loadSucceeded.
            if (tapjoyPlacement == null)
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(BBBTapjoy.LOG_TAG, "load placement " + this.placement);
                }
                tapjoyPlacement = new TJPlacement(BBBAds.getContext(), this.placement, this);
                tapjoyPlacement.setVideoListener(this);
                autoShowPlacement = false;
                this.tapjoyPlacement.requestContent();
            }
            else
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(BBBTapjoy.LOG_TAG, "currently loading " + tapjoyPlacement.getName());
                }
                // With a placement already pending, success is reported at once only if its
                // content is ready; otherwise the outcome comes from the placement callbacks.
                if (this.tapjoyPlacement.isContentReady())
                {
                    BBBMediator.loadSucceeded(this);
                }
            }
        }
    }

    public void show(String placement)
    {
        this.latencyTime = System.currentTimeMillis();
        // Clears video state left from an earlier display before this one starts.
        this.isVideoCompleted = false;
        this.isVideo = false;
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "show");
        }
        if (!Tapjoy.isConnected())
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.e(BBBTapjoy.LOG_TAG, "ERROR: Tapjoy not ready");
            }
            BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_NOT_READY);
        }
        else
        {
            if (BBBTapjoy.validUserID(mUserID))
            {
                Tapjoy.setUserID(BBBTapjoy.mUserID);
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(BBBTapjoy.LOG_TAG, "Tapjoy.setUserID: " + BBBTapjoy.mUserID);
                }
            }
            if (this.tapjoyPlacement == null)
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(BBBTapjoy.LOG_TAG, "load event " + this.placement);
                }
                this.tapjoyPlacement =new TJPlacement(BBBAds.getContext(), this.placement, this);
                this.tapjoyPlacement.setVideoListener(this);
                // Setting this before requestContent makes onRequestSuccess or onContentReady show
                // the content as soon as it is ready.
                this.autoShowPlacement = true;
                this.tapjoyPlacement.requestContent();
            }
            else
            {
                if (BBBLogger.getLevel() >= 3)
                {
                    Log.d(BBBTapjoy.LOG_TAG, "show event " + this.placement);
                }
                // Reuses the placement kept from an earlier load. Content that is not ready yet is
                // shown by onContentReady.
                if (this.tapjoyPlacement.isContentReady())
                {
                    this.tapjoyPlacement.showContent();
                }
                else
                {
                    // Switches a placement made by load into show mode, so later callbacks show it
                    // and report show failures.
                    this.autoShowPlacement = true;
                }
            }
        }
    }

    static public void setGcmSender()
    {
        String jsonStr = BBBMediator.getNetworkString();
        // The catch below covers both a missing "GcmSenderID" key and a missing Tapjoy entry in
        // the config.
        JSONObject jsonNetwork = BBBNetwork.getJSONNetwork("Tapjoy", jsonStr);
        try
        {
            String senderId = jsonNetwork.getString("GcmSenderID");
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(BBBTapjoy.LOG_TAG, "found gcmsender " + senderId);
            }
            // Before the connection is up the ID is kept in mSenderId and applied later by
            // ConnectListener.onConnectSuccess.
            if (Tapjoy.isConnected())
            {
                Tapjoy.setGcmSender(senderId);
            }
            else
            {
                BBBTapjoy.mSenderId = senderId;
            }
        }
        catch (Exception e)
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(BBBTapjoy.LOG_TAG, "no GCM Sender ID found: " + e);
            }
        }
    }

    static public void completeAction(String action)
    {
        if (!Tapjoy.isConnected())
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.e(BBBTapjoy.LOG_TAG, "ERROR: Tapjoy not ready");
            }
        }
        else
        {
            // When Tapjoy is not connected the action is only logged and not queued.
            Tapjoy.actionComplete(action);
        }        
    }

    static public void getTapjoyPoints()
    {
        updatePoints();
    }

    static public void onCreate()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onCreate");
        }
        // Runs before connect, so a sender ID found now is stored and applied in onConnectSuccess.
        BBBTapjoy.setGcmSender();

        String jsonStr = BBBMediator.getNetworkString();
        JSONObject jsonNetwork = BBBNetwork.getJSONNetwork("Tapjoy", jsonStr);
        try
        {
            BBBTapjoy.mSdkKey = jsonNetwork.getString("sdkKey");
        }
        catch (Exception e)
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(BBBTapjoy.LOG_TAG, "onCreate failed to get sdk key: " + e);
            }
        }

        // Both listeners are created before connect; in this class connect is called only here, so
        // updatePoints finds rewardListener set once Tapjoy reports connected.
        BBBTapjoy.connectListener = new ConnectListener();
        BBBTapjoy.rewardListener = new RewardListener();
        // When the config also has an "AmazonAds" entry, connect is given a flag that turns off
        // the advertising ID check.
        if (null != BBBNetwork.getJSONNetwork("AmazonAds", jsonStr))
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(BBBTapjoy.LOG_TAG, "DISABLE_ADVERTISING_ID_CHECK");
            }
            Hashtable<String, Object> connectFlags = new Hashtable<>();
            connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
            Tapjoy.connect(BBBAds.getContext(), BBBTapjoy.mSdkKey, connectFlags, BBBTapjoy.connectListener);
        }
        else
        {
            Tapjoy.connect(BBBAds.getContext(), BBBTapjoy.mSdkKey, null, BBBTapjoy.connectListener);
        }
        // Only applies a user ID that initReal stored before this call; later IDs are applied in
        // load and show.
        if (BBBTapjoy.validUserID(BBBTapjoy.mUserID))
        {
            Tapjoy.setUserID(BBBTapjoy.mUserID);
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(BBBTapjoy.LOG_TAG, "Tapjoy.setUserID: " + BBBTapjoy.mUserID);
            }
        }
    }

    static public void onStart()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onStart");
        }
        Tapjoy.onActivityStart(BBBAds.getActivity());
    }

    static public void onStop()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onStop");
        }
        Tapjoy.onActivityStop(BBBAds.getActivity());
    }

    /* TJPlacementListener callbacks */
    public void onRequestSuccess(TJPlacement placement)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onRequestSuccess " + placement.isContentAvailable());
        }
        // With no content available, the failure is reported as a show or load failure according
        // to the mode, and the placement is dropped so the next request starts afresh.
        if (!placement.isContentAvailable())
        {
            if (autoShowPlacement == true)
            {
                BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_FAILED);
            }
            else
            {
                BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_LOAD_FAILED);
            }
            tapjoyPlacement = null;
        }
        else if (autoShowPlacement == true)
        {
            // Success is reported later by onContentShow, not here. Content that is available but
            // not ready yet is shown by onContentReady.
            if (placement.isContentReady())
            {
                placement.showContent();
            }
        }
        else
        {
            // Only a load-mode request reports loadSucceeded here; display is left to a later
            // show.
            BBBMediator.loadSucceeded(this);
        }
    }

    public void onRequestFailure(TJPlacement placement, TJError error)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onRequestFailure " + error.code + ": " + error.message);
        }
        // The SDK error code and message are attached to the event before it is reported.
        BBBNetworkEvent event = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
        event.addData("errorCode", String.valueOf(error.code));
        event.addData("errorMsg", error.message);
        if (autoShowPlacement == true)
        {
            BBBMediator.showFailed(this, event);
        }
        else
        {
            BBBMediator.loadFailed(this, event);
        }
        // Dropping the placement lets the next load or show create and request a new one.
        tapjoyPlacement = null;
    }

    public void onContentReady(TJPlacement placement)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "contentIsReady");
        }
        // Shows content that a show asked for before it was ready; content already shown is no
        // longer ready.
        if (autoShowPlacement == true && placement.isContentReady())
        {
            placement.showContent();
        }
    }

    public void onContentShow(TJPlacement placement)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onContentShow");
        }
        // The only place showSucceeded is reported; onRequestSuccess and onContentReady just call
        // showContent.
        BBBMediator.showSucceeded(this);
    }

    public void onContentDismiss(TJPlacement placement)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onContentDismiss");
        }
        // A video that started but never completed is reported as a failed show, for example a
        // video closed before its end; content without video reports a plain dismiss.
        if (isVideo) {
            if (isVideoCompleted) {
                if (BBBLogger.getLevel() >= 3) {
                    Log.d(BBBTapjoy.LOG_TAG, "video was fully watched");
                }
                BBBMediator.dismissed(this, BBBNetworkEvent.NETWORK_VIEW_COMPLETE);
            } else {
                if (BBBLogger.getLevel() >= 3) {
                    Log.d(BBBTapjoy.LOG_TAG, "video was prematurely dismissed");
                }
                BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_VIEW_INCOMPLETE);
            }
        } else {
            BBBMediator.dismissed(this, null);
        }
        isVideoCompleted = false;
        isVideo = false;
        if (!BBBTapjoy.validUserID(BBBTapjoy.mUserID))
        {
            BBBTapjoy.updatePoints();
        }
        // The shown content is used up, so the next load requests a new placement.
        tapjoyPlacement = null;
    }

    /**
     * Purchase and reward requests are only logged; nothing is granted or reported.
     */
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest tjActionRequest, String token)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onPurchaseRequest: " + token);
        }
    }

    public void onRewardRequest(TJPlacement placement, TJActionRequest tjActionRequest, String token, int quantity)  
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onRewardRequest: " + token);
        }
    }

    /**
     * Asks Tapjoy for the currency balance, which arrives in RewardListener; when not connected
     * the call does nothing but log.
     */
    static private void updatePoints()
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "updatePoints");
        }
        if (!Tapjoy.isConnected())
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.e(BBBTapjoy.LOG_TAG, "ERROR: Tapjoy not ready");
            }
        }
        else
        {
            Tapjoy.getCurrencyBalance(BBBTapjoy.rewardListener);
        }
    }

    /**
     * Rejects null, empty and "0"; for example "0" gives false and "42" gives true.
     */
    static private boolean validUserID(String userID) 
    {
        return (
                null != userID &&
                !userID.isEmpty() && 
                !userID.equals("0")
            );
    }

    private void setUser(String userId)
    {
        // An invalid ID is ignored, so the ID stored before stays in place.
        if (BBBTapjoy.validUserID(userId))
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(BBBTapjoy.LOG_TAG, "setUser " + userId);
            }
            BBBTapjoy.mUserID = userId;
        }
    } 
// TJPlacementVideoListener Callbacks

    public void onVideoStart(TJPlacement placement)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onVideoStart");
        }
        this.isVideoCompleted = false;
        // Marks the display as video so onContentDismiss checks completion instead of reporting a
        // plain dismiss.
        this.isVideo = true;
    }

    public void onVideoComplete(TJPlacement placement)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onVideoComplete for " + placement.getName());
        }
        this.isVideoCompleted = true;
    }

    /**
     * Logs only; the flags stay as they are, so a video that fails before onVideoComplete is later
     * reported as incomplete.
     */
    public void onVideoError(TJPlacement placement, String message)
    {
        if (BBBLogger.getLevel() >= 3)
        {
            Log.d(BBBTapjoy.LOG_TAG, "onVideoError for " + placement.getName() + ": " + message);
        }
    }

    /**
     * Shared by all balance requests; a successful response passes the balance to BBBAds, and a
     * failure is only logged.
     */
    private static class RewardListener implements TJGetCurrencyBalanceListener
    {

        public void onGetCurrencyBalanceResponse(String currencyName, int balance)
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(BBBTapjoy.LOG_TAG, "onGetCurrencyBalanceResponse: " + currencyName + ":" + balance);
            }
            BBBAds.sendTapjoyPoints(balance);
        }



        public void onGetCurrencyBalanceResponseFailure(String error) {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.e(BBBTapjoy.LOG_TAG, "onGetCurrencyBalanceResponseFailure: " + error);
            }
        }
    }

    private static class ConnectListener implements  TJConnectListener
    {

        public void onConnectSuccess()
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.d(BBBTapjoy.LOG_TAG, "onConnectSuccess ");
            }
            // Applies a sender ID that setGcmSender found before the connection was up, then
            // clears it so it is applied once.
            if (BBBTapjoy.mSenderId != null)
            {
                Tapjoy.setGcmSender(BBBTapjoy.mSenderId);
                BBBTapjoy.mSenderId = null;
            }
        }

        public void onConnectFailure()
        {
            if (BBBLogger.getLevel() >= 3)
            {
                Log.e(BBBTapjoy.LOG_TAG, "onConnectFailure ");
            }
        }
    }
}
