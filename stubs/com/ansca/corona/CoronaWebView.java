// Stand-in for the Corona engine's CoronaWebView (host engine, not served): the web view that the
// engine places in the overlay layer for a native web view display object.
package com.ansca.corona;

import android.content.Context;
import android.webkit.WebView;

public class CoronaWebView extends WebView {
    public CoronaWebView(Context context) {
        super(context);
    }
}
