/*
 * Recording kinds passed to the preview screen; RecordingActivity reports RECORD.
 */
package com.prinorix.videorecording.ui;

public enum RecordType {
    NONE,
    RECORD,
    RENDITION
}
