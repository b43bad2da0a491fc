/*
 * Serves the app host's pages from assets/public; other hosts load from the network.
 */
package unnamed;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;

/**
 * Answers WebView requests for one host from the app's assets: shouldInterceptRequest returns null
 * for any other host so the WebView loads it itself, and otherwise opens public plus the path,
 * with the MIME type guessed from the extension or else text/html.
 */
public class WebViewLocalServer {
    public final AssetManager assets;
    public final String host;

    public WebViewLocalServer(AssetManager assets, String host) {
        this.assets = assets;
        this.host = host;
    }

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!host.equals(url.getHost())) {
            return null;
        }
        // A missing, empty or root path maps to /index.html; the null test comes first so the
        // later calls never see null.
        String path = url.getPath() == null || url.getPath().equals("/") || url.getPath().isEmpty() ? "/index.html" : url.getPath();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        try {
            return new WebResourceResponse(mime == null ? "text/html" : mime, "UTF-8", assets.open("public" + path));
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }
}
