package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * On every screen in the build: the context menu's ringtone, notification and alarm entries through the
 * write-settings and storage-permission flows to SetRingtoneService, and sharing from both menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class RingtoneShareTest {
    private static final Class<?>[] SCREENS = {Audio578659.class, Audio578661.class, Audio582071.class, Audio582082.class,
            Audio579103.class, Audio582054.class};
    // The screens' context-menu groups.
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;

    private HttpServer server;
    private Application app;

    /** The media store's part of the host: rows are inserted and their type is answered. */
    public static class MediaStoreProvider extends ContentProvider {
        static ContentValues inserted;
        static Uri row;
        static int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            row = ContentUris.withAppendedId(uri, ++rows);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return inserted != null ? inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.serve();
        Host.startAudioService();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setCanWrite(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Activity open(Class<?> screen) throws Exception {
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AudioItem item(Activity activity, int position) {
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Index of the first row whose track is (or is not) a live stream. */
    private static int row(Activity activity, boolean stream) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (item(activity, i).type.isStream() == stream) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    /** Opens the row's context menu as a long press does, and returns its entry of that group (null if none). */
    private static MenuItem entry(Activity activity, int position, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertEquals(position, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static boolean choose(Activity activity, int position, int group) {
        return activity.onContextItemSelected(entry(activity, position, group));
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void eachEntrySetsTheBundledTrackAsTheDefaultOfItsType() throws Exception {
        int[] groups = {RINGTONE, NOTIFICATION, ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            int position = row(activity, false);
            String fileName = item(activity, position).uri;
            for (int i = 0; i < groups.length; i++) {
                File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), fileName);
                file.delete();
                assertTrue(choose(activity, position, groups[i]));
                Host.runStartedServices();
                assertTrue(screen + " " + file, file.length() > 0);
                assertEquals(file.getAbsolutePath(), MediaStoreProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
                assertEquals(screen + " type " + types[i], MediaStoreProvider.row,
                        RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            }
            activity.finish();
        }
    }

    @Test
    public void liveStreamGetsTheLiveStreamToast() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            choose(activity, row(activity, true), ALARM);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            assertNull(nextService());
        }
    }

    @Test
    public void shareFromBothMenusSendsTheBuiltText() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            int position = row(activity, false);
            String title = item(activity, position).title;
            String text = activity.getString(R.string.listening_to, title);
            choose(activity, position, SHARE);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
            // Nothing plays yet, so the options menu shares the list's current track, the first.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
            sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** Answers the screen's storage permission request as the system's permission screen does. */
    private static void answerPermission(Activity activity, int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storagePermissionBranches() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            int position = row(activity, false);
            // Declined: nothing is set.
            choose(activity, position, ALARM);
            answerPermission(activity, PackageManager.PERMISSION_DENIED);
            assertNull(nextService());
            // Granted: the chosen type goes to SetRingtoneService.
            choose(activity, position, NOTIFICATION);
            answerPermission(activity, PackageManager.PERMISSION_GRANTED);
            Intent service = nextService();
            assertEquals(RingtoneManager.TYPE_NOTIFICATION, service.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
            // With a rationale: Cancel asks nothing, OK asks for the permission.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            choose(activity, position, ALARM);
            click(AlertDialog.BUTTON_NEGATIVE);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            choose(activity, position, ALARM);
            click(AlertDialog.BUTTON_POSITIVE);
            answerPermission(activity, PackageManager.PERMISSION_GRANTED);
            assertEquals(RingtoneManager.TYPE_ALARM, nextService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        }
    }

    @Test
    public void writeSettingsBranches() throws Exception {
        setCanWrite(false);
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            int position = row(activity, false);
            // Allowed on the settings screen: the request resumes.
            choose(activity, position, ALARM);
            click(AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
            setCanWrite(true);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertEquals(RingtoneManager.TYPE_ALARM, nextService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
            // Not allowed there, or Cancel in the dialog: nothing is set.
            setCanWrite(false);
            choose(activity, position, NOTIFICATION);
            click(AlertDialog.BUTTON_POSITIVE);
            settings = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            choose(activity, position, NOTIFICATION);
            click(AlertDialog.BUTTON_NEGATIVE);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertNull(nextService());
        }
    }

    @Test
    public void setRingtoneChecks() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            int position = row(activity, false);
            // No storage.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(activity, position, NOTIFICATION);
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                    activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // No phone: no ringtone entry, and an entry chosen before the phone went gets the toast.
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            MenuItem ringtone = entry(activity, position, RINGTONE);
            shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(entry(activity, position, RINGTONE));
            activity.onContextItemSelected(ringtone);
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            assertNull(nextService());
            shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }
}
