/*
 * Implements IGenericsSerializator; transform returns null for every response string and target
 * class.
 */
package com.nt.http.utils;

import com.nt.http.callback.IGenericsSerializator;

public class JsonGenericsSerializator implements IGenericsSerializator {

    @Override
    public <T> T transform(String response, Class<T> clazz) {
        return null;
    }
}
