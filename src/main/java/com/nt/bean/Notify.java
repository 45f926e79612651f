/*
 * A record with public empno, title and InformationType fields, and a toString that prints all
 * three.
 */
package com.nt.bean;

import com.nt.im.InformationType;

public class Notify {

    public String empno;
    public String title;
    public InformationType informationType;

    @Override
    public String toString() {
        return "Notify{empno=" + empno + ", title=" + title + ", informationType=" + informationType + "}";
    }
}
