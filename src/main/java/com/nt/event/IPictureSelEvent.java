/*
 * Picture event holding a path and an int flag; the one-argument constructor leaves the flag at
 * Java's default of 0.
 */
package com.nt.event;

/**
 * Function
 * 图片回调
 */

public class IPictureSelEvent {
    private String mPath;
    private int mFlagShot;

    public IPictureSelEvent(String path)
    {
        this.mPath = path;
    }

    public IPictureSelEvent(String path, int flag)
    {
        this.mPath = path;
        this.mFlagShot = flag;
    }

    public String getPath()
    {
        return this.mPath;
    }

    public int getmFlagShot()
    {
        return this.mFlagShot;
    }



}
