/*
 * Turns a response string into an object of classOfT.
 */
package com.nt.http.callback;

public interface IGenericsSerializator {
    <T> T transform(String response, Class<T> classOfT);
}
