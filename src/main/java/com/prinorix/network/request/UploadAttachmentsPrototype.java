/*
 * Builds a multipart form POST that carries uploaded files together with text fields. Every field
 * goes into the parts list: the constructor copies in the source request's parameters,
 * putParameter adds text fields and addPart adds files. build then turns the list, in insertion
 * order, into a form-data body posted to the base URI. Parts added after a build call appear only
 * in later builds.
 */
package com.prinorix.network.request;

import android.net.Uri;

import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.NetworkRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UploadAttachmentsPrototype extends RequestPrototype {

    /**
     * Filled from the constructor onward and never cleared, so each build sends everything added
     * so far.
     */
    private final List<MultipartBody.Part> parts = new ArrayList<>();

    //---------------- Builders -----------------------------------------------------------------------------------------------------------------------------------------------

    private UploadAttachmentsPrototype(Network network, NetworkRequest sourceRequest, Uri baseUri) {
        super(network, sourceRequest, baseUri, false);
        // Runs here, after super returns, because the parts list field is assigned only once the
        // superclass constructor has finished.
        loadCombinedRequestParameters(network);
    }

    public static UploadAttachmentsPrototype buildFrom(RequestPrototype sourcePrototype) {
        return new UploadAttachmentsPrototype(
                sourcePrototype.getNetwork(),
                sourcePrototype.getSourceRequest(),
                sourcePrototype.getBaseUri()
        );
    }

    //---------------- Public methods -----------------------------------------------------------------------------------------------------------------------------------------

    public void addPart(String fileName, MediaType mediaType, File sourceFile) {
        // Every file shares the field name attachments, so several calls send repeated fields
        // under one name; OkHttp reads the file when the body is written, not here.
        parts.add(MultipartBody.Part.createFormData("attachments", fileName, RequestBody.create(mediaType, sourceFile)));
    }

    //---------------- Overridden methods -------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public RequestPrototype putParameter(String name, Object value) {
        // Parameters go into the body as form fields, not the query string; String.valueOf turns 1
        // into "1" and null into "null".
        parts.add(MultipartBody.Part.createFormData(name, String.valueOf(value)));
        return this;
    }

    @Override
    protected void loadCombinedRequestParameters(Network network) {
        loadDefaultParams(network);
        for(Map.Entry<String, String> param : getSourceRequest().getParameters().entrySet()) {
            parts.add(MultipartBody.Part.createFormData(param.getKey(), param.getValue()));
        }
    }

    @Override
    public Request build() {
        addParamsToUriBuilder();

        return getRequestBuilder()
                .post(createBody())
                .url(getUriBuilder().toString())
                .build();
    }

    private MultipartBody createBody() {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        // FORM gives the body the multipart/form-data content type.
        multipartBuilder.setType(MultipartBody.FORM);

        for(MultipartBody.Part part : parts) {
            multipartBuilder.addPart(part);
        }

        return multipartBuilder.build();
    }

}
