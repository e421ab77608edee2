package com.minolin.tapsdk.internal.webview;

import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class TapWebChromeClient extends WebChromeClient {
    public final WebViewController popupHost;

    public TapWebChromeClient(WebViewController host) {
        super();
        popupHost = host;
    }

    /**
     * Returning true tells WebView the new window will be supplied through resultMsg. A later
     * request replaces the stored message.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Keep the message for the new window.
        popupHost.webViewMessage = resultMsg;
        return true; // we will handle it
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Console messages are swallowed.
        return true;
    }
}
