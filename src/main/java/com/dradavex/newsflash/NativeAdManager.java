/*
 * Holds native ads per placement, adding an ad to its placement only after each non-empty image
 * URL has data. createNativeAd builds an ad, reuses images stored in the internal NewsFlash
 * directory, and passes the rest to enqueue, which starts one DownloadManager request per missing
 * image and maps its id to the ad in downloadMap. onDownloadComplete reads each finished file and
 * calls loadImageSucceed or loadImageFailed; success saves the bytes internally and, once both
 * images are present, files the ad and notifies NewsFlash. setContext must run first, as it
 * creates the DownloadManager handle and the id map. SendPostRequest posts a parameter map as a
 * form body.
 */
package com.dradavex.newsflash;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;

public class NativeAdManager {

    private static final String LOG_TAG = "NativeAdManager";
    /**
     * Shared by all callers of getInstance; created on its first call and never replaced
     * afterwards.
     */
    private static NativeAdManager instance = null;
    /**
     * Placement name to placement; a placement is stored here only after an ad with all its images
     * has been added to it.
     */
    private HashMap<String, NativeAdPlacement> placementDictionary;
    /**
     * Null until setContext; while it is null, enqueue and onDownloadComplete report a failure
     * instead of downloading.
     */
    private DownloadManager dm;
    /**
     * DownloadManager id to the ad it fetches; an ad with two missing images sits here under two
     * ids, both pointing at the same object.
     */
    private HashMap<Long, NativeAd> downloadMap;


    private NativeAdManager() {
        placementDictionary = new HashMap<String, NativeAdPlacement>();
    }

    public static NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    /**
     * Call before any image is enqueued. Each call makes a new empty downloadMap, so ids of
     * downloads still running are forgotten and their completions only log a missing ad.
     */
    public void setContext(Context context) {
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadMap = new HashMap<Long, NativeAd>();
    }

    /**
     * Forgets the placement and its ads only; image files saved by writeImageToStorage stay on
     * disk and are reused by later createNativeAd calls.
     */
    public void clearNativeAdCache(String placementName) {
        placementDictionary.remove(placementName);
    }

    public void clearAllNativeAds() {
        placementDictionary.clear();
    }

    /**
     * Handles one finished download; a missing id extra reads as 0. Every path ends with the id
     * removed from downloadMap, and also from the DownloadManager when one exists.
     */
    public void onDownloadComplete(Context context, Intent intent) {
        Log.d(LOG_TAG, "onDownloadComplete");
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        if (dm != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor c = dm.query(query);
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Only STATUS_SUCCESSFUL reads the file; every other status goes to the default
                // branch as a failure carrying the numeric status.
                switch (c.getInt(columnIndex)) {
                    case DownloadManager.STATUS_SUCCESSFUL:

                        byte[] buf = null;
                        AssetFileDescriptor fd = null;
                        FileInputStream instream = null;

                        try {
                            // COLUMN_LOCAL_URI gives where the DownloadManager placed the file,
                            // the destination chosen in enqueue.
                            Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));

                            ContentResolver resolver = context.getContentResolver();
                            fd = resolver.openAssetFileDescriptor(uri, "r");
                            instream = fd.createInputStream();

                            long len = fd.getLength();
                            // With an unknown length buf stays null, and loadImageSucceed then
                            // receives null, so that image never counts as complete.
                            if (len != AssetFileDescriptor.UNKNOWN_LENGTH) {
                                // has size
                                buf = new byte[(int)len];

                                long read_len = instream.read(buf, (int)fd.getStartOffset(), (int)len);

                                MessageDigest md = MessageDigest.getInstance("MD5");
                                byte[] digest = md.digest(buf);
                                String checksum_buf = toHexString(digest);
                            }

                        } catch (Exception e) {
                            Log.d(LOG_TAG, "Error: " + e.getMessage());
                            loadImageFailed(id, e.getMessage());
                            // Leaves the switch so loadImageSucceed is not called after a failed
                            // read; the finally block still closes the streams first.
                            break;
                        } finally {
                            // Close errors are only logged and do not turn a successful read into
                            // a failure.
                            try {
                                if (instream != null) instream.close();
                                if (fd != null) fd.close();
                            } catch (Exception e) {
                                Log.d(LOG_TAG, "Error: " + e.getMessage());
                            }
                        }

                        // Reached only when the read threw nothing; buf holds the file bytes when
                        // the length was known.
                        loadImageSucceed(id, buf);
                        break;
                    default:
                        // Covers every non-successful status, so each completed id produces
                        // exactly one success or failure call.
                        loadImageFailed(id, "download manager status " + c.getInt(columnIndex));
                        break;
                }
                c.close();
            }
            else {
                // cursor is null or empty
                if (c != null) c.close();
                loadImageFailed(id, "cursor is null");
            }

            // always remove download
            dm.remove(id);

        }
        else {
            // Without a DownloadManager the failure is still reported for whichever ad is mapped
            // to the id, if any.
            loadImageFailed(id, "download manager is null");
        }

        // remove from download map
        downloadMap.remove(id);
    }

    /**
     * Needs dict to hold "id" as an Integer, because the cast unboxes it. Images already saved in
     * the internal NewsFlash directory under the file name of their URL's last path segment are
     * reused; for a URL ending /img/b.png the cached file is NewsFlash/b.png.
     */
    @SuppressWarnings("unused")
    public void createNativeAd(String placementName, String title, String mainText, String mainImgUrl, String iconImgUrl, String actionText, HashMap<String, Object> dict, String videoUrl, String extraData, String mainImgChecksum, String iconImgChecksum) {

        Log.d(LOG_TAG, "createNativeAd");

        NativeAdPlacement placement;

        // Without an id the ad is dropped and reported as a JSON failure, since ads are later
        // found by this id through getAdById.
        if (dict.containsKey("id")) {

            int id = (Integer) dict.get("id");
            NativeAd nativeAd = new NativeAd(id);
            nativeAd.setTitleText(title);
            nativeAd.setMainText(mainText);
            nativeAd.setActionText(actionText);
            nativeAd.setPlacementName(placementName);
            nativeAd.setMainImgUrl(mainImgUrl);
            nativeAd.setIconImgUrl(iconImgUrl);
            nativeAd.setAdvertiserData(dict);
            nativeAd.setVideoUrl(videoUrl);
            nativeAd.setExtraData(extraData);

            // The cache lookup below and writeImageToStorage both use this internal directory; if
            // it cannot be made, the ad fails before any download starts.
            File dirFile = createDirectoryStructure();
            if (dirFile != null) {

                String mainImgPath = "";
                String iconImgPath = "";
                final String baseURL = "file:/";

                // Only the local variable mainImgUrl is rewritten; the ad keeps the remote URL,
                // which enqueue and loadImageSucceed read back.
                if (mainImgUrl.contentEquals("") == false) {

                    // check the main img url
                    File mainImgFile = new File(dirFile, new File(Uri.parse(mainImgUrl).getLastPathSegment()).getName());
                    // A cache hit sets the image bytes on the ad, so enqueue skips this image even
                    // when the icon still needs downloading.
                    if (mainImgFile.exists()) {

                        // A failed read gives an empty array, which is non-null and so still
                        // counts as present here and in loadImageSucceed.
                        byte[] data = readImageFromStorage(mainImgFile);

                        nativeAd.setMainImgData(data);

                        mainImgPath = mainImgFile.getPath();
                        nativeAd.setMainFilePath(mainImgPath);

                        // prepend the base url to the path
                        mainImgUrl = baseURL + mainImgPath;

                    }

                }

                // check the icon url
                if (iconImgUrl.contentEquals("") == false) {
                    // Same cache rule as for the main image, keyed on the icon URL's last path
                    // segment.
                    File iconImgFile = new File(dirFile, new File(Uri.parse(iconImgUrl).getLastPathSegment()).getName());
                    if (iconImgFile.exists()) {

                        byte[] data = readImageFromStorage(iconImgFile);

                        nativeAd.setIconImgData(data);

                        iconImgPath = iconImgFile.getPath();
                        nativeAd.setIconFilePath(iconImgPath);

                        // prepend the base url to the path
                        iconImgUrl = baseURL + iconImgPath;

                    }

                }


                // An empty URL has no image to fetch, so it counts as cached here; enqueue skips it
                // too.
                if ((mainImgUrl.contentEquals("") || isLocalUrl(mainImgUrl) == true) && (iconImgUrl.contentEquals("") || isLocalUrl(iconImgUrl) == true)) {

                    // An empty path here means that image's URL was empty; cached images already
                    // got their full path above.
                    nativeAd.setMainFilePath(mainImgPath);
                    nativeAd.setIconFilePath(iconImgPath);

                    // download was cached
                    if (getInstance().placementDictionary.containsKey(nativeAd.getPlacementName())) {
                        placement = getInstance().placementDictionary.get(nativeAd.getPlacementName());
                    }
                    else {
                        placement = new NativeAdPlacement(nativeAd.getPlacementName());
                    }

                    // addNativeAd refuses an ad the list already contains, so a duplicate reports
                    // imageDataFailed and leaves the dictionary unchanged.
                    if (placement.addNativeAd(nativeAd)) {
                        getInstance().placementDictionary.put(nativeAd.getPlacementName(), placement);

                        // notify images loaded
                        NewsFlash.imageDataDownloaded(nativeAd.getPlacementName());
                    }
                    else {
                        // not added correctly
                        NewsFlash.imageDataFailed(nativeAd.getPlacementName(), "Unable to add nativeAd to placement " + nativeAd.getPlacementName());
                    }

                }
                else {
                    // download image
                    getInstance().enqueue(nativeAd);
                }
            }
            else {
                // not able to create the storage directory
                NewsFlash.imageDataFailed(placementName, "Could not create directory structure to store images for placement " + placementName);
            }
        }
        else {
            NewsFlash.jsonDataFailed(placementName, "No id found in ad");
        }
    }

    /**
     * Issues one hidden request per non-empty URL whose image is not cached yet, and maps each
     * returned id to the same ad. The file path set here is relative to the external Downloads
     * dir; it is replaced by the internal path once the image succeeds.
     */
    private void enqueue(NativeAd nativeAd) {

        if (dm != null) {

            String mainImgUrl = nativeAd.getMainImgUrl();
            String iconImgUrl = nativeAd.getIconImgUrl();

            // Downloads go to the app's external files dir, so mounted external storage is
            // required; otherwise the whole ad fails at once with no request made.
            if (NativeAdManager.isExternalStorageAvailable() == true) {

                // getMainImgData is non-null here only when createNativeAd found the image cached.
                if (mainImgUrl.contentEquals("") == false && nativeAd.getMainImgData() == null) {

                    // For a URL ending /img/b.png the temporary path is newsflash/tmp/b.png under
                    // the external Downloads dir.
                    nativeAd.setMainFilePath("newsflash/tmp/" + new File(Uri.parse(mainImgUrl).getLastPathSegment()).getName());

                    final DownloadManager.Request mainImgReq = new DownloadManager.Request(Uri.parse(mainImgUrl));
                    mainImgReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    mainImgReq.setVisibleInDownloadsUi(false);
                    // Hidden from notifications and the Downloads UI; the relative path is
                    // resolved inside the app's external Downloads dir.
                    mainImgReq.setDestinationInExternalFilesDir(NewsFlash.getActivity().getApplicationContext(),
                                                                Environment.DIRECTORY_DOWNLOADS,
                                                                nativeAd.getMainFilePath());

                    // Rebuilds the same destination so its parent folders exist before the request
                    // is enqueued.
                    File destFile = new File(NewsFlash.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) +
                                             File.separator + nativeAd.getMainFilePath());
                    if (!destFile.exists()) {
                        destFile.getParentFile().mkdirs();
                    }

                    // enqueue
                    long mainId = dm.enqueue(mainImgReq);
                    // Stored on the ad so loadImageSucceed can tell whether a completed id belongs
                    // to the main or the icon image.
                    nativeAd.setMainImgId(mainId);
                    downloadMap.put(mainId, nativeAd);

                }

                // Checked independently of the main image, so an ad may have zero, one or two
                // pending downloads.
                if (iconImgUrl.contentEquals("") == false && nativeAd.getIconImgData() == null) {

                    nativeAd.setIconFilePath("newsflash/tmp/" + new File(Uri.parse(iconImgUrl).getLastPathSegment()).getName());

                    final DownloadManager.Request iconImgReq = new DownloadManager.Request(Uri.parse(iconImgUrl));
                    iconImgReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    iconImgReq.setVisibleInDownloadsUi(false);
                    iconImgReq.setDestinationInExternalFilesDir(NewsFlash.getActivity().getApplicationContext(),
                                                                Environment.DIRECTORY_DOWNLOADS,
                                                                nativeAd.getIconFilePath());

                    File destFile = new File(NewsFlash.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) +
                                             File.separator + nativeAd.getIconFilePath());
                    if (!destFile.exists()) {
                        destFile.getParentFile().mkdirs();
                    }

                    // enqueue
                    long iconId = dm.enqueue(iconImgReq);
                    nativeAd.setIconImgId(iconId);
                    downloadMap.put(iconId, nativeAd);

                }

            }
            else {
                // can't read/write ext storage
                Log.e(LOG_TAG, "unable to read/write to phone");
                // No request was made, so this call is the only report the placement gets for this
                // ad.
                NewsFlash.imageDataFailed(nativeAd.getPlacementName(), "unable to read/write to phone");
            }
        }
        else {
            Log.e(LOG_TAG, "download manager is null");
            NewsFlash.imageDataFailed(nativeAd.getPlacementName(), "download manager is null");
        }
    }

    // assumes the string is not null
    private static boolean isLocalUrl (String url) {
        if (url.contentEquals("") == true) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme.contains("file")) {
            return true;
        }
        return false;
    }

    /**
     * Only the mounted state counts; read-only media or any other state returns false.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == true) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for unknown names, including placements dropped by clearNativeAdCache or
     * clearAllNativeAds.
     */
    public NativeAdPlacement getNativeAdPlacement(String placementName) {
        Log.d(LOG_TAG, "getNativeAdPlacement: " + placementName);

        if (placementDictionary.containsKey(placementName) == false) {
            Log.e(LOG_TAG, "NativeAdPlacement: " + placementName + " does not exist.");
            return null;
        }
        else {
            return placementDictionary.get(placementName);
        }
    }

    /**
     * Despite the log text, this only looks the ad up; returns null when either the placement or
     * the id is missing.
     */
    @SuppressWarnings("unused")
    public NativeAd getNativeAd(int id, String placementName) {

        Log.d(LOG_TAG, "nativeAdImpression: " + placementName + " id: " + id);

        NativeAdPlacement placement = getNativeAdPlacement(placementName);
        if (placement == null) {
            Log.e(LOG_TAG, "No native ad found for placement: " + placementName);
            return null;
        }

        NativeAd ad = placement.getAdById(id);
        if (ad == null) {
            Log.e(LOG_TAG, "No native ad found for id: " + id);
            return null;
        }
        else {
            return ad;
        }
    }

    /**
     * Stores the bytes on whichever image the id belongs to, saves them internally, then adds the
     * ad once both images are present. An id not in downloadMap is only logged.
     */
    public void loadImageSucceed(long id, byte[] data) {
        Log.d(LOG_TAG, "loadImageSucceed");

        NativeAdPlacement placement;

        NativeAd nativeAd = downloadMap.get(id);

        if (nativeAd == null) {
            Log.e(LOG_TAG, "nativeAd is null for id:" + id);
        }
        else {
            // set the image data
            if (nativeAd.getMainImgId() == id) {
                // Set before the completeness check below, which tests this data rather than the
                // file path.
                nativeAd.setMainImgData(data);

                // write to disc
                String filePath = writeImageToStorage(data, Uri.parse(nativeAd.getMainImgUrl()).getLastPathSegment(), nativeAd.getPlacementName());
                // Replaces the temporary Downloads path with the internal file path, or with an
                // empty string if writing failed.
                nativeAd.setMainFilePath(filePath);
            }

            if (nativeAd.getIconImgId() == id) {
                nativeAd.setIconImgData(data);

                // write to disc
                String filePath = writeImageToStorage(data, Uri.parse(nativeAd.getIconImgUrl()).getLastPathSegment(), nativeAd.getPlacementName());
                nativeAd.setIconFilePath(filePath);
            }


            // check if image downloads are complete
            boolean isMainImageComplete = false;
            boolean isIconImageComplete = false;

            // An image is complete when its URL is empty or its data is set, by this download or
            // by the cache in createNativeAd. Example: main cached, icon downloaded, so the icon's
            // completion finds both set and adds the ad.
            if (nativeAd.getMainImgUrl().contentEquals("") || nativeAd.getMainImgData() != null) {
                isMainImageComplete = true;
            }

            if (nativeAd.getIconImgUrl().contentEquals("") || nativeAd.getIconImgData() != null) {
                isIconImageComplete = true;
            }

            // After the first of two downloads one flag is still false, so nothing happens until
            // the second id arrives.
            if (isMainImageComplete == true && isIconImageComplete == true) {

                // all images have completed downloading
                if (getInstance().placementDictionary.containsKey(nativeAd.getPlacementName())) {
                    placement = getInstance().placementDictionary.get(nativeAd.getPlacementName());
                }
                else {
                    placement = new NativeAdPlacement(nativeAd.getPlacementName());
                }

                // Same duplicate rule as in createNativeAd: a refused add reports imageDataFailed.
                if (placement.addNativeAd(nativeAd)) {

                    getInstance().placementDictionary.put(nativeAd.getPlacementName(), placement);

                    // notify images loaded
                    NewsFlash.imageDataDownloaded(nativeAd.getPlacementName());
                }
                else {
                    // not added correctly
                    NewsFlash.imageDataFailed(nativeAd.getPlacementName(), "Unable to add nativeAd to placement " + nativeAd.getPlacementName());
                }
            }
        }

    }


    /**
     * Only reports the failure to NewsFlash; the ad is not added, and since that image's data
     * stays null, a later success for its other image will not add it either.
     */
    public void loadImageFailed(long id, String errorMsg) {
        Log.d(LOG_TAG, "loadImageFailed");

        // downloadMap is null only before setContext has run.
        if (downloadMap == null) {
            Log.e(LOG_TAG, "downloadMap is null for id: " + id);
            return;
        }

        NativeAd nativeAd = downloadMap.get(id);

        if (nativeAd == null) {
            Log.e(LOG_TAG, "nativeAd is null for id: " + id);
        }
        else {

            NewsFlash.imageDataFailed(nativeAd.getPlacementName(), errorMsg);

        }

    }

    /**
     * Posts a form body built from the first map passed to execute, and hands the response text to
     * an optional listener on the background thread.
     */
    public static class SendPostRequest extends AsyncTask<HashMap<String, Object>, Void, Void> {

        private String urlString;
        private RequestListener listener;

        public SendPostRequest(String urlString, RequestListener listener) {
            this.urlString = urlString;
            this.listener = listener;
        }

        /**
         * Without a listener the response is only logged.
         */
        public SendPostRequest(String urlString) {
            this.urlString = urlString;
        }

        @Override
        public Void doInBackground(HashMap<String, Object>... urlParams) {
            try {
                URL url = new URL(this.urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                StringBuilder sb = new StringBuilder();
                // Only the first map is sent; any further arguments are ignored.
                HashMap<String, Object> dict = urlParams[0];
                Set<String> keys = dict.keySet();
                for (String key : keys) {
                    // Pairs are joined in HashMap iteration order: {a=1, b=x} gives a=1&b=x once
                    // the trailing & is dropped.
                    sb.append(key).append("=").append(String.valueOf(dict.get(key))).append("&");
                }
                // Drops the trailing &; an empty map throws here, and the catch below logs it so
                // nothing is sent.
                sb.deleteCharAt(sb.length() - 1);

                String urlParameters = sb.toString();

                Log.d(LOG_TAG, "Impression params: " + urlParameters);

                conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                InputStream instream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                String result = "";
                String inline = "";

                // Each line is kept with a trailing newline, so a one-line response ok becomes ok
                // followed by a newline.
                while ((inline = reader.readLine()) != null) {
                    result = result.concat(inline + "\n");
                }
                instream.close();
                reader.close();

                Log.d(LOG_TAG, "result: " + result);

                if (listener != null) {
                    listener.onResponse(result);
                }

            } catch(Exception e) {
                // Any failure, including an HTTP error status or a listener exception, is only
                // logged; the listener is not told.
                Log.e(LOG_TAG, "could not send post request for url: " + urlString);
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Returns the NewsFlash folder inside the app's internal files dir, creating it if needed, or
     * null when it still does not exist afterwards. Runs on every cache lookup and every write.
     */
    private File createDirectoryStructure() {
        File directory = new File(NewsFlash.getActivity().getApplicationContext().getFilesDir(), "NewsFlash");
        if (directory != null) {
            directory.mkdir();
        }

        if (directory == null || !directory.exists()) {
            Log.e(LOG_TAG, "Could not create directory NewsFlash in internal storage");
            directory = null;
        }

        return directory;
    }

    /**
     * Writes data to NewsFlash under the last segment of filename, replacing any earlier file of
     * that name, and returns its path; any failure gives an empty string.
     */
    private String writeImageToStorage(byte[] data, String filename, String placementName) {
        String path = "";

        try {

            File dir = createDirectoryStructure();
            if (dir != null) {

                File file = new File(dir, new File(filename).getName());

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                }

                Log.d(LOG_TAG, "Wrote " + data.length + " bytes into " + file.getPath());

                path = file.getPath();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "NativeAdManager: " + e.getMessage());
        }

        return path;

    }

    /**
     * Reads the whole file into an array sized by its length; on any error returns an empty array
     * rather than null.
     */
    private byte[] readImageFromStorage(File file) {

        byte[] data;

        try {
            data = new byte[(int) file.length()];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(data, 0, data.length);
            buf.close();

        } catch (Exception e) {
            Log.e(LOG_TAG, "readImageFromStorage: " + e.getMessage());
            data = new byte[0];
        }

        return data;

    }

    /**
     * Each byte becomes two lowercase hex digits: 0x0A gives a, padded to 0a; -1 masked with 0xFF
     * gives 255, written ff.
     */
    private String toHexString(byte[] md5bytes) {
        StringBuilder md5result = new StringBuilder();
        for (int i = 0; i < md5bytes.length; i++) {
            String tmp = Integer.toHexString(0xFF & md5bytes[i]);
            if (tmp.length() == 1) {
                md5result.append('0');
            }
            md5result.append(tmp);
        }
        return md5result.toString();
    }

}
