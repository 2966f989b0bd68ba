/*
 * Builds a multipart POST that uploads one file, such as a video, with progress reporting. The
 * chained setters store the file, its content type, the form field name, the file name and a
 * listener. build then wraps them in a ProgressiveRequestBody inside a single form-data part and
 * posts it to the base URI. Every setter should be called before build, since the body is created
 * from these fields at that point.
 */
package com.prinorix.network.request;

import android.net.Uri;

import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.FileUploadProgressListener;
import com.prinorix.network.ProgressiveRequestBody;

import java.io.File;

import okhttp3.MultipartBody;
import okhttp3.Request;

public class UploadVideoRequestPrototype extends RequestPrototype {
    private File sourceFile;
    private String contentType;
    private FileUploadProgressListener progressListener;
    private String filename;
    /**
     * Form field name for the file, set through setDataPartName; unlike the attachments and
     * profile image builders, it is not fixed.
     */
    private String partname;
    //---------------- Builders -----------------------------------------------------------------------------------------------------------------------------------------------

    private UploadVideoRequestPrototype(Network network, NetworkRequest sourceRequest, Uri baseUri) {
        super(network, sourceRequest, baseUri);
    }

    public static UploadVideoRequestPrototype buildFrom(RequestPrototype sourcePrototype) {
        return new UploadVideoRequestPrototype(
                sourcePrototype.getNetwork(),
                sourcePrototype.getSourceRequest(),
                sourcePrototype.getBaseUri()
        );
    }

    public UploadVideoRequestPrototype setSourceFile(File val) {
        sourceFile = val;
        return this;
    }
    public UploadVideoRequestPrototype setContentType(String val) {
        contentType = val;
        return this;
    }
    public UploadVideoRequestPrototype setProgressListener(FileUploadProgressListener val) {
        progressListener = val;
        return this;
    }
    public UploadVideoRequestPrototype setFilename(String val) {
        filename = val;
        return this;
    }
    public UploadVideoRequestPrototype setDataPartName(String val) {
        partname = val;
        return this;
    }

    @Override
    public Request build() {
        addParamsToUriBuilder();

        return  getRequestBuilder()
                .post(createBody())
                .url(getUriBuilder().toString())
                .build();
    }

    private MultipartBody createBody() {
        // The content type and listener go to ProgressiveRequestBody, which becomes the part's
        // body; the listener is passed as it stands, even if it was never set.
        return new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(partname, filename,
                new ProgressiveRequestBody(sourceFile, contentType, progressListener)).build();
    }
}
