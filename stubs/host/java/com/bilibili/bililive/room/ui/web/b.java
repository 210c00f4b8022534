// Host app stand-in: the pink build's live room web view client (class name obfuscated), which answers the room page's requests.
package com.bilibili.bililive.room.ui.web;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class b extends WebViewClient {
    /** The URLs this client was asked for, in order. */
    public final List<String> requested = new ArrayList<>();

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        requested.add(String.valueOf(request.getUrl()));
        return super.shouldInterceptRequest(view, request);
    }
}
