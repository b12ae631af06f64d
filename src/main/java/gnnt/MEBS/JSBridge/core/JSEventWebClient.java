/*
 * Lets WebChromeClient subclasses start activities and ask for permissions through the host
 * activity, and get the answers back as callbacks. Each request takes a fresh code from one
 * counter and parks its listener in the SparseArray for its kind. The host activity must forward
 * its two result callbacks to the matching delegate methods. Each delegate looks up the listener
 * by code, removes it and calls it once.
 */
package gnnt.MEBS.JSBridge.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Starts activities and asks for permissions through the host activity. The activity hands its
 * results back through the two delegate methods, and each answers the listener kept for its request.
 */
public class JSEventWebClient extends WebChromeClient {
    private final Activity mActivity;
    private final SparseArray<OnActivityResultListener> mActivityResultListeners = new SparseArray<>();
    private final SparseArray<OnPermissionResultListener> mPermissionResultListeners = new SparseArray<>();
    /**
     * Shared by both kinds of request and pre-incremented, so codes run 1, 2, 3 and an activity
     * request never shares a code with a permission request from the same client.
     */
    private int mRequestCode;

    public JSEventWebClient(Context context, Activity activity) {
        this.mActivity = activity;
    }

    /**
     * The file input call of older WebViews. No file is chosen here, so the page gets null.
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        uploadFile.onReceiveValue(null);
    }

    public void startActivityForResultDelegate(Intent intent, OnActivityResultListener listener) {
        int requestCode = ++mRequestCode;
        mActivityResultListeners.put(requestCode, listener);
        mActivity.startActivityForResult(intent, requestCode);
    }

    public void requestPermissionsDelegate(String[] permissions, OnPermissionResultListener listener) {
        int requestCode = ++mRequestCode;
        mPermissionResultListeners.put(requestCode, listener);
        ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
    }

    public void onActivityResultDelegate(int requestCode, int resultCode, Intent data) {
        // A code this client never issued, or one already answered, finds no listener, so its
        // result is ignored.
        OnActivityResultListener listener = mActivityResultListeners.get(requestCode);
        if (listener == null) return;
        // Removed before the listener runs, so a repeated result for the same code is dropped even
        // if the listener throws.
        mActivityResultListeners.remove(requestCode);
        listener.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResultDelegate(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        OnPermissionResultListener listener = mPermissionResultListeners.get(requestCode);
        if (listener == null) return;
        mPermissionResultListeners.remove(requestCode);
        listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnPermissionResultListener {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }
}
