/*
 * Opens one url in a full-screen WebView. showWebview puts the url into the launching intent under
 * EXTRA_URL, and onCreate reads it back from that intent, builds the WebView and loads the url, so
 * a caller must pass the url through showWebview or the same extra.
 */
package com.dradavex.bbbsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one url in a full-screen WebView.
 */
public class BBBWebViewActivity extends Activity {
  private static final String APP_TAG = "BBBSocial-WebView";
  public static final String EXTRA_URL = "url";

  public static void showWebview(Activity activity, String url) {
    Intent intent = new Intent(activity, BBBWebViewActivity.class);
    intent.putExtra(EXTRA_URL, url);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String url = getIntent().getStringExtra(EXTRA_URL);
    // The url is logged only while BBBNotifications.DEBUG is set, which puts this activity's
    // logging under the notifications' debug switch.
    if (BBBNotifications.DEBUG) {
      Log.d(APP_TAG, "onCreate: " + url);
    }
    WebView webView = new WebView(this);
    // Links open in the same view instead of leaving for a browser.
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
    webView.loadUrl(url);
  }
}
