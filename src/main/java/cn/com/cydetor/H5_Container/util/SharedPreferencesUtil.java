package cn.com.cydetor.H5_Container.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tracks whether the app is loading for the first time, using a boolean stored in the "gnht"
 * preferences file.
 */
public class SharedPreferencesUtil {
    private SharedPreferences mPreferences;
    private final String KEY_FIRST_LOAD = "first_load";

    public SharedPreferencesUtil(Context context) {
        mPreferences = context.getSharedPreferences("gnht", Context.MODE_PRIVATE);
    }

    public void setFirstLoad(boolean isFirstLoad) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_FIRST_LOAD, isFirstLoad);
        editor.apply();
    }

    public boolean getIsFirstLoad() {
        // The default is true, so a fresh install reports true once. Clearing the flag on that
        // read makes every later call return false until setFirstLoad(true).
        boolean firstLoad = mPreferences.getBoolean(KEY_FIRST_LOAD, true);
        if (firstLoad) {
            setFirstLoad(false);
        }
        return firstLoad;
    }


}
