package com.dalsanix.cherrymusic.activitys;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads links to the site of the page it was made for in place, and opens pages of other sites
 * outside the view, away from the "CherryMusic" object that the app's web pages are given.
 */
class SameSiteWebViewClient extends WebViewClient {
    private final String host;

    SameSiteWebViewClient(String pageUrl) {
        // A URL without a host gives null, and then every link is opened outside the view.
        host = Uri.parse(pageUrl).getHost();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri target = Uri.parse(url);
        // Host names are case-insensitive; a subdomain counts as another site, and a target
        // without a host never matches.
        if (host != null && host.equalsIgnoreCase(target.getHost())) {
            view.loadUrl(url);
            return true;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException e) {
            // No app can show it; the page stays.
        }
        // Returning true in both branches means the view itself never loads the URL it was handed.
        return true;
    }
}
