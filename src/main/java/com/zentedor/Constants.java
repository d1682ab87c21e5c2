package com.zentedor;

/**
 * All constants used in application
 */
public interface Constants {
    /**
     * HLS playlist (.m3u8) address of the live channel.
     */
    String STREAM_LINK = "http://www.stream-host.example/live/channel/index.m3u8";

    /**
     * All constants about the requests
     */
    interface Requests {
        /**
         * Request codes that tell permission results apart; each must be distinct.
         */
        int READ_PHONE_STATE_WRITE_EXTERNAL_STORAGE = 100;
        int LOCATION_PERMISSION_REQUEST_CODE = 101;
    }
}
