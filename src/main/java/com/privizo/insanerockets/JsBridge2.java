/*
 * Exposes one WebView JavaScript method that prints its argument; the constructor ignores its
 * parameters.
 */
package com.privizo.insanerockets;

import android.webkit.JavascriptInterface;

public class JsBridge2
{
    JsBridge2(InsaneRockets context, AppWebViewClient callback)
    {
    }

    @JavascriptInterface
    public void myMethod(String arg)
    {
        System.out.println("method called:" + arg);
    }
}
