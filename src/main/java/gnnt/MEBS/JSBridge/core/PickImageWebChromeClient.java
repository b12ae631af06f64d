/*
 * Handles a web page's request to pick an image. The request arrives through the older
 * openFileChooser or through onShowFileChooser, which stores the page's callback in one of two
 * fields. After the permission check, it opens a picker that offers the gallery and, when allowed,
 * the camera. The result returns through onActivityResult, where a camera shot is found via
 * mTempPhoto and content URIs are turned into file URIs. callbackResult then answers the page and
 * clears the stored callbacks, so each request is answered once.
 */
package gnnt.MEBS.JSBridge.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import gnnt.MEBS.JSBridge.R;

import java.io.File;

public abstract class PickImageWebChromeClient extends JSEventWebClient implements JSEventWebClient.OnActivityResultListener, JSEventWebClient.OnPermissionResultListener {
    private static final String ACCEPT_TYPE = "image/*";
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageArray;
    private String mTitle;
    private Context mContext;
    private String mTempPhoto = "";

    public PickImageWebChromeClient(@NonNull Context context, @NonNull Activity activity, @Nullable String title) {
        super(context, activity);
        this.mContext = context;
        this.mTitle = title;
        // A null or empty title falls back to the string resource.
        if (TextUtils.isEmpty(mTitle)) mTitle = context.getString(R.string.pick_image);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        // Any type other than empty or image is ignored and the callback is left uncalled. This
        // path launches the picker without the permission check that onShowFileChooser makes.
        if (TextUtils.isEmpty(acceptType) || acceptType.contains("image")) {
            mUploadMessage = uploadFile;
            accessStorage();
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        openFileChooser(uploadFile, acceptType);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (fileChooserParams == null || fileChooserParams.getAcceptTypes() == null) return false;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        for (String acceptType : acceptTypes) {
            if (TextUtils.isEmpty(acceptType) || acceptType.contains("image")) {
                mUploadMessageArray = filePathCallback;
                if (checkPermission()) accessStorage();
                else
                    requestPermissionsDelegate(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, this);
                return true;
            }
        }
        return false;
    }

    private boolean checkPermission() {
        int storageResult = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        int cameraResult = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        return storageResult == PackageManager.PERMISSION_GRANTED && cameraResult == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is read, which is storage, since storage is requested first. A
        // denied camera still lets the picker open, and accessStorage then leaves out the camera
        // option because it checks CAMERA again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            accessStorage();
        } else {
            // Answering with null keeps the page from waiting forever on a refused request.
            callbackResult(null);
            Toast.makeText(mContext, mContext.getString(R.string.select_image_permission_hint), Toast.LENGTH_SHORT).show();
        }
    }

    private void accessStorage() {
        Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getImageIntent.setType(ACCEPT_TYPE);
        // With camera access, the gallery intent becomes EXTRA_INTENT of a chooser whose initial
        // intent is the camera. The whole thing is then wrapped once more with the title.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent cameraIntent = createCameraIntent();
            Intent chooserIntent = createChooserIntent(cameraIntent);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, getImageIntent);
            getImageIntent = chooserIntent;
        }
        startActivityForResultDelegate(Intent.createChooser(getImageIntent, mTitle), this);
    }

    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, mTitle);
        return chooser;
    }

    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalCacheDir = mContext.getExternalCacheDir();
        // The same file name is used on every call. The path is remembered because a camera
        // capture to EXTRA_OUTPUT may return no data URI, which is the case onActivityResult
        // checks for.
        File tempPhotoFile = new File(externalCacheDir.getAbsolutePath() + File.separator + "temp.png");
        mTempPhoto = tempPhotoFile.getAbsolutePath();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
        return cameraIntent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skips results when no page request is pending.
        if (mUploadMessage == null && mUploadMessageArray == null) return;

        Uri result = null;
        if (data != null && resultCode == Activity.RESULT_OK) {
            result = data.getData();
        }
        if (resultCode == Activity.RESULT_OK) {
            boolean isFile = true;
            // With no data URI, the temp photo is taken as the answer if it exists. If it does not
            // exist, result stays null and the page gets null. mTempPhoto is cleared either way,
            // so a stale file path is not reused.
            if (result == null) {
                File file = new File(mTempPhoto);
                if (file.isFile()) {
                    result = Uri.fromFile(file);
                } else {
                    isFile = false;
                }
                mTempPhoto = "";
            }
            if (isFile) {
                // Content URIs are resolved to a file path and returned as file URIs. One with no
                // file path is returned as it is.
                if (result.toString().startsWith("content")) {
                    String filePath = uri2filePath(result, mContext);
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        result = Uri.fromFile(file);
                    }
                }
            }
        }

        // A cancelled or failed result reaches here as null.
        callbackResult(result);
    }

    public void callbackResult(Uri result) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        if (mUploadMessageArray != null) {
            // The array callback gets null, not an empty array, when there is no image.
            if (result == null) {
                mUploadMessageArray.onReceiveValue(null);
            } else {
                mUploadMessageArray.onReceiveValue(new Uri[]{result});
            }
            mUploadMessageArray = null;
        }
    }

    /**
     * Returns "" when no path can be found. Document URIs on KitKat and later are looked up by ID
     * in the external images table. Other URIs are asked directly for the DATA column.
     */
    public static String uri2filePath(Uri uri, Context context) {
        String path = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String wholeId = DocumentsContract.getDocumentId(uri);
            // Document IDs look like "type:id". For example, "image:42" gives the media row ID
            // "42". An ID with no type, such as one from the downloads provider, names no media
            // row.
            String[] typeAndId = wholeId.split(":");
            if (typeAndId.length < 2) return "";
            String id = typeAndId[1];
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            if (cursor == null) return "";
            int columnIndex = cursor.getColumnIndex(column[0]);

            // moveToFirst is false when no image row has that ID, leaving path as "".
            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            String[] needColumns = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, needColumns, null, null, null);
            if (cursor == null) return "";
            // A provider that is not the media store may have no such column, or no rows.
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            // The cursor is closed on both the found and not-found paths once the path is read.
            cursor.close();
        }
        return path;
    }
}
