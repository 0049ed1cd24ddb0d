package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Stand-in for EasyHttp's PostRequest: a url-encoded form, or a multipart form when a parameter is a File or a List of them. */
public final class PostRequest extends HttpRequest<PostRequest> {

    private static final MediaType STREAM = MediaType.get("application/octet-stream");

    public PostRequest(LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);
    }

    @Override
    Request createRequest(String url, Map<String, Object> params) {
        boolean multipart = false;
        for (Object value : params.values()) {
            multipart |= value instanceof File || value instanceof List && !((List<?>) value).isEmpty()
                    && ((List<?>) value).get(0) instanceof File;
        }
        MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            List<?> values = entry.getValue() instanceof List ? (List<?>) entry.getValue()
                    : Collections.singletonList(entry.getValue());
            for (Object value : values) {
                if (!multipart) {
                    form.add(entry.getKey(), String.valueOf(value));
                } else if (value instanceof File) {
                    parts.addFormDataPart(entry.getKey(), ((File) value).getName(), RequestBody.create((File) value, STREAM));
                } else {
                    parts.addFormDataPart(entry.getKey(), String.valueOf(value));
                }
            }
        }
        RequestBody body = multipart ? parts.build() : form.build();
        return new Request.Builder().url(url).post(body).build();
    }
}
