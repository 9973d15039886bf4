package com.altatix.surahalbaqarahmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets an audio item as the default ringtone, notification sound or alarm sound.
 * <p>
 * Each request is handled on the IntentService worker thread: the item's audio (an asset under
 * the playlist folder, or the file behind its uri) is registered with the MediaStore as that kind
 * of sound in the shared storage folder for the type, written through the sound's content uri and
 * made the default through RingtoneManager. The outcome is broadcast as RINGTONE_SET, or as ERROR
 * with a REASON extra.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final AudioItem item = intent.getParcelableExtra(
                "com.altatix.surahalbaqarahmp3.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra(
                "com.altatix.surahalbaqarahmp3.SetRingtoneService.AUDIO_FOLDER");
        // 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        final int type = intent.getIntExtra(
                "com.altatix.surahalbaqarahmp3.SetRingtoneService.RINGTONE_TYPE", -1);
        final String directoryType = getDirectoryType(type);

        if (item == null || item.uri == null || "".equals(item.uri) || item.type == null) {
            broadcastError("No audio item");
        } else if (item.type.isLiveStream()) {
            broadcastError("A live stream cannot be set");
        } else if (directoryType == null) {
            broadcastError("Invalid type: " + type);
        } else {
            final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            // mkdirs() is false for a folder that already exists, so the folder is checked after.
            if (directory != null) {
                directory.mkdirs();
            }
            if (directory == null || !directory.isDirectory()) {
                broadcastError("No storage folder for " + directoryType);
            } else {
                final File file = new File(directory, getFileName(item.uri));
                // The copy goes to a temporary file first, so a failed copy neither leaves a
                // sound behind nor spoils a sound set earlier under the same name.
                final File part = new File(getCacheDir(), file.getName() + ".part");
                try {
                    copyAudio(item, folder, part);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    part.delete();
                    broadcastError("Could not copy " + item.uri + ": " + ex.getMessage());
                    return;
                }

                final Uri uri = registerSound(part, file.getName(), directoryType, item.title, type);
                part.delete();
                if (uri == null) {
                    broadcastError("Could not register " + file.getPath());
                } else {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    } catch (RuntimeException ex) {
                        // A SecurityException without the write settings permission
                        ex.printStackTrace();
                        broadcastError("Could not set the default: " + ex.getMessage());
                        return;
                    }
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.altatix.surahalbaqarahmp3.SetRingtoneService.RINGTONE_SET");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    /**
     * @return The public storage folder type for a ringtone type, or null for an unknown type.
     */
    private static String getDirectoryType(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * @return The last segment of the uri's path, so "http://host/a/b.mp3?x=1" gives "b.mp3".
     */
    private static String getFileName(final String uri) {
        final String name = Uri.parse(uri).getLastPathSegment();
        return name != null && !"".equals(name) ? name : "audio";
    }

    /**
     * Copies an asset item from the folder (the uri alone when there is no folder, as for the
     * track info), or downloads any other item from its uri.
     */
    private void copyAudio(final AudioItem item, final String folder, final File file)
            throws IOException {
        if (item.isAsset()) {
            final String path = folder != null && !"".equals(folder) ?
                    folder + "/" + item.uri : item.uri;
            final InputStream in = getAssets().open(path);
            try {
                writeFile(in, file);
            } finally {
                in.close();
            }
        } else {
            final HttpURLConnection connection =
                    (HttpURLConnection)new URL(item.uri).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                final InputStream in = connection.getInputStream();
                try {
                    writeFile(in, file);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    private static void writeFile(final InputStream in, final File file) throws IOException {
        writeStream(in, new FileOutputStream(file));
    }

    /** Copies the input to the output, then closes the output. */
    private static void writeStream(final InputStream in, final OutputStream out)
            throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Registers a sound of the type with the MediaStore, in the folder of the directory type, and
     * writes the file's bytes through its content uri. A sound that the MediaStore already holds
     * under the name in that folder (the same item set again) has its row updated and its bytes
     * replaced instead of a second row inserted; a row inserted here is removed again if the
     * bytes cannot be written.
     *
     * @return The content uri of the sound, or null if it could not be registered.
     */
    private Uri registerSound(final File file, final String name, final String directoryType,
                              final String title, final int type) {
        final int dot = name.lastIndexOf('.');
        final String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        final String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);
        final String relativePath = directoryType + "/";

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.TITLE,
                title != null && !"".equals(title) ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = getContentResolver();
        Uri uri = null;
        boolean inserted = false;
        try {
            final Cursor cursor = resolver.query(contentUri,
                    new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                            + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[] {name, relativePath}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }
            if (uri != null) {
                resolver.update(uri, values, null, null);
            } else {
                uri = resolver.insert(contentUri, values);
                inserted = uri != null;
            }
            if (uri != null) {
                final InputStream in = new FileInputStream(file);
                try {
                    final OutputStream out = resolver.openOutputStream(uri, "wt");
                    if (out == null) {
                        throw new IOException("No output for " + uri);
                    }
                    writeStream(in, out);
                } finally {
                    in.close();
                }
            }
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
            if (inserted) {
                resolver.delete(uri, null, null);
            }
            uri = null;
        }
        return uri;
    }

    private void broadcastError(final String reason) {
        final Intent intent = new Intent();
        intent.setAction("com.altatix.surahalbaqarahmp3.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.altatix.surahalbaqarahmp3.SetRingtoneService.REASON", reason);
        sendBroadcast(intent);
    }
}
