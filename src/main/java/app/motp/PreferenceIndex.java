/*
 * Reads an integer index once, at construction, from the default shared preferences, and serves
 * that snapshot.
 */
package app.motp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceIndex {
    private final String timeoutKey = "PREF_TIME_OUT_TIME_KEY";
    private final String indexKey = "PREF_INDEX_KEY";
    private int index = 0;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PreferenceIndex(Activity activity) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key gives 0, and this instance never sees later changes.
        this.index = this.prefs.getInt("PREF_INDEX_KEY", 0);
        this.editor = this.prefs.edit();
    }

    public int getIndex() {
        return this.index;
    }
}
