/*
 * Plays one audio resource whose address arrives in the "path" extra, showing a name, a fixed size
 * label, the elapsed time and the total length beside a seek bar. Each play, pause or resume goes
 * through a PlayMusiceAsyn task tagged with an action code. The play action rebuilds the
 * MediaPlayer and a one-second Timer, whose MyTimerTask posts to the handler; the handler then
 * copies the player position into the seek bar and the time label. The static ISPLAYING and
 * COMPLETE flags track whether audio is running and whether the track has ended, and the play
 * button, onStop and the task all read them. Dragging the seek bar pauses playback, seeks, and
 * then restarts it, re-arming the timer if no task is scheduled.
 */
package com.nt.web;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

public class ResourceAudioActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    private String path;
    private String name;
    private String size;
    private int duration;
    private ProgressBar mProgressBar;
    private MediaPlayer mediaPlayer;
    private ImageView play;
    private ImageView mLastButton = null;// 上一曲
    private ImageView mNextmusic = null;// 下一曲
    private TextView musicLongth;// 歌曲长度
    private TextView musicCurrentTime;// 当前播放时间
    /**
     * Static, so the value is shared by every instance of this activity and outlives any one of
     * them. PLAY_MAG's onPreExecute resets it to false before each fresh load.
     */
    private static  boolean ISPLAYING = false;
    /**
     * Set when the completion callback fires, or when a play action ends without ISPLAYING set.
     * While it is true, the play button starts a fresh PLAY_MAG load instead of resuming.
     */
    private static  boolean COMPLETE = false;
    /**
     * Counts milliseconds: its max comes from duration * 1000 and its progress from
     * getCurrentPosition, so a thumb position can go straight to seekTo.
     */
    public static SeekBar timeSeekBar;// 播放进度条

    /**
     * Action codes for PlayMusiceAsyn: PLAY_MAG loads and starts the track from scratch, while
     * PAUSE and CONTINUE act on the player that already exists.
     */
    private static final int PLAY_MAG = 1;
    private static final int PAUSE = 2;
    private static final int CONTINUE = 3;

    /**
     * Each PLAY_MAG load cancels this Timer and replaces it, and the seek-bar listener schedules
     * onto whichever instance is current.
     */
    private Timer mTimer = new Timer();
    /**
     * Null whenever no periodic update is scheduled; the seek listener checks it to decide whether
     * to schedule a new task.
     */
    private MyTimerTask timerTask ;

    /**
     * 时间进度条
     */
    Handler handler = new Handler() {
        // Runs on the main thread for each timer tick. The position is in milliseconds and time is
        // in whole seconds, e.g. 65400 ms gives time 65. When time equals duration, the icon
        // switches to pause and the periodic task is cancelled, so ticks stop at the end.
        public void handleMessage(Message msg) {
            int audioCurrentTime = getAudioCurrentTime();
            // A zero position, as with no player, leaves the labels untouched.
            if (audioCurrentTime > 0) {
                int time = audioCurrentTime / 1000;
                if (time == duration) {
                    play.setImageResource(R.drawable.pause_icon);
                }
                musicCurrentTime.setText(getAudioLong(audioCurrentTime));
                timeSeekBar.setProgress(audioCurrentTime);

                if (duration > 0 && time == duration && timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                    mTimer.purge();
                }
            }
        }

    };

    /**
     * 拖动时间进度
     */
    public SeekBar.OnSeekBarChangeListener mySeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // On release, seeks to the final thumb position and resumes playback even if it was paused
        // before the drag. It clears COMPLETE so that the next press of the play button pauses
        // instead of reloading.
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = timeSeekBar.getProgress();
            musicCurrentTime.setText(getAudioLong(progress));
            mediaPlayer.seekTo(progress);
            mediaPlayer.start();
            ISPLAYING = true;
            COMPLETE = false;
            play.setImageResource(R.drawable.play_icon1);
            if (timerTask == null) {
                timerTask = new MyTimerTask();
                mTimer.schedule(timerTask, 1000, 1000);
            }
        }

        // Pausing while the thumb moves keeps the player from advancing between the seekTo calls
        // made in onProgressChanged.
        public void onStartTrackingTouch(SeekBar seekBar) {
            mediaPlayer.pause();// 播放器暂停
        }

        // Fires both for user drags and for the handler's setProgress calls. Only user drags seek;
        // otherwise every tick would seek the player to its own position.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            musicCurrentTime.setText(getAudioLong(progress));
            if (fromUser) {// user is seeking the media
                mediaPlayer.seekTo(progress);// mediaPlayer允许从当前位置执行回放
            }
        }
    };

    /**
     * Runs on the Timer's background thread and only posts a message, which leaves all view
     * updates to the handler on the main thread.
     */
    class MyTimerTask extends TimerTask {
        public void run() {

            if (mediaPlayer == null) {
                return;
            } else {
                handler.sendEmptyMessage(0);
            }

        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // doInBackground URL-decodes this address twice before using it as the data source.
        path = getIntent().getStringExtra("path");
        timeSeekBar = (SeekBar) findViewById(R.id.seekbar);
        play = (ImageView) findViewById(R.id.play);
        mLastButton = (ImageView) findViewById(R.id.iv_share);
        mNextmusic = (ImageView) findViewById(R.id.iv_download);
        musicCurrentTime = (TextView) findViewById(R.id.music_current_time);
        musicLongth = (TextView) findViewById(R.id.music_longth);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText("资源音频");
        play.setOnClickListener(this);
        mLastButton.setOnClickListener(this);
        mNextmusic.setOnClickListener(this);

        findViewById(R.id.rl_left_back).setOnClickListener(this);

        timeSeekBar.setOnSeekBarChangeListener(mySeekBarChangeListener); // 设置播放进度条
        // A max of 1 holds until the play action sets the track length in milliseconds.
        timeSeekBar.setMax(1);
        timeSeekBar.setProgress(0);



        name = "龙的传人";
        // Seconds, the track's own length once the player has prepared it. The SeekBar max and
        // the end-of-track checks all multiply or compare against this value.
        duration = 0;
        size =  "3.23MB";

        TextView mName = (TextView) findViewById(R.id.tv_audio_name);
        mName.setText(name);

        TextView mSize = (TextView) findViewById(R.id.tv_audio_size);
        mSize.setText(size);



        // Starts loading and playing at once; the progress bar shown in onPreExecute stays visible
        // until onPostExecute.
        new PlayMusiceAsyn(PLAY_MAG).execute("");
    }

    /**
     * 总时长格式化，eg 01:50:56
     *
     * @param audioCurrentTime 总时长，秒
     */
    private String getAudioMillisecond(int audioCurrentTime) {
        // Takes seconds, unlike getAudioLong, which takes milliseconds. For example, 3725 s gives
        // 62 minutes, so hour 1, minu 2 and second 5, printed as 01:02:05. Each field is
        // zero-padded to two digits, and hours of 100 or more print in full.
        int time = audioCurrentTime / 60; // 总共有多少分钟
        int second = audioCurrentTime % 60; // 秒
        int hour = time / 60; // 总共有多少小时
        int minu = time % 60; // 除去小时，还剩余多少分钟
        StringBuilder sb = new StringBuilder();
        sb.append(hour > 0 ? (hour >= 10 ? hour : "0" + hour) + ":" : "00:");
        sb.append(minu > 0 ? (minu >= 10 ? minu : "0" + minu) + ":" : "00" + ":");
        sb.append(second > 0 ? (second >= 10 ? second : "0" + second) + "" : "00");
        return sb.toString();
    }

    /**
     * 当前播放时间，毫秒
     */
    private int getAudioCurrentTime() {
        // Returns 0 once onDestroy or the back button has released the player, so late timer
        // messages leave the display alone.
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    protected void onStop() {
        // 播放器不为空，正在播放，但不是播放完成之后
        if (mediaPlayer != null && ISPLAYING && !COMPLETE) {
            play.setImageResource(R.drawable.pause_icon);
            // The pause goes through the task just like a button press. ISPLAYING is also cleared
            // here, so the flag is false at once rather than after the background pause.
            new PlayMusiceAsyn(PAUSE).execute("");
            ISPLAYING = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Reset and release free the player. Nulling the field makes the timer task and
        // getAudioCurrentTime treat playback as gone.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * 时长格式化,eg 01:50:56
     *
     * @param time 时长，毫秒
     */
    private String getAudioLong(long time) {
        // Integer division drops the sub-second part, e.g. 125999 ms becomes 125 s and prints as
        // 00:02:05.
        int audioCurrentTime = (int) (time / 1000);
        int time2 = audioCurrentTime / 60; // 总共有多少分钟
        int second = audioCurrentTime % 60; // 秒
        int hour = time2 / 60; // 总共有多少小时
        int minu = time2 % 60; // 除去小时，还剩余多少分钟

        StringBuilder sb = new StringBuilder();
        sb.append(hour > 0 ? (hour >= 10 ? hour : "0" + hour) + ":" : "00:");
        sb.append(minu > 0 ? (minu >= 10 ? minu : "0" + minu) + ":" : "00" + ":");

        sb.append(second > 0 ? (second >= 10 ? second : "0" + second) + "" : "00");

        return sb.toString();
    }

    /**
     * 在后台执行播放、暂停和继续播放
     */

    public class PlayMusiceAsyn extends AsyncTask<String, Integer, Integer> {

        /**
         * Fixed for each task instance, so every press creates and executes a new task.
         */
        int action = 0;

        public PlayMusiceAsyn(int action) {
            this.action = action;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 此方法在主线程中调用，可以刷新UI
            mProgressBar.setVisibility(View.GONE);
            // After a successful load, duration holds the prepared track's length in seconds. If
            // loading threw, it keeps its earlier value.
            if (action == PLAY_MAG) {
                musicLongth.setText(getAudioMillisecond(duration));
            }
            // ISPLAYING shows whether start() was reached. If setDataSource or prepare threw, it
            // stays false, the icon shows pause, and COMPLETE is set so the next press retries the
            // full load.
            if (action == PLAY_MAG && ISPLAYING) {
                play.setImageResource(R.drawable.play_icon1);
            } else if (action == PLAY_MAG) {
                play.setImageResource(R.drawable.pause_icon);
                COMPLETE = true;
            }

            super.onPostExecute(result);
        }

        /**
         * Runs on the main thread before doInBackground. For a play action it clears both flags
         * and rewinds the bar, so a replay starts from zero.
         */
        protected void onPreExecute() {
            if (action == PLAY_MAG) {
                COMPLETE = false;
                ISPLAYING = false;
                mProgressBar.setVisibility(View.VISIBLE);
                timeSeekBar.setProgress(0);
            }
            // 有总时长则使用，否则取播放器的时长
            if (duration > 0) {
                musicLongth.setText(getAudioMillisecond(duration));
            } else if (mediaPlayer != null) {
                musicLongth.setText(getAudioLong(mediaPlayer.getDuration()));
            }
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String urlPath = path;
            try {
                if (action == PLAY_MAG) {

                    // A cancelled java.util.Timer accepts no new tasks, so the old one is dropped
                    // and a fresh Timer and task are made below.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                        mTimer = null;

                        if (timerTask != null) {
                            timerTask.cancel();
                            timerTask = null;
                        }


                    }
                    // Releasing the previous player first means a replay or reload does not keep
                    // the old player's resources alive.
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();// 重置状态
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    // Ticks start one second from now and repeat every second, possibly while
                    // prepare() is still blocking; the handler ignores them while the position is
                    // 0.
                    timerTask =  new MyTimerTask();
                    mTimer = new Timer();
                    mTimer.schedule(timerTask, 1000, 1000);
                    MediaPlayer player = new MediaPlayer();
                    mediaPlayer = player;
                    // Decoding twice turns a value that was percent-encoded twice into a plain
                    // address, e.g. %2520 becomes %20 and then a space.
                    player.setDataSource(URLDecoder.decode(URLDecoder.decode(urlPath, "UTF-8"), "UTF-8"));
                    // prepare() blocks until the source is ready, which is why loading runs on the
                    // task's background thread.
                    player.prepare();
                    // Truncated to whole seconds: 215400 ms gives 215.
                    duration = player.getDuration() / 1000;
                    player.start();
                    ISPLAYING = true;

                    // 设置播放器监听缓冲
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer arg0) {
                            ISPLAYING = true;
                            play.setImageResource(R.drawable.play_icon1);

                        }
                    });
                    // On completion, the bar briefly shows the full length and then rewinds to 0,
                    // while the time label keeps the end time. COMPLETE makes the next play press
                    // reload from the start.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer arg0) {
                            timeSeekBar.setProgress(duration * 1000);
                            musicCurrentTime.setText(getAudioLong(duration * 1000));
                            play.setImageResource(R.drawable.pause_icon);
                            timeSeekBar.setProgress(0);
                            ISPLAYING = false;
                            COMPLETE = true;
                            // The try guards the cancel calls, because the handler may already
                            // have cancelled and nulled timerTask on reaching the end.
                            try {
                                timerTask.cancel();
                                timerTask = null;
                                mTimer.purge();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    // The bar's max is in milliseconds. When the seconds value is 0, e.g. for a
                    // track under one second, the player's own millisecond length is used instead.
                    if (duration > 0) {
                        timeSeekBar.setMax(duration * 1000);
                    } else if (mediaPlayer != null) {
                        timeSeekBar.setMax(mediaPlayer.getDuration());
                    }
                } else if (action == PAUSE) {// 暂停
                    ISPLAYING = false;
                    mediaPlayer.pause();
                } else if (action == CONTINUE) {
                    mediaPlayer.start();
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is always 1 and onPostExecute does not read it; the outcome travels
            // through the flags instead.
            return 1;

        }

    }

    private void frontMusic() {

    }

    public void NextMusic() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back: {
                // Back releases the player before finishing, so playback stops at once instead of
                // waiting for onDestroy.
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                finish();
                break;
            }
            case R.id.play:
                // There are three states: playing and unfinished pauses, paused resumes, and
                // finished reloads through PLAY_MAG, whose onPreExecute clears COMPLETE.
                if (ISPLAYING && !COMPLETE) {
                    play.setImageResource(R.drawable.pause_icon);
                    new PlayMusiceAsyn(PAUSE).execute("");
                    ISPLAYING = false;
                } else if (!COMPLETE) {
                    play.setImageResource(R.drawable.play_icon1);
                    new PlayMusiceAsyn(CONTINUE).execute("");
                    ISPLAYING = true;
                } else if (COMPLETE) {
                    play.setImageResource(R.drawable.play_icon1);
                    new PlayMusiceAsyn(PLAY_MAG).execute("");
                }
                break;
            case R.id.iv_share:
                frontMusic();
                break;
            case R.id.iv_download:
                NextMusic();
                break;
        }
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_resource_audio;
    }

}
