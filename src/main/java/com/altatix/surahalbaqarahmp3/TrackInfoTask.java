package com.altatix.surahalbaqarahmp3;

import android.os.AsyncTask;

/**
 * The base of the background tasks that get the information shown in the
 * track info dialog. The activity holds the running task, so that cancelling
 * the progress dialog can cancel it.
 *
 * @param <Params> The type of the source handed to execute().
 * @param <Result> The type of the information got.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a track on the main thread once the task is done.
     */
    interface Listener {
        /**
         * @param tags The tags, or null when the source could not be read.
         */
        void onTrackInfo(TrackTags tags);
    }
}
