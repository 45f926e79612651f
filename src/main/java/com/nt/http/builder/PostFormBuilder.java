/*
 * Collects form params and files for a POST, and build() hands both, with the id, to
 * PostFormRequest.
 */
package com.nt.http.builder;

import com.nt.http.request.PostFormRequest;
import com.nt.http.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A form post; a multipart one when files are added. */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    /**
     * The list is passed to PostFormRequest without a copy, and the body is made only when the
     * call runs, so files added after build() still end up in it.
     */
    private List<FileInput> files = new ArrayList<>();

    @Override
    public RequestCall build() {
        return new PostFormRequest(url, null, params, null, files, id).build();
    }

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new FileInput(name, filename, file));
        return this;
    }

    public static class FileInput {
        public String key;
        public String filename;
        public File file;

        /**
         * name is stored as key, which becomes the form field name of the part.
         */
        public FileInput(String name, String filename, File file) {
            this.key = name;
            this.filename = filename;
            this.file = file;
        }
    }
}
