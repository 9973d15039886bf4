/*
 * Drives the ringtone feature end to end under Robolectric: the context-menu tests start the
 * activity through AppHost, pick a group's item on a track row, let queued work settle, then read
 * back what RingtoneManager and the MediaStore now hold. The other tests send requests straight to
 * SetRingtoneService and check the broadcast it sends, its action and reason extras all under
 * PREFIX. A loopback HttpServer stands in for remote files, and the volatile flag gone switches it
 * from serving TONE to answering 404. defaultRow, rowCount and fileOf read the outcome back;
 * setCanWrite and Robolectric's permission grants set up the paths that must ask first.
 */
package com.altatix.surahalbaqarahmp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set a track as ringtone, notification or alarm sound; SetRingtoneService's error paths. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Every action and extra name the service uses starts with this text, and lastBroadcast checks
     * each broadcast's action against it.
     */
    private static final String PREFIX = "com.altatix.surahalbaqarahmp3.SetRingtoneService.";

    private final AppHost host = new AppHost();
    private final Application app = host.app;
    /**
     * Set only by tests that call serve; the others leave it null.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Robolectric starts with the storage "removed"; a phone has it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Stopped with no delay so the next test can bind a fresh port.
        if (server != null) server.stop(0);
    }

    @Test
    public void eachContextItemMakesTheAssetTrackTheDefaultOfItsType() throws Exception {
        // Granted before the first pick so the request goes straight on without asking for storage
        // access.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio133902 activity = start();
        // The three arrays are parallel and indexed by group - 1, so group 2 is checked against
        // TYPE_NOTIFICATION, IS_NOTIFICATION and DIRECTORY_NOTIFICATIONS.
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        final String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES,
                Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            // The row index and the expected item id are both group - 1, so group 2 sets the
            // second track as the notification sound.
            selectContextItem(activity, group, group - 1);
            assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast().getAction());
            final ContentValues row = defaultRow(types[group - 1]);
            assertEquals("1", row.getAsString(flags[group - 1]));
            // The file sits in the public folder of its type, with a trailing slash, e.g.
            // DIRECTORY_ALARMS + "/".
            assertEquals(folders[group - 1] + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(activity.getResources().getStringArray(R.array.Audio133902_track_titles)[group - 1],
                    row.getAsString(MediaStore.MediaColumns.TITLE));
            try (InputStream in = app.getAssets().open("Audio133902/" + track(activity, group - 1))) {
                // The bytes read back through the default's uri must match the shipped asset byte
                // for byte.
                assertArrayEquals(in.readAllBytes(), row.getAsByteArray(BYTES));
            }
        }
        // Three types set from three tracks leave three audio rows, one per default.
        assertEquals(3, rowCount());
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogAsksAndTheRequestGoesOnOnReturn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denies the write-settings app op, so the activity must ask before it can change a
        // default.
        setCanWrite(false);
        final Audio133902 activity = start();
        selectContextItem(activity, 2, 1);
        // Nothing is set before the user answers the dialog.
        assertNull(defaultRow(RingtoneManager.TYPE_NOTIFICATION));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts its work, so the main looper is idled before the started activity is
        // read.
        shadowOf(getMainLooper()).idle();

        final ShadowActivity shadow = shadowOf(activity);
        final ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed before the result comes back, as if the user had turned it on in the settings
        // screen; the pending request then goes on.
        setCanWrite(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(track(activity, 1), fileOf(defaultRow(RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void withoutStoragePermissionItIsAskedAndThePendingRequestGoesOnWhenGranted() throws Exception {
        // No storage permission is granted here, so the pick must ask for it first.
        final Audio133902 activity = start();
        selectContextItem(activity, 3, 2);
        assertNull(defaultRow(RingtoneManager.TYPE_ALARM));
        final ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered straight to the activity with the request code it used, which
        // lets it resume the request it held back.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(track(activity, 2), fileOf(defaultRow(RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void liveStreamsAndUnmountedStorageGiveTheirToasts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio133902 activity = start();
        final String sound = activity.getString(R.string.notification_sound);

        // With storage unmounted the pick stops with a toast; its text is formatted with the
        // notification_sound label because group 2 is the notification item.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        selectContextItem(activity, 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, sound),
                ShadowToast.getTextOfLatestToast());

        // The shipped tracks are all assets, so one is turned into a live stream here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio133902_PlaylistManager.getCurrentPlaylist().getItem(0).type = AudioItem.Type.LIVE_STREAM;
        selectContextItem(activity, 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, sound),
                ShadowToast.getTextOfLatestToast());
        // Neither refused attempt set a notification default.
        assertNull(defaultRow(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void badRequestsAreReportedAsErrors() {
        final AudioItem live = item("http://127.0.0.1:1/stream", AudioItem.Type.LIVE_STREAM);
        final AudioItem asset = item("missing.mp3", AudioItem.Type.ASSET);
        // The type extras follow RingtoneManager: 2 is TYPE_NOTIFICATION and 4 is TYPE_ALARM,
        // while 3 is no single type. Each reason is matched as a prefix, so the service may add
        // detail after it.
        assertError(request(null, 2), "No audio item");
        assertError(request(live, 2), "A live stream cannot be set");
        assertError(request(asset, 3), "Invalid type: 3");
        assertError(request(asset, 2), "Could not copy missing.mp3");
        // Changed last so the earlier cases keep the mounted state from setUp; with a state the
        // service does not accept, no alarm folder is found.
        ShadowEnvironment.setExternalStorageState("unknown");
        assertError(request(asset, 4), "No storage folder for " + Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void remoteFilesAreDownloadedAndAFailedDownloadKeepsTheSoundSetBefore() throws Exception {
        final String base = serve();
        // The same request is sent twice; the second time the server answers 404.
        final Intent request = request(item(base + "/tone.mp3?x=1", AudioItem.Type.REMOTE_FILE), 4);
        assertEquals(PREFIX + "RINGTONE_SET", run(request).getAction());
        // The query part "?x=1" is dropped, so the stored display name is only the last path
        // segment.
        assertEquals("tone.mp3", fileOf(defaultRow(RingtoneManager.TYPE_ALARM)));
        assertArrayEquals(TONE, defaultRow(RingtoneManager.TYPE_ALARM).getAsByteArray(BYTES));

        // From here on the handler answers 404 with no body.
        gone = true;
        assertError(request, "Could not copy " + base + "/tone.mp3?x=1: HTTP 404");
        // A failed download leaves the earlier alarm sound in place, still one row, and an empty
        // cache folder, so no partial download is left behind.
        assertArrayEquals(TONE, defaultRow(RingtoneManager.TYPE_ALARM).getAsByteArray(BYTES));
        assertEquals(1, rowCount());
        assertArrayEquals(new String[0], app.getCacheDir().list());
    }

    @Test
    public void aSoundSetAgainReusesItsMediaStoreRowAndARefusedInsertIsAnError() throws Exception {
        final String base = serve();
        final AudioItem item = item(base + "/tone.mp3", AudioItem.Type.REMOTE_FILE);
        run(request(item, 2));
        // Kept to show that setting the same item again points at the same uri instead of a new
        // row.
        final Uri first = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        run(request(item, 2));
        assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(1, rowCount());

        // A name without an extension gives no MIME type that the MediaStore takes.
        assertError(request(item(base + "/other", AudioItem.Type.REMOTE_FILE), 2), "Could not register");
        // The refused insert adds no row and leaves the earlier notification default unchanged.
        assertEquals(1, rowCount());
        assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private static final byte[] TONE = {1, 2, 3, 4, 5};
    /**
     * volatile because the handler reads it on the server's thread while the test thread sets it.
     */
    private volatile boolean gone;

    /** Serves TONE on loopback at any path, or 404 once gone; returns the base url. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 tells HttpServer that no body follows; a 200 answer carries TONE's 5 bytes
            // at any path, query included.
            exchange.sendResponseHeaders(gone ? 404 : 200, gone ? -1 : TONE.length);
            if (!gone) exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Every item is titled "Tone"; only the uri and the type vary between tests.
     */
    private static AudioItem item(String uri, AudioItem.Type type) {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Tone";
        builder.type = type;
        return builder.build();
    }

    /**
     * A null item is still put as an extra, which is how the "No audio item" case is reached.
     */
    private Intent request(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    /** Runs the request through the service and returns the broadcast it sent. */
    private Intent run(Intent request) {
        host.run(request);
        // Broadcasts are delivered through the main looper, so it is idled before the last one is
        // read.
        shadowOf(getMainLooper()).idle();
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Fails with an index error if the service sent nothing.
        final Intent last = sent.get(sent.size() - 1);
        assertTrue(last.getAction().startsWith(PREFIX));
        // Each broadcast must carry CATEGORY_DEFAULT as well as a PREFIX action.
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last;
    }

    private void assertError(Intent request, String reason) {
        final Intent sent = run(request);
        assertEquals(PREFIX + "ERROR", sent.getAction());
        // The actual reason is the assert message, so a mismatch shows what the service said.
        assertTrue(sent.getStringExtra(PREFIX + "REASON"),
                sent.getStringExtra(PREFIX + "REASON").startsWith(reason));
    }

    /**
     * Not a MediaStore column, so the bytes put under it never clash with a real column.
     */
    private static final String BYTES = "bytes";

    /** The MediaStore row that the type's default sound points at, with its bytes under BYTES; or null. */
    private ContentValues defaultRow(int type) throws IOException {
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // No default of that type has been set yet.
        if (uri == null) return null;
        final ContentValues row = new ContentValues();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // A default uri that resolves to no row fails here.
            assertTrue(cursor.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(cursor, row);
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            row.put(BYTES, in.readAllBytes());
        }
        return row;
    }

    private int rowCount() {
        // Counts every external audio row, not only those set as defaults.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static String fileOf(ContentValues row) {
        return row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    }

    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED denies the op and MODE_ALLOWED grants it, for this process's uid and
        // package.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getOpPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Audio133902 start() throws Exception {
        return (Audio133902)host.launch().get();
    }

    private static String track(Audio133902 activity, int ndx) {
        // The file name of the shipped track at ndx, as listed in the track-files array.
        return activity.getResources().getStringArray(R.array.Audio133902_track_files)[ndx];
    }

    /** Opens the row's context menu and picks the item of the group, as the window does. */
    private void selectContextItem(Audio133902 activity, int group, int ndx) {
        // The recycler's first child is taken as the container whose children are the track rows.
        final ViewGroup rows = (ViewGroup)((ViewGroup)activity.findViewById(R.id.recycler)).getChildAt(0);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows.getChildAt(ndx).createContextMenu(menu);
        MenuItem picked = null;
        // Keeps the last item of the group if several match.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) picked = menu.getItem(i);
        }
        assertNotNull("no item in group " + group, picked);
        // The item id of a group's item is the row index it was built for.
        assertEquals(ndx, picked.getItemId());
        activity.onContextItemSelected(picked);
        // Lets the work the pick queued run before the caller checks results.
        host.settle();
    }
}
