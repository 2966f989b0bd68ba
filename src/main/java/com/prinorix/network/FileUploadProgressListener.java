/*
 * Receives upload progress as a whole percentage of the file sent.
 */
package com.prinorix.network;

public interface FileUploadProgressListener {

    void onProgress(int percent);
}
