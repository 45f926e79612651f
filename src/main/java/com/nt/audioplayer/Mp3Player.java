/*
 * Plays an audio URL on a new thread for each request, reusing one MediaPlayer, and reports
 * progress through EventBus as ISoundPlayEvent messages carrying the item id: buffering, start and
 * end. bIsRuning marks a request in progress, and play drops any new request while it is set. The
 * constructor registers the static instance that getInstance returns.
 */
package com.nt.audioplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.nt.event.ISoundPlayEvent;

import org.greenrobot.eventbus.EventBus;

public class Mp3Player {
    private Thread mLoginThread;
    private MediaPlayer player;
    private boolean                          bIsRuning;
    private String                           mId;
    public  static Mp3Player mp3Player;
    public Mp3Player() {
        mId = "";
        mp3Player = this;
    }
    public static Mp3Player getInstance(){
        if(mp3Player != null){
            return  mp3Player;
        }
        return null;
    }
    public void play(final String url, final Context ctx, final String id) {
        mLoginThread = new Thread(new Runnable() {
            public void run() {
                bIsRuning = true;
                try {
                    if (player == null) {
                        player = new MediaPlayer();
                    }
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    // Switching to a different id first posts an end event for the previous one;
                    // an empty or null mId means nothing was playing.
                    if(mId != null && mId.length()>0 && !mId.equals(id)){
                        EventBus.getDefault().post(new ISoundPlayEvent(ISoundPlayEvent.eSound.on_play_end, mId));
                    }
                    mId = id;
                    EventBus.getDefault().post(new ISoundPlayEvent(ISoundPlayEvent.eSound.on_play_buff, mId));
                    player.setOnCompletionListener(new MyPlayerListener());
                    // reset returns the player to its idle state, so setDataSource can be called
                    // again on a reused player.
                    player.reset();
                    Uri uri = Uri.parse(url);
                    player.setDataSource(ctx, uri);
                    player.prepare();
                    player.start();
                    EventBus.getDefault().post(new ISoundPlayEvent(ISoundPlayEvent.eSound.on_play_start, mId));
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new ISoundPlayEvent(ISoundPlayEvent.eSound.on_play_end, mId));
                }
                bIsRuning = false;
            }


        });
        // Checked after the thread is built, so a request made while another is loading is
        // discarded without any event.
        if (bIsRuning == false) {
            mLoginThread.start();
        }
    }

    public Boolean isPlaying(String id) {
        if (player != null) {
            // Completion leaves player and mId in place, but this then returns false because the
            // MediaPlayer is no longer playing.
            if (player.isPlaying() && mId.equals(id)) {
                return  true;
            }else{
                return  false;
            }
        }
        return false;
    }

    /**
     * Releases and drops the player, so the next play builds a new one.
     */
    public void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.release();
                EventBus.getDefault().post(new ISoundPlayEvent((ISoundPlayEvent.eSound.on_play_end),mId));
                player = null;
                mId = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final class MyPlayerListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Keeps player and mId, so the next play reuses this player after reset.
            EventBus.getDefault().post(new ISoundPlayEvent((ISoundPlayEvent.eSound.on_play_end),mId));
        }
    }
}
