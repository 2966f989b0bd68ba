/*
 * OkHttp request body that streams a file in chunks and reports the upload percentage to a
 * FileUploadProgressListener after each chunk is written. The content length is the file size, and
 * the media type is parsed from the given string.
 */
package com.prinorix.network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressiveRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 32 * 1024;

    private final File file;
    private final String contentType;
    private final FileUploadProgressListener listener;

    public ProgressiveRequestBody(File file, String contentType, FileUploadProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once and divides every step, e.g. 65,536 of 102,400 bytes gives 64;
        // an empty file returns -1 on the first read, so there is no division by zero and no
        // progress is reported.
        long fileLength = file.length();
        long uploaded = 0;
        
        try (Source source = Okio.source(file)) {
            long read;

            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                uploaded += read;
                // Flushing pushes each chunk onward before its percentage is reported, so progress
                // tracks bytes written out rather than bytes sitting in the buffer.
                sink.flush();
                int progress = (int) (uploaded * 100 / fileLength) ;
                listener.onProgress(progress);
            }
        }
    }
}
