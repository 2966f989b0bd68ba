/*
 * Configures itself the same way in every constructor: a plain WebViewClient keeps navigation
 * inside the view, and a chrome client forwards the page's console messages to Timber at debug
 * level.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import timber.log.Timber;

/**
 * WebView that runs a web game: pages and links stay inside the view, and the game's console
 * output goes to the log.
 */
public class GameWebView extends WebView {

    public GameWebView(Context context) {
        super(context);
        init();
    }

    public GameWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Without a client, links of the game would open in an outside browser.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Logs message, source and line, e.g. "game console: ready (index.js:12)".
                Timber.d("game console: %s (%s:%d)", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
                // Returning true marks the message handled, so WebView does not log it a second
                // time itself.
                return true;
            }
        });
    }
}
