/*
 * Keeps three values in the app's default SharedPreferences (a running notification id, the last
 * saved app version code and a set of token serial strings) and posts the notification that a
 * token was registered. nextId reads the saved id plus one, writes that back and returns it, so a
 * fresh install gets 1, then 2, then 3. Every write goes through apply, which stores the value in
 * memory at once and writes it to disk later.
 */
package app.motp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.miterio.controller.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Notification ids, the app version seen last and the serials of push tokens, kept in the default
 * preferences.
 */
public abstract class NotificationHelper {
    private static final String ID_KEY = "NOTIFICATION_ID";
    private static final String VERSION_KEY = "NOTIFICATION_VERSION";
    private static final String SERIALS_KEY = "NOTIFICATION_SERIALS";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The id after the last one saved. */
    public static int loadNotificationId(Context context) {
        // With nothing saved yet this gives 0 + 1 = 1; the stored value is not changed here.
        return prefs(context).getInt(ID_KEY, 0) + 1;
    }

    public static void saveNotificationId(Context context, int id) {
        prefs(context).edit().putInt(ID_KEY, id).apply();
    }

    public static int nextId(Context context) {
        int id = loadNotificationId(context);
        saveNotificationId(context, id);
        return id;
    }

    /** Tells the user that the new token now takes pushes. */
    public static void show(Context context, int id) {
        // The builder only names the channel id; setAutoCancel makes the notification go away when
        // the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MOTP_Notification")
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.register_successful))
                .setSmallIcon(R.drawable.tab_otp_on)
                .setAutoCancel(true);
        // Posting again with an id that is still showing replaces that notification instead of
        // adding a second one.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    public static int getCurrentVersion(Context context) {
        try {
            // The installed package's versionCode; if the package cannot be found, 0 is returned.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getSavedVersion(Context context) {
        // -1 means no version was ever saved, which never equals the 0 that getCurrentVersion
        // falls back to.
        return prefs(context).getInt(VERSION_KEY, -1);
    }

    public static void saveVersion(Context context, int version) {
        prefs(context).edit().putInt(VERSION_KEY, version).apply();
    }

    public static Set<String> getSerials(Context context) {
        // The set returned by SharedPreferences must not be modified, so a copy is returned;
        // callers may change it and hand it to saveSerials.
        return new HashSet<String>(prefs(context).getStringSet(SERIALS_KEY, new HashSet<String>()));
    }

    public static void saveSerials(Context context, Set<String> serials) {
        prefs(context).edit().putStringSet(SERIALS_KEY, serials).apply();
    }
}
