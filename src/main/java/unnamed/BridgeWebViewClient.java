/*
 * WebViewClient that ties a web view's page events to a Bridge. Each page start resets the
 * bridge's saved calls and strips every plugin's listeners; a committed page asks each listener
 * plugin's bridge web view to reapply insets; main-frame load and HTTP errors redirect to the
 * bridge's error URL when one is set. A basic-auth prompt is answered with the credentials that
 * LanBindPlugin.setWebViewBasicAuth stored for its host. Every request is offered to the bridge's
 * local server first, and navigation is decided by plugins, then by scheme, app host and allowed
 * origins, with any other URL opened by an external activity.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * Shared bridge; all state read or reset here, including listeners, plugins, saved calls and
     * the app URL, lives on it.
     */
    public final Bridge bridge;

    public BridgeWebViewClient(HostActivity activity, Bridge webBridge) {
        this.bridge = webBridge;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageCommitVisible(WebView webView, String url) {
        super.onPageCommitVisible(webView, url);
        ArrayList<WebViewListener> listeners = bridge.webViewListeners;
        // webViewListeners may be null, in which case no listener is touched.
        if (listeners != null) {
            Iterator<WebViewListener> it = listeners.iterator();
            while (it.hasNext()) {
                it.next().plugin.getBridge().webView.requestApplyInsets();
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        // A fresh map replaces the saved calls, so calls kept for the previous page are not
        // carried into the new one.
        bridge.savedCalls = new HashMap();
        // Each registered plugin instance has its listeners removed before the new page runs.
        Iterator<PluginEntry> it = bridge.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().plugin.removeAllListeners();
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        String errorUrl = bridge.getErrorUrl();
        // Only main-frame failures redirect, so a failed image or script leaves the page in place;
        // nothing happens when getErrorUrl returns null.
        if (errorUrl != null && webResourceRequest.isForMainFrame()) {
            webView.loadUrl(errorUrl);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        // Credentials set by LanBindPlugin.setWebViewBasicAuth answer the page's basic-auth prompt.
        String[] credentials = host == null ? null : WebViewAuthStore.credentials.get(host.toLowerCase());
        if (credentials != null) {
            handler.proceed(credentials[0], credentials[1]);
        } else {
            super.onReceivedHttpAuthRequest(webView, handler, host, realm);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        String errorUrl = bridge.getErrorUrl();
        // Same rule for responses with an HTTP error status: main frame only, and only with an
        // error URL set.
        if (errorUrl != null && webResourceRequest.isForMainFrame()) {
            webView.loadUrl(errorUrl);
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        super.onRenderProcessGone(webView, renderProcessGoneDetail);
        // Returning false reports the render crash as not handled, which the platform answers by
        // ending the app process.
        return false;
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Every request goes to the local server; a null return lets the web view load it
        // normally.
        return this.bridge.localServer.shouldInterceptRequest(webResourceRequest);
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url = webResourceRequest.getUrl();
        // The first plugin giving a non-null answer decides; null answers and missing instances
        // fall through to the rules below, in the plugins map's iteration order.
        Iterator<Map.Entry<String, PluginEntry>> it = bridge.plugins.entrySet().iterator();
        while (it.hasNext()) {
            PluginBase plugin = it.next().getValue().plugin;
            if (plugin != null) {
                Boolean shouldOverrideLoad = plugin.shouldOverrideLoad(url);
                if (shouldOverrideLoad != null) {
                    return shouldOverrideLoad.booleanValue();
                }
            }
        }
        // data and blob URLs always stay in the web view.
        if (url.getScheme().equals("data") || url.getScheme().equals("blob")) {
            return false;
        }
        Uri appUri = Uri.parse(bridge.appUrl);
        if (appUri.getHost().equals(url.getHost()) && url.getScheme().equals(appUri.getScheme())) {
            return false;
        }
        // Hosts the allowed-origin list accepts also load in place.
        if (bridge.allowedOrigins.isAllowed(url.getHost())) {
            return false;
        }
        // Links leaving the app are handed to an external viewer.
        try {
            bridge.context.startActivity(new Intent(Intent.ACTION_VIEW, url));
            return true;
        } catch (ActivityNotFoundException unused) {
            // true is returned even when no app can open the URL, so the web view never loads it
            // itself.
            return true;
        }
    }
}
