/*
 * One callback, which receives the mode from the page as a string.
 */
package com.nt.interfac;

/** Receives the back-button mode a web page reports through the JS bridge. */
public interface BackType {
    void backType(String back_type);
}
