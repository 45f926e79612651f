/*
 * Id and name pair set once in the constructor; name has no setter, but id is public and can still
 * be reassigned directly.
 */
package com.nt.bean;

public class Types {

    public String id;
    private String name;

    public Types(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
