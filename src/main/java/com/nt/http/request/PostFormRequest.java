/*
 * Turns params and files into a POST body. With no files it is a url-encoded form; otherwise it is
 * multipart/form-data, with the params first and then the files in list order.
 */
package com.nt.http.request;

import com.nt.http.builder.PostFormBuilder;

import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/** A form body, or multipart/form-data with one part per param and per file when there are files. */
public class PostFormRequest extends OkHttpRequest {
    private List<PostFormBuilder.FileInput> files;

    public PostFormRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, List<PostFormBuilder.FileInput> files, int id) {
        super(url, tag, params, headers, id);
        this.files = files;
    }

    @Override
    protected RequestBody buildRequestBody() {
        // An empty file list counts as no files, so a plain form body is sent.
        if (files == null || files.isEmpty()) {
            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
            return builder.build();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        for (PostFormBuilder.FileInput fileInput : files) {
            // The type comes from the filename's extension, not from the file's contents. An
            // unmapped name such as data.xyz gives null, which falls back to
            // application/octet-stream.
            String contentType = URLConnection.getFileNameMap().getContentTypeFor(fileInput.filename);
            // The file is read when OkHttp writes the body, not here, so it must still exist when
            // the call is sent.
            RequestBody fileBody = RequestBody.create(MediaType.parse(contentType == null ? "application/octet-stream" : contentType), fileInput.file);
            builder.addFormDataPart(fileInput.key, fileInput.filename, fileBody);
        }
        return builder.build();
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        // Uses the builder set up in the constructor, so the URL, tag and headers carry over.
        return builder.post(requestBody).build();
    }
}
