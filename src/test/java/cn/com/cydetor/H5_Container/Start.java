/*
 * Builds MainActivity through its full lifecycle under Robolectric and prints the WebView's last
 * loaded URL. The page address, with its device ID and first-load flag, can then be read without a
 * device.
 */
package cn.com.cydetor.H5_Container;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the host here, and prints the URL that its WebView loaded.
 * Not a test: run it with {@code mvn -B test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity sets the WebView as its only content view, so it is the content frame's
        // first child.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
