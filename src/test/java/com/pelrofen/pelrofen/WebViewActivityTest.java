/*
 * Checks that WebViewActivity loads the URL passed under the extra named after its class plus
 * ".URL" and enables JavaScript. It also checks that the back key walks the web view's history
 * only while the view can go back.
 */
package com.pelrofen.pelrofen;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.pelrofen.deckbanditapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void loadsTheGivenUrlAndBackWalksThePageHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.class.getName() + ".URL", "https://cardservice.example/news/winter-meta");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://cardservice.example/news/winter-meta", web.getLastLoadedUrl());
        // The URL loaded is exactly the one given, with no redirect or rewrite.
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // While history is available, back must be reported as handled and must call goBack
        // exactly once.
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        // Without history, goBack is not called again, so the count stays at 1; the key's return
        // value is not checked in this case.
        web.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
    }
}
