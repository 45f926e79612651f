/*
 * Carries one video download status, set by the constructor and replaceable through setmType; the
 * enum separates a plain failure from a failure because there is no network.
 */
package com.nt.event;

/**
 * Function
 * 下载视频回调事件
 */
public class DownVideoEvent {

    private eFriendCircleStatus mType;

    public eFriendCircleStatus getmType() {
        return mType;
    }

    public void setmType(eFriendCircleStatus mType) {
        this.mType = mType;
    }

    public DownVideoEvent(eFriendCircleStatus type) {
        this.mType = type;
    }


    public enum eFriendCircleStatus
    {
        /**
         * 下载开始
         */
        downStart,

        /**
         * 下载成功
         */
        downSuccess,

        /**
         * 下载失败
         */
        downFailure,

        /**
         * 没有网络
         */
        downFailureWithNoNet
    }

}
