/*
 * Shows one web page in a WebView with JavaScript enabled. The URL comes as a string extra under
 * URL_KEY, and the back key steps back through the page history before it leaves the activity.
 */
package com.pelrofen.pelrofen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.pelrofen.deckbanditapp.R;

public class WebViewActivity extends AppCompatActivity
{
    /**
     * Prefixed with the class name to keep it apart from other extras on the same intent.
     */
    private static final String URL_KEY = WebViewActivity.class.getName() + ".URL";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.webview);
        if (webView != null)
        {
            webView.getSettings().setJavaScriptEnabled(true);
        }

        // Load failures are logged under tag DBA, and the activity stays open with no page.
        try
        {
            Log.d("ABC1", "ABC1: load URL " + getIntent().getStringExtra(URL_KEY));

            webView.loadUrl(getIntent().getStringExtra(URL_KEY));
        }
        catch (Exception e)
        {
            PelroFenApp.logError("DBA", "Error loading URL: " + e.getMessage(), e);
        }
    }

    // the back key walks back through the web view history first

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (webView != null)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Declared last but assigned in onCreate; onKeyDown checks it for null before using it.
     */
    private WebView webView;
}
