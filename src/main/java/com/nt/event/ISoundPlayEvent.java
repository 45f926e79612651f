/*
 * Audio playback event pairing a start, buffering or end stage with an id string; both are fixed
 * at construction, since there are no setters.
 */
package com.nt.event;

/**
 * Function
 * 音频回调
 */

public class ISoundPlayEvent {

    private eSound mType;
    private String id;

     public ISoundPlayEvent(eSound type,String id)
     {
         this.mType = type;
         this.id = id;
     }

    public eSound getType()
    {
        return this.mType;
    }

    public String getId() {
        return this.id;
    }

    public enum eSound
    {
        /**
         * 播放开始
         */
        on_play_start,
        /**
         * 播放缓冲
         */
        on_play_buff,
        /**
         * 播放结束
         */
        on_play_end

    }

}
