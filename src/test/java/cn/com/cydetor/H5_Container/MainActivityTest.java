/*
 * Drives MainActivity under Robolectric to check the URL its page loads and how its image-picking
 * chrome client answers file chooser requests. setUp registers a fake media provider and a fixed
 * Wi-Fi MAC. Each test grants permissions, builds the activity and calls the client's chooser
 * method with a recording callback. It then feeds a result back through the activity with
 * answerChooser or onRequestPermissionsResult, so results travel the same delegate path as on a
 * device.
 */
package cn.com.cydetor.H5_Container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import gnnt.MEBS.JSBridge.R;
import gnnt.MEBS.JSBridge.core.PickImageWebChromeClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each answer handed to the page is appended in call order, so answers.get(0) is the first
     * request's result and a null answer is kept as a null entry.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = answers::add;

    private MediaProvider media;

    @Before
    public void setUp() {
        // Registered under the media authority so the client's lookups of picked media URIs, and
        // the capture file it hands over, reach MediaProvider.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // No test grants phone state, so the page's device ID comes from this MAC as
        // am0a:1b:2c:3d:4e:5f.
        shadowOf(wifiInfo).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    private static WebView webView(Activity activity) {
        // MainActivity sets the WebView as its content view, so it is the first and only child of
        // the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static PickImageWebChromeClient chromeClient(Activity activity) {
        return (PickImageWebChromeClient) shadowOf(webView(activity)).getWebChromeClient();
    }

    /**
     * Capture is off and createIntent returns null, so the tests vary nothing but the accept
     * types.
     */
    private static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    private MainActivity startWith(String... granted) {
        // Granted before the activity is built; tests that pass both storage and camera therefore
        // get a chooser started straight away, with no permission request in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The chooser that the image request started, answered through the activity. */
    private static Intent answerChooser(MainActivity activity, int resultCode, Intent data) {
        // Pops the next intent started for a result, which is the chooser the client launched.
        // receiveResult then returns the answer with that same request code through
        // MainActivity.onActivityResult to the client's delegate.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    /**
     * Stands in for Android's media provider: scanning a file gives it a content URI, and a query
     * by that URI answers the file's path as _data.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * A path's index in this list is the last segment of the content URI that add returned for
         * it.
         */
        final List<String> paths = new ArrayList<>();

        Uri add(String path) {
            paths.add(path);
            // The first path gets EXTERNAL_CONTENT_URI/0, the second /1, and so on.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(paths.size() - 1));
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever the method name, arg is recorded as a path and its new URI is returned
            // under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Projection and selection are ignored and the URI's number indexes paths, so .../0
            // answers one row holding the first path, which is null for add(null).
            cursor.addRow(new Object[]{paths.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void startLoadsThePageWithDeviceIdAndFirstLoadFlag() {
        String page = "file:///android_asset/index.html?deviceID=am0a:1b:2c:3d:4e:5f&firstLoad=";
        assertEquals(page + "true", shadowOf(webView(startWith())).getLastLoadedUrl());
        // A second activity built in the same test reads false, because the flag kept in
        // preferences from the first start still holds.
        assertEquals(page + "false", shadowOf(webView(startWith())).getLastLoadedUrl());
    }

    @Test
    public void pickedContentImageReachesThePageAsAFileUri() {
        // Recorded before start as EXTERNAL_CONTENT_URI/0, whose _data is this path; the client is
        // expected to turn that content URI into a file URI.
        Uri picked = media.add("/sdcard/DCIM/a.png");
        MainActivity activity = startWith(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // true means the client takes the request and will answer the callback later.
        assertTrue(chromeClient(activity).onShowFileChooser(webView(activity), callback, accepting("image/*")));
        Intent chooser = answerChooser(activity, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(activity.getString(R.string.pick_image), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(new Uri[]{Uri.fromFile(new File("/sdcard/DCIM/a.png"))}, answers.get(0));

        // A second request on the same activity; cancelling the chooser must still answer, and the
        // answer is null.
        chromeClient(activity).onShowFileChooser(webView(activity), callback, accepting("image/*"));
        answerChooser(activity, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    @Test
    public void pickedContentWithNoFilePathReachesThePageAsItIs() {
        // A download document URI with no _data behind it; it and a media entry whose path is null
        // must both reach the page unchanged.
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        MainActivity activity = startWith(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Gives the download URI's authority a provider in this app's package that declares the
        // documents provider interface.
        ProviderInfo downloads = new ProviderInfo();
        downloads.packageName = activity.getPackageName();
        downloads.name = "Downloads";
        downloads.authority = download.getAuthority();
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        for (Uri picked : new Uri[]{media.add(null), download}) {
            chromeClient(activity).onShowFileChooser(webView(activity), callback, accepting("image/*"));
            answerChooser(activity, Activity.RESULT_OK, new Intent().setData(picked));
            assertArrayEquals(new Uri[]{picked}, answers.get(answers.size() - 1));
        }
    }

    @Test
    public void deniedStoragePermissionAnswersNullWithAHint() {
        MainActivity activity = startWith();
        // An empty accept type is still taken; with nothing granted, the client first asks for
        // storage and camera together.
        assertTrue(chromeClient(activity).onShowFileChooser(webView(activity), callback, accepting("")));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, request.requestedPermissions);
        // Storage is denied although camera is granted, and that alone makes the page get null and
        // a toast with the permission hint.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(answers.get(0));
        assertEquals(activity.getString(R.string.select_image_permission_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedStoragePermissionOpensTheChooser() {
        MainActivity activity = startWith();
        chromeClient(activity).onShowFileChooser(webView(activity), callback, accepting("image/*"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The reverse split, with storage granted and camera denied, still opens the chooser.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Intent chooser = answerChooser(activity, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/b.png")));
        // Without camera, the chooser wraps GET_CONTENT directly; in the camera test it wraps a
        // second chooser instead.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertArrayEquals(new Uri[]{Uri.parse("file:///sdcard/b.png")}, answers.get(0));
    }

    @Test
    public void nonImageAcceptTypeIsNotTaken() {
        MainActivity activity = startWith(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Neither type is an image type, so the client declines and starts nothing.
        assertFalse(chromeClient(activity).onShowFileChooser(webView(activity), callback, accepting("video/*", "text/plain")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void olderWebViewsGetTheirSingleUriCallbackAnswered() {
        // Only storage is granted; the single-Uri callback of older WebViews receives the picked
        // URI itself rather than an array.
        MainActivity activity = startWith(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<Uri> single = new ArrayList<>();
        chromeClient(activity).openFileChooser(single::add, "image/*", "");
        answerChooser(activity, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/c.png")));
        assertEquals(List.of(Uri.parse("file:///sdcard/c.png")), single);
    }

    @Test
    public void cameraPhotoIsFoundInTheExternalCacheDir() {
        MainActivity activity = startWith(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        chromeClient(activity).onShowFileChooser(webView(activity), callback, accepting("image/*"));
        // RESULT_OK with no data is treated as a camera shot, so the answer must come from the
        // capture file.
        Intent chooser = answerChooser(activity, Activity.RESULT_OK, null);
        Intent cameraChooser = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With camera granted, the outer chooser wraps an inner chooser whose first initial intent
        // is the capture intent and whose main intent is GET_CONTENT.
        Intent camera = (Intent) cameraChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Android (target SDK below 30) hands the camera EXTRA_OUTPUT's file through the media provider.
        File photo = new File(activity.getExternalCacheDir(), "temp.png");
        // The capture file's path is the only one MediaProvider recorded, so nothing else went
        // through its call method.
        assertEquals(List.of(photo.getPath()), media.paths);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) cameraChooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, answers.get(0));
    }
}
