/*
 * Plays one audio URL at a time through MediaPlayer on a worker thread and animates a View's
 * background while the audio loads and plays. A TimeThread task reposts itself on the TaskHandler
 * every second and, while the state is PREPARED or PLAYING, sends frame numbers 1, 2 and 3 in a
 * loop. The handler turns these into loading frames or playing icons; message 4 shows the stopped
 * icon and message 100 shows an error toast. The start methods launch a PlayerThread, stopPlayer
 * ends playback, and both share mPlayer and mPlayerState under the lock on this player.
 */
package com.nt.audioplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.nt.R;
import com.nt.utils.L;

import java.lang.ref.WeakReference;

public class AudioPlayer {

    /**
     * Last constructed player; getInstance returns it, or null before any player is built.
     */
    public static AudioPlayer mAudioPlayer;
    /**
     * Item id of the current request. stopPlayer and playback errors clear it to "", so a later
     * request with the same id counts as new.
     */
    private String mId;

    private int type;
    /**
     * When true, the handler animates only if the view's tag equals url, so a reused list row
     * showing another item keeps its icon.
     */
    private boolean inList = false;


    public void setView(View view) {
        this.mSplashView = view;
    }

    public void setPlayEndListener(PlayEndListener playEndListener) {
        this.mPlayEndListener = playEndListener;
    }

    public enum PlayerState {
        IDLE, PLAYING, PREPARED, STOPPING
    }

    /**
     * Moves from IDLE to PREPARED when PlayerThread creates the player, to PLAYING once prepare
     * succeeds, and back to IDLE on stop, completion or error.
     */
    private PlayerState mPlayerState = PlayerState.IDLE;
    /**
     * Written under the lock by PlayerThread and stopPlayer; PlayerThread compares it with its own
     * instance to learn whether it was stopped while preparing.
     */
    private       MediaPlayer mPlayer   = null;
    /**
     * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
     * constructs the player, and that thread must have one; all view updates run there.
     */
    private final TaskHandler mHandler  = new TaskHandler(this);
    private Thread       mThread;
    private View         mSplashView;
    private PlayEndListener mPlayEndListener;
    private Context      mContext;
    private String       url;

    //UI执行
    private static class TaskHandler extends Handler {

        /**
         * Weak, so queued messages and the reposting TimeThread do not keep a discarded player
         * alive; once the player is collected, messages are ignored.
         */
        private final WeakReference<AudioPlayer> mAudioPlayer;

        public TaskHandler(AudioPlayer audioPlayer) {
            mAudioPlayer = new WeakReference<AudioPlayer>(audioPlayer);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            AudioPlayer player = mAudioPlayer.get();
            L.e("msg:"+message.what);
            if (player != null) {
                // Error from PlayerThread: shows the toast and the stopped icon. Message 100 then
                // also reaches the else branch below, where neither the switch nor beforeUi has a
                // case for it, so nothing more changes.
                if (message.what == 100) {
                    Toast.makeText(player.mContext, player.mContext.getString(R.string.play_link_error),
                        Toast.LENGTH_SHORT).show();

                    if (player.mSplashView != null) {
                        if(player.type==0){
                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                        }else if(player.type==2){
                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                        }else{
                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                        }
                    }
                }
                // Message 4 comes from stopPlayer and shows the stopped icon whatever the state
                // is.
                if (message.what == 4) {
                    if (player.mSplashView != null) {
                        if(player.type==0){
                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                        }else if(player.type==2){
                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                        }else{
                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                        }
                    }
                } else {
                    if (player.mSplashView != null) {
                        if (!player.inList) {
                            // Frames 1 to 3 show the playing icons only in PLAYING; in PREPARED,
                            // beforeUi shows the loading frames instead.
                            if (player.mPlayerState == PlayerState.PLAYING && player.mSplashView != null) {
                                switch (message.what) { // handler消息
                                    case 1:
                                        if(player.type==0){
                                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon1);
                                        }else if(player.type==2){
                                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon1);
                                        }else{
                                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon1);
                                        }
                                        break;
                                    case 2:
                                        if(player.type==0){
                                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon2);
                                        }else if(player.type==2){
                                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon2);
                                        }else{
                                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon2);
                                        }
                                        break;
                                    case 3:
                                        if(player.type==0){
                                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                                        }else if(player.type==2){
                                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                                        }else{
                                            player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                                        }
                                        break;
                                }
                            }
                            if (player.mPlayerState == PlayerState.PREPARED) {
                                player.beforeUi(message.what);
                            }
                        }else{
                            // The start methods set url before any PlayerThread runs, and frames
                            // or message 100 can only arrive after that, so url is not null here.
                            if(player.url.equals(player.mSplashView.getTag())){
                                if (player.mPlayerState == PlayerState.PLAYING && player.mSplashView != null) {
                                    switch (message.what) { // handler消息
                                        case 1:
                                            if(player.type==0){
                                                player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon1);
                                            }else if(player.type==2){
                                                player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon1);
                                            }else{
                                                player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon1);
                                            }
                                            break;
                                        case 2:
                                            if(player.type==0){
                                                player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon2);
                                            }else if(player.type==2){
                                                player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon2);
                                            }else{
                                                player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon2);
                                            }
                                            break;
                                        case 3:
                                            if(player.type==0){
                                                player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                                            }else if(player.type==2){
                                                player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                                            }else{
                                                player.mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                                            }
                                            break;
                                    }
                                }
                                if (player.mPlayerState == PlayerState.PREPARED) {
                                    player.beforeUi(message.what);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The animation loop starts here and reposts itself every second for as long as this player
     * is reachable, even while the player is idle.
     */
    public AudioPlayer(Context context, View splashView, int type, boolean inList) {
        // The first TimeThread run happens on mThread; every later run is posted to mHandler and
        // runs on its Looper thread.
        this.mSplashView = splashView;
        this.mContext = context;
        mThread = new Thread(new TimeThread(this));
        mThread.start();

        this.type = type;
        this.inList = inList;
        // Overwrites any earlier instance, so getInstance returns the newest player.
        this.mAudioPlayer = this;
    }
    public static AudioPlayer getInstance() {
        if (mAudioPlayer != null) {
            return mAudioPlayer;
        }
        return null;
    }
    public String getPlayingUrl() {
        return url;
    }
    public PlayerState getPlayState() {
        return mPlayerState;
    }

    /**
     * Same as stopPlayer, with any exception printed instead of thrown.
     */
    public void stop() {
        try {
            stopPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The listener is called at once on the calling thread, while message 4 is handled later on
     * the handler's thread.
     */
    private void sendPlayOverMsg() {
        Message msg = new Message();
        msg.what = 4;
        mHandler.sendMessage(msg);
        if(mPlayEndListener!=null){
            mPlayEndListener.onPlayEndListener();
        }
    }

    /**
     * Synchronized with PlayerThread so that mPlayer and the state change together.
     */
    public synchronized void stopPlayer() {
        try {
            if (mPlayer != null) {
                MediaPlayer player = mPlayer;
                // Cleared first, so a PlayerThread still inside prepare sees that mPlayer differs
                // from its own player and releases it instead of starting it.
                mPlayer = null;
                // While still preparing, the worker thread releases the player once prepare returns.
                if (mPlayerState != PlayerState.PREPARED) {
                    try {
                        player.stop();
                    } finally {
                        player.release();
                    }
                }
                // Sent only when a player existed, so a second stop in a row does not notify
                // again.
                sendPlayOverMsg();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // Runs even when stop or release throws, so the player always ends IDLE with no
            // current id.
            mPlayerState = PlayerState.IDLE;
            mId = "";
        }
    }

    /**
     * Toggles an item. A new id stops the current item and starts this one; the same id while
     * preparing is ignored; the same id otherwise stops playback. For example, three calls with id
     * "a" play, stop, then play again, because stopPlayer clears mId to "" in between. A null id
     * throws on equals and is caught below, so nothing plays.
     */
    public void startPlayTaskAudio(String strUrl, View view, String id) {
        try {
            url = strUrl;
            L.e(" strUrl : " + strUrl);
            if (mPlayerState == PlayerState.PREPARED && id.equals(mId)) {
                return;
            }
                if(!id.equals(mId)){
                    stopPlayer();
                    // Blocks the calling thread for one second after stopping and before the old
                    // view is reset.
                    Thread.sleep(1000);
                    // Resets the previous view before mSplashView is switched to the new one.
                    if (mSplashView != null) {
                        if(type==0){
                            mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                        }else if(type==2){
                            mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                        }else{
                            mSplashView.setBackgroundResource(R.drawable.voice_strength_icon3);
                        }
                    }
                    // Id and view are set before the worker starts, so the first frames target the
                    // new view.
                    mId = id;
                    mSplashView = view;
                    playerFileNOw(strUrl);
                }else{
                    stopPlayer();
                }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void runPlayerThread(String strUrl) {
        new Thread(new PlayerThread(strUrl)).start();
    }

    private static class TimeThread implements Runnable {
        /**
         * Cycles 1, 2, 3: after sending 3 it reaches 4 and is reset to 1. It only advances while
         * preparing or playing, so a new playback continues from where the last one paused.
         */
        int iLoop = 1;
        private final WeakReference<AudioPlayer> mAudioPlayer;

        TimeThread(AudioPlayer audioPlayer) {
            mAudioPlayer = new WeakReference<AudioPlayer>(audioPlayer);
        }

        @Override
        public void run() {
            AudioPlayer player = mAudioPlayer.get();
            if (player == null) {
                return;
            }
            Message msg = new Message();
            try {
                if (player.mPlayerState == PlayerState.PLAYING || player.mPlayerState == PlayerState.PREPARED) {
                    msg.what = iLoop;
                    player.mHandler.sendMessage(msg);
                    iLoop++;
                    if (iLoop >= 4) {
                        iLoop = 1;
                    }
                }
                // The loop stops only after the player has been garbage collected and get returns
                // null.
                player.mHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void playerFileNOw(String mLocalPath) {
            runPlayerThread(mLocalPath);
    }

    class PlayerThread implements Runnable {
        String mStrUrl;

        public PlayerThread(String strUrl) {
            this.mStrUrl = strUrl;
        }

        public void run() {
            MediaPlayer player = null;
            try {
                L.e(" mStrUrl : " + mStrUrl);
                Uri uri = Uri.parse(mStrUrl);
                player = new MediaPlayer();
                // State and mPlayer are set before setDataSource and prepare, so frames start and
                // stopPlayer can reach this player while it is still loading.
                synchronized (AudioPlayer.this) {
                    mPlayerState = PlayerState.PREPARED;
                    mPlayer = player;
                }
                player.setDataSource(mContext, uri);
                // The MediaPlayer is created on this thread, which has no Looper, so onCompletion
                // is delivered on the main thread; it ends playback through stopPlayer.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        stopPlayer();
                    }
                });
                // prepare blocks this thread until the source is ready or fails.
                player.prepare();
                synchronized (AudioPlayer.this) {
                    // stopPlayer ran during prepare and skipped release because the state was
                    // PREPARED, so this thread releases the player.
                    if (mPlayer != player) {
                        player.release();
                        return;
                    }
                    player.start();
                    mPlayerState = PlayerState.PLAYING;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (player != null) {
                    player.release();
                    synchronized (AudioPlayer.this) {
                        // A stop or a newer request already replaced this player, so the shared
                        // state must not be reset here.
                        if (mPlayer != player) {
                            return;
                        }
                        mPlayer = null;
                        mPlayerState = PlayerState.IDLE;
                        mId = "";
                    }
                    // Only an exception of exactly this class skips the error message; any other
                    // failure sends message 100.
                    if(e.getClass().equals(IllegalStateException.class)){
                        return;
                    }
                    Message msg = new Message();
                    msg.what = 100;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Toggles without ids. If a player exists, it is stopped and nothing starts; otherwise strUrl
     * starts on the current view. The state is not checked, so a call while preparing also stops.
     */
    public void startPlayerFile(String strUrl) {
        try {
            this.url = strUrl;
            if(mPlayer!=null){
                stopPlayer();
                return;
            }
            playerFileNOw(strUrl);

        } catch (Exception e) {
            e.printStackTrace();
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }
    }


    /**
     * Shows the loading frames f_f, f_s and f_t for frames 1 to 3; any other value leaves the view
     * unchanged.
     */
    private void beforeUi(int what) {
        if (mSplashView != null) {
            switch (what) { // handler消息
                case 1:
                    mSplashView.setBackgroundResource(R.drawable.f_f);
                    break;
                case 2:
                    mSplashView.setBackgroundResource(R.drawable.f_s);
                    break;
                case 3:
                    mSplashView.setBackgroundResource(R.drawable.f_t);
                    break;
            }
        }
    }

    /**
     * Called from stopPlayer, on the thread that called it, whenever a loading or playing player
     * is stopped, including on completion.
     */
    public interface PlayEndListener {
        void onPlayEndListener();
    }
}
