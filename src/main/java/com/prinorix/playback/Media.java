/*
 * Groups lowercase string identifiers for video encodings and delivery formats in two nested
 * holders whose private constructors prevent instantiation.
 */
package com.prinorix.playback;

/**
 * Stands for video constants: Encoding, Format.
 */
public final class Media {

    public static final class VideoEncoding {
        public static final String H264 = "h264";
        public static final String H265 = "h265";

        private VideoEncoding() {
        }
    }

    public static final class DeliveryFormat {
        public static final String MP4 = "mp4";
        public static final String MPD = "mpd";
        public static final String HLS = "hls";
        public static final String SL = "sl";

        private DeliveryFormat() {
        }
    }
}
