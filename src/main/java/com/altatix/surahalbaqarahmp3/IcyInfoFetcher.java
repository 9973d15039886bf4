package com.altatix.surahalbaqarahmp3;

/**
 * Names the listener that Audio133902$16 implements. Nothing fetches through
 * it; ShoutcastInfoTask reads the stream status.
 */
interface IcyInfoFetcher {

    /**
     * Receives a stream's status.
     */
    interface Listener {
        /**
         * @param info The stream's status.
         */
        void onIcyInfo(ShoutcastInfo info);

        /**
         * @param statusHtml The status page's uri.
         * @param code The status code.
         */
        void onStatus(String statusHtml, int code);
    }
}
