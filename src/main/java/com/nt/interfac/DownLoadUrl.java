/*
 * One callback carrying the url, file name and size, all as strings.
 */
package com.nt.interfac;

/** Receives a download a web page asks for through the JS bridge. */
public interface DownLoadUrl {
    void getDownLoadUrl(String url, String fileName, String size);
}
