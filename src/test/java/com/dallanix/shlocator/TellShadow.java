package com.dallanix.shlocator;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that MainActivity hands to its WebView, so runs and tests read what the page is told. */
@Implements(WebView.class)
public class TellShadow extends ShadowWebView {
    final List<String> told = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        told.add(script);
        super.evaluateJavascript(script, callback);
    }
}
