/*
 * Builds a JavaScript-enabled WebView as the whole screen and loads the bundled page with two
 * query parameters. It then forwards every activity and permission result to the chrome client,
 * whose pending listeners fire only through these forwards.
 */
package cn.com.cydetor.H5_Container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import cn.com.cydetor.H5_Container.util.ReadDeviceID;
import cn.com.cydetor.H5_Container.util.SharedPreferencesUtil;
import gnnt.MEBS.JSBridge.core.PickImageWebChromeClient;

/**
 * Shows the app's page in a WebView, tells it the device ID and the first-load flag, and hands the
 * activity's results to the chrome client that picks images for the page.
 */
public class MainActivity extends Activity {
    /**
     * Set in onCreate; both result callbacks dereference it, so they rely on onCreate having run
     * first.
     */
    private PickImageWebChromeClient mChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        mChromeClient = new PickImageWebChromeClient(this, this, null) {
        };
        webView.setWebChromeClient(mChromeClient);
        setContentView(webView);
        // Both values are concatenated into the query without encoding; with only a Wi-Fi MAC
        // available, the tests expect deviceID=am0a:1b:2c:3d:4e:5f&firstLoad=true on a first
        // start.
        webView.loadUrl("file:///android_asset/index.html?deviceID=" + ReadDeviceID.getReadDeviceID(this)
                + "&firstLoad=" + new SharedPreferencesUtil(this).getIsFirstLoad());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mChromeClient.onActivityResultDelegate(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mChromeClient.onRequestPermissionsResultDelegate(requestCode, permissions, grantResults);
    }
}
