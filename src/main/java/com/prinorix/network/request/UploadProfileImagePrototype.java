/*
 * Builds a multipart POST that uploads one JPEG file, such as a profile image. Callers set the
 * file and the file name through the chained setters. build then posts a single form-data field
 * named attachments to the base URI.
 */
package com.prinorix.network.request;

import android.net.Uri;

import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.NetworkRequest;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UploadProfileImagePrototype extends RequestPrototype {
    private String filename;
    /**
     * Must be set before build, because the body is created from it at that point.
     */
    private File sourceFile;
    //---------------- Builders -----------------------------------------------------------------------------------------------------------------------------------------------

    private UploadProfileImagePrototype(Network network, NetworkRequest sourceRequest, Uri baseUri) {
        super(network, sourceRequest, baseUri);
    }

    public static UploadProfileImagePrototype buildFrom(RequestPrototype sourcePrototype) {
        return new UploadProfileImagePrototype(
                sourcePrototype.getNetwork(),
                sourcePrototype.getSourceRequest(),
                sourcePrototype.getBaseUri()
        );
    }

    public UploadProfileImagePrototype setSourceFile(File val) {
        sourceFile = val;
        return this;
    }
    public UploadProfileImagePrototype setFilename(String val) {
        filename = val;
        return this;
    }

    @Override
    public Request build() {
        // Only the URI carries parameters here; the body holds just the file.
        addParamsToUriBuilder();

        return  getRequestBuilder()
                .post(createBody())
                .url(getUriBuilder().toString())
                .build();
    }

    private MultipartBody createBody() {
        // The media type is always image/jpeg, whatever the file holds; the file name goes into
        // the part's Content-Disposition header.
        return new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("attachments",
                filename,
                RequestBody.create(MediaType.parse("image/jpeg"), sourceFile)).build();
    }
}
