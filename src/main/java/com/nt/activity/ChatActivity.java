/*
 * Runs one conversation screen: it reads the partner or group id from the launch intent, fills a
 * vertical LinearLayout inside a ScrollView with one inflated row per stored message, and builds
 * outgoing text, voice, picture, video and file messages that it hands to SyncMessageThread. Every
 * row carries its MessageInfo as the view tag, and findViewByMessageId, showTimeItem, showDialog
 * and the EventBus handlers all use that tag to find and update rows. New messages and status
 * changes arrive through EventBus subscribers on the main thread; older history comes from the
 * swipe-to-refresh gesture, first from the local database and then through a posted load request.
 * Lifecycle callbacks keep the shared KernelHouse state (current chat id, account type, home-key
 * flag) in step with whether this screen is showing. Bottom panels for voice recording, emoji
 * pages and a multi-select photo strip are opened from onClick, and each one closes the others.
 */
package com.nt.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nt.R;
import com.nt.adapter.ExpressionGvAdapter;
import com.nt.adapter.MixtureTextAdapter;
import com.nt.adapter.SelectPicAdapter;
import com.nt.application.App;
import com.nt.audioplayer.AudioPlayer;
import com.nt.audioplayer.Mp3Player;
import com.nt.audiorecorder.AudioRecorderUtils;
import com.nt.audiorecorder.PopupWindowFactory;
import com.nt.audiorecorder.TimeUtils;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ClusterInfo;
import com.nt.bean.ContactsInfo;
import com.nt.bean.MessageInfo;
import com.nt.bean.MixtureText;
import com.nt.camera.Camera2RecordActivity;
import com.nt.camera.MediaUtils;
import com.nt.db.DBManager;
import com.nt.event.AsyEvent;
import com.nt.event.DownVideoEvent;
import com.nt.event.IChatEvent;
import com.nt.event.IContactsEvent;
import com.nt.event.IMessageEvent;
import com.nt.event.IMsgEvent;
import com.nt.event.ISoundPlayEvent;
import com.nt.event.MessageEvent;
import com.nt.file.explorer.FileActivity;
import com.nt.imagefromlocal.AlbumHelper;
import com.nt.imagefromlocal.ImageBucket;
import com.nt.imagefromlocal.ImageItem;
import com.nt.kernel.KernelHouse;
import com.nt.permission.Acp;
import com.nt.permission.AcpListener;
import com.nt.permission.AcpOptions;
import com.nt.thread.SyncMessageThread;
import com.nt.utils.DateUtil;
import com.nt.utils.DateUtils;
import com.nt.utils.DiskCacheUtils;
import com.nt.utils.ExpressionUtil;
import com.nt.utils.FileChooseUtil;
import com.nt.utils.FileSizeUtil;
import com.nt.utils.FileUtils;
import com.nt.utils.ImageTools;
import com.nt.utils.L;
import com.nt.utils.LoadLocalImageUtil;
import com.nt.utils.MixtureTextUtil;
import com.nt.utils.SPUtils;
import com.nt.utils.T;
import com.nt.utils.ToastUtils;
import com.nt.view.HorizontalListView;
import com.nt.view.ListViewInScrollView;
import com.nt.view.RoundedImageView;
import com.nt.web.WebViewActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick handler serves every button and switches on the view id. onRefresh is the pull-down
 * gesture on the SwipeRefreshLayout and prepends older rows above the current top row.
 */
public class ChatActivity extends BaseSwipeBackCompatActivity implements OnClickListener, OnRefreshListener {

    /**
     * Number of emoji drawables. getExpressRcIds looks up that many resources named f000 to f106,
     * and showExpressionWindow divides this count into pages.
     */
    public static final int EXPRESS_COUNTS = 107;
    public static final int REQUEST_CHATTING_RECORDS = 1002;// 聊天信息查询返回刷新会话列表
    public final static int REQUEST_CAMERA2_RECORD = 200;// 录制视频
    public final static int REQUEST_CAMERA2_IMAGE = 201;// 拍照发送消息

    /**
     * Request code passed by systemFile. onActivityResult does not test it; a picked file is
     * handled by the RESULT_OK branch, which reads the returned Uri.
     */
    private static final int REQUEST_CHOOSE_FILE = 1001;

    /**
     * Id of the contact or group on screen. Incoming and outgoing messages are shown only when
     * their toJid, after trimming, equals this value, and onResume stores it in KernelHouse as the
     * chat in front.
     */
    public String mJid;
    /**
     * Main-thread handler that runs the delayed scroll runnables. onDestroy removes the pending
     * bottom scroll so it cannot run after the rows are cleared.
     */
    private final Handler mBottomHandler = new Handler();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageButton addRoster;
    /**
     * Shared between the long-press dialog and the resend taps. The dialog's buttons read it when
     * tapped, so a message chosen later replaces the one an earlier listener would use.
     */
    private MessageInfo mCurSelMessage;// 当前操作的消息
    private EditText etContent;
    private Button btnSend;
    private RelativeLayout rlRecording;// 按住说话
    private ImageButton ibRecording;
    /**
     * True from recorderAudio until the recorder stops or is cancelled. While true, onUpdate
     * writes the elapsed seconds into tvSeconds.
     */
    private boolean isRecording;// 录音状态
    /**
     * Last elapsed recording time in milliseconds reported by onUpdate. onStop passes it to
     * sendSoundMessage as the duration.
     */
    private long mCurrent;
    private TextView tvSeconds;
    private TextView tvTitle;
    /**
     * Holds the message rows in display order, top to bottom. Each child's tag is its MessageInfo
     * once addItem or addReverseItem has finished.
     */
    private LinearLayout mListView;
    private ScrollView mScrollView;
    public LayoutInflater mInflater;
    /**
     * Plays the music-type file rows (type 21). It is given the message id so ISoundPlayEvent
     * updates can find the row.
     */
    private Mp3Player mp3Player = new Mp3Player();
    /**
     * Plays voice clips and notification audio. It is created in initViewsAndEvents and stopped
     * before other screens are opened or a new recording starts.
     */
    private AudioPlayer mPlayer;// 播放录音
    /**
     * Round head-photo options with a 20 dp corner radius and a head_icon placeholder, used by
     * showItemHeadPhoto.
     */
    private DisplayImageOptions options;
    /**
     * Options for picture and video thumbnails: RGB_565 decoding and integer sub-sampling keep the
     * bitmaps small in memory.
     */
    private DisplayImageOptions optionsImage;

    private View viewpagerLayout;
    private RelativeLayout expressSpotLayout;// viewpager小圆点
    private ViewPager viewPager;

    private LinearLayout selectSysPic;// 从系统中选择图片
    private HorizontalListView multiSelectPic;// 底部显示相册图片
    private SelectPicAdapter selectPicAdapter;
    private List<ImageBucket> dataList;

    /**
     * Paths of the photos ticked in the bottom strip, in tick order. send_pic sends them and
     * closeSelectPic clears them.
     */
    private List<String> selectedList = new ArrayList<String>();
    /**
     * Count of ticked photos, capped at 9 by itemUIOperate. It drives the send_pic label and
     * background.
     */
    private int selectedCount = 0;
    /**
     * Every photo found by AlbumHelper. multiSelectPic refills it and the strip adapter reads it;
     * the isSelected flags on its items must match selectedList.
     */
    private List<ImageItem> imageItemsList = new ArrayList<ImageItem>();// 图片列表

    /**
     * Scrolls to the newest row. It is posted with a delay after rows are added so the ScrollView
     * scrolls after the new child has been laid out.
     */
    private Runnable mScrollToBottom = new Runnable() {

        @Override
        public void run() {
            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    };

    /**
     * Scrolls to the oldest row after a history page has been prepended.
     */
    private Runnable mScrollToTop = new Runnable() {

        @Override
        public void run() {
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    };

    /**
     * Set on the input box. Each touch schedules a scroll to the bottom 200 ms later; returning
     * false lets the EditText still take the touch for focus and cursor placement.
     */
    private OnTouchListener mTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent arg1) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 200);
            return false;
        }
    };

    /**
     * Popup with the level-meter image that is shown while recording. initMedia builds it and the
     * touch handler dismisses it.
     */
    private PopupWindowFactory mPop;
    /**
     * Whether the current gesture has already cancelled the recording. changeAudioCancel uses it
     * to act only once per move out of range.
     */
    private boolean mCancelSend = false;
    /**
     * Press-and-hold recording on ibRecording: a press starts recording, lifting stops it, and
     * dragging far enough cancels it.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float y = ev.getY();
                    // recorderAudio stops any playback, starts the recorder and shows the popup.
                    recorderAudio();

                    break;
                case MotionEvent.ACTION_UP:
                    float y1 = ev.getY();
                    ibRecording.setImageResource(R.drawable.recording_normal_icon);
                    // stopRecord leads to the listener's onStop callback, which either sends the
                    // clip or deletes the file, depending on isDelete.
                    mAudioRecorderUtils.stopRecord();
                    if (mPop != null)
                        mPop.dismiss();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float downY = ev.getY();
                    // ev.getY() is relative to the button's top edge, so a finger more than 200 px
                    // above or below that edge cancels the recording. Coming back within range
                    // clears mCancelSend.
                    if ((int) Math.abs(downY - 0) > 200) {
                        changeAudioCancel(true);
                    } else {
                        mCancelSend = false;
                    }
                }

                    break;
                // A cancelled gesture, for example one taken over by a parent view, stops the
                // recorder in the same way as lifting the finger.
                case MotionEvent.ACTION_CANCEL: {
                    ibRecording.setImageResource(R.drawable.recording_normal_icon);
                    mAudioRecorderUtils.stopRecord();
                    if (mPop != null)
                        mPop.dismiss();
                }
                break;
            }
            // Consuming every event keeps the UP and MOVE events coming to this button for the
            // whole gesture.
            return true;
        }
    };

    // 输入变化时切换发送按钮背景并处理表情
    private TextWatcher textWatcher = new TextWatcher() {
        // Start and length of the last edit, saved in onTextChanged so afterTextChanged knows
        // where the inserted text ends.
        int changeStart = 0;
        int changeCount = 0;

        @Override
        public void afterTextChanged(Editable s) {
            // dealExpression rewrites the Editable. Detaching first stops that rewrite from
            // calling this watcher again and looping.
            etContent.removeTextChangedListener(this);
            try {
                // The position given is the end of the inserted text. For example, pasting six
                // characters at index 3 gives 3 + 6 = 9.
                ExpressionUtil.dealExpression(ChatActivity.this, etContent, changeStart + changeCount, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            etContent.addTextChangedListener(this);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A blue send button means there is text. sendMessage still checks for empty text
            // itself.
            if (s.length() > 0) {
                btnSend.setBackgroundResource(R.drawable.drawable_shape_btn_blue);
            } else {
                btnSend.setBackgroundResource(R.drawable.bnt_bg_gray_icon);
            }
            changeStart = start;
            changeCount = count;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Records voice clips and reports level and elapsed time through the listener set in
     * initMedia.
     */
    private AudioRecorderUtils mAudioRecorderUtils;
    /**
     * 对方昵称
     */
    private String toName;
    /**
     * 当前登录账号
     */
    private String login;
    /**
     * Chat kind from the intent, default 0. Value 2 is handled as a group throughout (cluster
     * card, cluster database lookups, group read receipts); syncMessageUnread tests for 0 instead.
     */
    private int type;
    private String ownName;
    private String ownHeadUrl;
    /**
     * Filled at construction by reflection over R.drawable. The emoji pages and the click handler
     * index into it by absolute emoji number.
     */
    private int[] imageIds = getExpressRcIds();
    private String userToken;
    /**
     * Set by changeAudioCancel. onStop reads it to delete the recorded file instead of sending it,
     * then resets it.
     */
    private boolean isDelete = false;
    /**
     * Chooses the system document picker over FileActivity in the ib_file case.
     */
    private boolean isSystem = true;
    /**
     * 该值为0时点击名片打开个人详情，否则关闭界面
     */
    private int from = 0;
    /**
     * When true, showDialog returns at once and opens no long-press dialog.
     */
    private boolean isShow = false;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_chat;
    }

    /**
     * Reads the launch extras and account data, closes itself if this chat is already in front,
     * then wires every view and loads the first page of messages.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        // Extras: jid is required, name is the title shown, type selects group or one-to-one
        // handling, and from changes what the card button does.
        mJid = getIntent().getStringExtra("jid");
        toName = getIntent().getStringExtra("name");
        type = getIntent().getIntExtra("type", 0);
        from = getIntent().getIntExtra("from", 0);
        ownName = SPUtils.getSPString(this, "account_name");
        ownHeadUrl = SPUtils.getSPString(this, "account_head_url");
        // 设置当前聊天界面处于前台
        KernelHouse.instance().setKeyHomeDown(false);
        // onResume stores the open chat's jid in KernelHouse and onStop clears it. A match here
        // means a screen for the same jid has not stopped yet, so this new instance finishes at
        // once.
        String chatFromJid = KernelHouse.instance().getChatFromJid();
        if (chatFromJid != null && chatFromJid.equals(mJid)) {
            if (mPlayer != null) {
                try {
                    mPlayer.stopPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finish();
            return;
        }
        // The guard avoids registering twice, which EventBus rejects for the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Converts 20 dp to pixels for the rounded head-photo corners.
        int devity = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
                        .getDisplayMetrics());
        // Own account name with spaces trimmed. It is compared with jids and sent as EmpId.
        login = SPUtils.getSPString(this, "account_username").trim();
        userToken = SPUtils.getSPString(this, "userToken");
        // A chat whose jid equals the own account hides the input and function rows.
        if (login.equals(mJid)) {
            findViewById(R.id.linear).setVisibility(View.GONE);
            findViewById(R.id.ll_function).setVisibility(View.GONE);
        }
        initMedia();

        // Created after initMedia. recorderAudio and the play handlers check it for null before
        // use.
        mPlayer = new AudioPlayer(ChatActivity.this, null, 2, false);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_icon)
                .showImageForEmptyUri(R.drawable.head_icon)
                .showImageOnFail(R.drawable.head_icon).cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(devity))
                .build();

        optionsImage = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_bg_icon)
                .showImageForEmptyUri(R.drawable.error_bg_icon)
                .showImageOnFail(R.drawable.error_bg_icon).cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer()).build();
        mInflater = LayoutInflater.from(this);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        btnSend = (Button) findViewById(R.id.btn_send);
        rlRecording = (RelativeLayout) findViewById(R.id.rl_recording);
        ibRecording = (ImageButton) findViewById(R.id.ib_recording);
        tvSeconds = (TextView) findViewById(R.id.tv_seconds);
        addRoster = (ImageButton) findViewById(R.id.iv_search);
        etContent = (EditText) findViewById(R.id.et_content);
        viewpagerLayout = findViewById(R.id.viewpager_layout);
        selectSysPic = (LinearLayout) findViewById(R.id.select_sys_pic);
        multiSelectPic = (HorizontalListView) findViewById(R.id.multi_select_pic);
        // Taps in the photo strip toggle selection through onItemClickListener.
        multiSelectPic.setOnItemClickListener(onItemClickListener);
        expressSpotLayout = (RelativeLayout) findViewById(R.id.express_spot_layout);
        viewPager = (ViewPager) findViewById(R.id.tabpager);

        findViewById(R.id.ib_sound).setOnClickListener(this);
        findViewById(R.id.ib_album).setOnClickListener(this);
        findViewById(R.id.ib_camera).setOnClickListener(this);
        findViewById(R.id.ib_video).setOnClickListener(this);
        findViewById(R.id.ib_file).setOnClickListener(this);
        findViewById(R.id.ib_expression).setOnClickListener(this);
        findViewById(R.id.album).setOnClickListener(this);
        addRoster.setOnClickListener(this);
        etContent.setOnClickListener(this);
        // The input box has a click listener that closes the other panels, a touch listener that
        // scrolls, and a watcher that converts emoji codes.
        etContent.setOnTouchListener(mTouchListener);
        etContent.addTextChangedListener(textWatcher);
        mListView = (LinearLayout) findViewById(R.id.list);
        mListView.setOnClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        findViewById(R.id.send_pic).setOnClickListener(this);
        btnSend.setOnClickListener(this);
        // Recording is driven by raw touch events, not clicks, so press-and-hold works.
        ibRecording.setOnTouchListener(touchListener);

        // Newest stored message for this jid. Its toName is the title when the intent gave no
        // name; if there is no message either, the jid itself is shown.
        MessageInfo topMessage = DBManager.instance(this).getMessageInfoDb().getTopMessage(mJid);

        if (!TextUtils.isEmpty(toName)) {
            tvTitle.setText(toName);
        } else if (topMessage != null) {
            tvTitle.setText(topMessage.getToName());
        } else {
            tvTitle.setText(mJid);
        }
        // Rows are shown first. Then the unread ids are reported and marked read locally, and
        // finally pending ids are synced with the server.
        loadMessagesData();
        sendUnreadMessages();
        syncMessageUnread();

        // The rows were just added, so the scroll waits 100 ms for layout.
        mBottomHandler.postDelayed(mScrollToBottom, 100);
        setPermissions();
    }

    //开启获取权限
    private void setPermissions() {
        // Asks for camera, storage and audio permissions. Recording, photos and file picking
        // depend on them.
        try {
            Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS
                    ).setRationalMessage("以下权限需要您授权，否则将不能正常使用App。\n1、文件访问\n2、相机\n3、录音").build(), new AcpListener() {
                @Override
                public void onGranted() {
                    L.e("权限同意");
                }

                // Joins the refused permission names one per line and shows them in a single
                // toast.
                @Override
                public void onDenied(List<String> permissions) {
                    String msg = "";
                    for (String permission : permissions) {
                        msg += permission + "\n";
                    }
                    ToastUtils.showShort(ChatActivity.this, msg + "权限拒绝，可能会引起APP异常退出");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the visible state each time the screen returns: posts a read event for this jid,
     * sets the card icon and title, and marks this jid and account type in KernelHouse.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, so messages that arrived while the screen was in the background
        // are also reported as read.
        EventBus.getDefault().post(new IMessageEvent(mJid,
                IMessageEvent.MsgExecution.on_read));
        findViewById(R.id.linear).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_function).setVisibility(View.VISIBLE);
        addRoster.setVisibility(View.VISIBLE);
        // For groups the title comes from the cluster record when one exists with a group id;
        // otherwise the intent name is used. This replaces the title set at creation.
        if (type == 2) {
            addRoster.setImageResource(R.drawable.cluster_card_icon);
            ClusterInfo findByJid = DBManager.instance(this).getClusterInfoDb().queryByGroupId(mJid);
            if (findByJid == null || findByJid.getGroupId() == null) {
                tvTitle.setText(toName);
            } else {
                tvTitle.setText(findByJid.getName());
            }

            // Account type 6 marks a group chat and 2 a one-to-one chat; setName and showStatus
            // test message account types against these same values.
            KernelHouse.instance().setAccountType(6);
        } else {
            addRoster.setImageResource(R.drawable.roster_card_icon);
            KernelHouse.instance().setAccountType(2);
        }
        KernelHouse.instance().setKeyHomeDown(false);
        KernelHouse.instance().setChatFromJid(mJid);

    }

    /**
     * Marks the app as gone to the background while this chat is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        KernelHouse.instance().setKeyHomeDown(true);
    }

    /**
     * Clears the current chat id and account type, so a new ChatActivity for this jid is no longer
     * closed by the check in initViewsAndEvents.
     */
    @Override
    protected void onStop() {
        KernelHouse.instance().setChatFromJid("");
        KernelHouse.instance().setKeyHomeDown(false);
        KernelHouse.instance().setAccountType(0);
        super.onStop();
    }

    /**
     * Clears shared state, removes rows and pending scrolls, unsubscribes from EventBus and stops
     * both players. Each step is wrapped so one failure does not stop the rest.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            KernelHouse.instance().setChatFromJid("");
            KernelHouse.instance().setAccountType(0);
            if (mp3Player != null) {
                mBottomHandler.removeCallbacks(mScrollToBottom);
                if (mListView != null)
                    mListView.removeAllViews();
                KernelHouse.instance().setKeyHomeDown(false);
                // stopPlayer calls mPlayer.stop; mPlayer.stopPlayer is called again below as well.
                stopPlayer();
                try {
                    // Unregistering here ends event delivery to this screen once it is destroyed.
                    EventBus.getDefault().unregister(this);
                    mp3Player.stopPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mPlayer != null)
                    try {
                        mPlayer.stopPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Builds the recording popup and recorder and connects their callbacks. It must run before
     * touchListener can start recording.
     */
    public void initMedia() {
        View customView = getLayoutInflater().inflate(R.layout.dialog_record, null);
        final ImageView imageView = (ImageView) customView.findViewById(R.id.record);
        mPop = new PopupWindowFactory(ChatActivity.this, customView);
        mAudioRecorderUtils = new AudioRecorderUtils();
        // 录音回调
        mAudioRecorderUtils
                .setOnAudioStatusUpdateListener(new AudioRecorderUtils.OnAudioStatusUpdateListener() {

                    // The level meter maps the loudness to a drawable level of 3000 + 60 × db: 0
                    // gives 3000, 50 gives 6000, 100 gives 9000.
                    @Override
                    public void onUpdate(double db, long time) {
                        // 根据分贝值来用ImageView设置不同的图片
                        imageView.getDrawable().setLevel((int) (3000 + 6000 * db / 100.0));
                        // Saved on every update, so onStop sends the duration of the last update
                        // received.
                        mCurrent = time;
                        if (isRecording) {
                            // Whole seconds for the label, so 2500 ms shows 2.
                            int current = (int) time / 1000;
                            tvSeconds.setText(DateUtil.getString(ChatActivity.this, R.string.audio_recoded) + current + DateUtil.getString(ChatActivity.this, R.string.second));
                            // From 120 seconds on, every update shows a warning toast and resets
                            // mCurrent; the next update sets it again.
                            if (current >= 120) {
                                Toast toast = Toast.makeText(getApplicationContext(), DateUtil.getString(ChatActivity.this, R.string.end_recoder_warning), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                mCurrent = 0;
                            }
                        }
                    }

                    // Called when the recorder stops, whether the gesture ended or was cancelled.
                    @Override
                    public void onStop(String filePath) {
                        tvSeconds.setText(TimeUtils.long2String(0));
                        try {
                            isRecording = false;
                            tvSeconds.setText("");
                            // A normal stop sends the clip, and sendSoundMessage rejects clips
                            // under one second. A cancelled one deletes the file.
                            if (!isDelete) {
                                sendSoundMessage(mCurrent, filePath);
                            } else {
                                FileUtils.deleteFile(filePath);
                            }
                            // Reset so the next recording is sent unless it is cancelled again.
                            isDelete = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
    /**
     * Cancels the current recording once per state change. A repeat call with the same value
     * returns early.
     */
    private void changeAudioCancel(boolean isCancel) {
        if (mCancelSend == isCancel) {
            return;
        }
        // Set before cancelRecord so that, when the recorder reports stop, the file is deleted
        // instead of sent.
        isDelete = true;
        if (mPop != null)
            mPop.dismiss();
        // The recorder, popup, button icon and seconds label are all reset in this one place.
        mAudioRecorderUtils.cancelRecord();
        ibRecording.setImageResource(R.drawable.recording_normal_icon);
        isRecording = false;
        tvSeconds.setText("");
        ToastUtils.show(this, "取消成功");
        mCancelSend = isCancel;
    }
    /**
     * Starts a new voice clip. Playback is stopped first so the recording and playback do not run
     * at the same time.
     */
    public void recorderAudio() {
        try {
            if (mPlayer != null)
                mPlayer.stopPlayer();
            ibRecording.setImageResource(R.drawable.recording_abnormal_icon);
            // 开始录音
            isRecording = true;
            tvSeconds.setText("");
            // The recorder starts before the popup is shown; if either throws, the exception is
            // only logged.
            mAudioRecorderUtils.startRecord();
            mPop.showAtLocation(findViewById(R.id.ll), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Appends stored messages for this jid to the bottom of the list.
     */
    public void loadMessagesData() {
        List<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
        messageInfos.clear();
        // Passes the number of rows already shown, so a later call passes a larger value.
        DBManager.instance(this).getMessageInfoDb()
                .queryChatMessageListByOtherJid(messageInfos,
                        mJid,
                        mListView.getChildCount());
        // Walks the result from last to first while appending. For a result [a, b, c] the rows
        // read c, b, a top to bottom, the same order onRefresh produces when it prepends a, then
        // b, then c.
        for (int i = messageInfos.size(); i > 0; i--) {
            addItem(messageInfos.get(i - 1));
        }
    }

    /**
     * Reports unread message ids for this chat to the server, then marks them read locally.
     */
    private void sendUnreadMessages() {
        List<String> messageInfolist = new ArrayList<String>();
        messageInfolist.clear();
        // Fills the list with the ids of messages still unread for this jid.
        DBManager.instance(this).getMessageInfoDb()
                .queryUnreadMessageIds(messageInfolist, mJid);
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < messageInfolist.size(); i++) {
                jsonArray.put(messageInfolist.get(i));
            }
            // Payload shape is {"ChatRecordId":[ids], "EmpId":login}; group chats also carry
            // GroupId and EmpName.
            jsonObject.put("ChatRecordId", jsonArray);
            jsonObject.put("EmpId", login);
            // 执行发送协议
            if (messageInfolist.size() > 0) {
                // The event action chosen tells group unread reports apart from one-to-one ones.
                if (type == 2) {
                    jsonObject.put("GroupId", mJid);
                    jsonObject.put("EmpName", ownName);
                    EventBus.getDefault()
                            .post(new IContactsEvent<>(
                                    IContactsEvent.EContactsAction.MESSAGE_CLUSTER_SERVER_UNREAD,
                                    jsonObject.toString()));
                } else {
                    EventBus.getDefault()
                            .post(new IContactsEvent<>(
                                    IContactsEvent.EContactsAction.MESSAGE_ONE2_SERVER_UNREAD,
                                    jsonObject.toString()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when there were no unread ids or the JSON step failed. Every message for this
        // jid gets status 1.
        DBManager.instance(this).getMessageInfoDb()
                .updateMessageStatusByGroupJid(1, mJid);
    }

    /**
     * 查询未读消息并同步服务器
     */
    private void syncMessageUnread() {
        // Posts a sync request with the ids found for this chat and account. It returns early,
        // posting nothing, when no ids are found.
        try {
            // Type 0 uses the one-to-one query and action; every other type, groups included, uses
            // the cluster query and action.
            if (type == 0) {
                List<String> list = new ArrayList<String>();
                DBManager.instance(this).getMessageInfoDb()
                        .queryMessageIds(list, mJid, login);
                JSONArray jsonArray = new JSONArray();
                if (list.size() > 0) {
                    for (String id : list) {
                        jsonArray.put(id);
                    }
                } else {
                    return;
                }
                JSONObject jsnObject = new JSONObject();
                jsnObject.put("ChatRecordId", jsonArray);
                EventBus.getDefault()
                        .post(new IContactsEvent<>(
                                IContactsEvent.EContactsAction.SYNC_MESSAGE_ONE2_UNREAD,
                                jsnObject.toString()));
            } else {
                List<String> list = new ArrayList<String>();
                DBManager.instance(this).getMessageInfoDb()
                        .queryClusterMessageIds(list, mJid, login);
                JSONArray jsonArray = new JSONArray();
                if (list.size() > 0) {
                    for (String id : list) {
                        jsonArray.put(id);
                    }
                } else {
                    return;
                }
                JSONObject jsnObject = new JSONObject();
                jsnObject.put("ChatRecordId", jsonArray);
                EventBus.getDefault()
                        .post(new IContactsEvent<>(
                                IContactsEvent.EContactsAction.SYNC_MESSAGE_CLUSTER_UNREAD,
                                jsnObject.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-down loads older rows. Local rows come first; the server is asked only when the
     * database has no more.
     */
    @Override
    public void onRefresh() {
        List<MessageInfo> list = new ArrayList<MessageInfo>();
        DBManager.instance(this).getMessageInfoDb()
                .queryChatMessageListByOtherJid(list,
                        mJid,
                        mListView.getChildCount());
        // Each row is prepended in list order, so the last element of the list ends up as the top
        // row.
        if (list.size() > 0) {
            for (int index = 0; index < list.size(); index++) {
                addReverseItem(list.get(index));
            }
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            // The request carries the timestamp of the current top row, or now when the list is
            // empty. Refreshing is not stopped here; the on_load_history_msg handler stops it.
            if (mListView.getChildCount() > 0)
                EventBus.getDefault().post(
                        new MessageEvent(mJid, type,
                                ((MessageInfo) mListView.getChildAt(0).getTag())
                                        .getTimestamp(),
                                MessageEvent.messageEnum.load_message));
            else
                EventBus.getDefault().post(
                        new MessageEvent(mJid, type, System.currentTimeMillis(),
                                MessageEvent.messageEnum.load_message));
        }
    }

    /**
     * Click handling for the toolbar, input box, list background and bottom panels, chosen by view
     * id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the strip selection and hides the strip before opening the album picker
            // screen (from 0).
            case R.id.album://从系统中选择
                closeSelectPic(1);
                Intent intentAlbum = new Intent(ChatActivity.this, SendPictureActivity.class);
                intentAlbum.putExtra("from", 0);
                intentAlbum.putExtra("jid", mJid);
                intentAlbum.putExtra("type", type);
                intentAlbum.putExtra("toName", toName);
                startActivity(intentAlbum);
                break;
            // Clears the shared chat id and account type before finishing, as onStop does, so the
            // next chat screen for this jid is not closed by mistake.
            case R.id.rl_left_back:
                KernelHouse.instance().setChatFromJid("");
                KernelHouse.instance().setAccountType(0);
                hideSoftinput(v);
                if (mPlayer != null)
                    try {
                        mPlayer.stopPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                finish();
                break;
            // The card button: for one-to-one chats it opens the contact's details, or only closes
            // this screen when launched with a non-zero from; for other types it opens the group
            // details.
            case R.id.iv_search:
                if (mPlayer != null) {
                    try {
                        mPlayer.stopPlayer();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // from is 0 when the chat was opened normally; a non-zero value means the caller
                // wants a plain close.
                if (type == 0) {
                    if (from == 0) {
                        Intent intent = new Intent(ChatActivity.this,
                                PersonalDetailsActivity.class);
                        intent.putExtra("from", 1);
                        intent.putExtra("jid", mJid);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                } else {
                    // Opened for a result; onActivityResult clears all rows when the result code
                    // is REQUEST_CHATTING_RECORDS.
                    Intent intent = new Intent(ChatActivity.this,
                            ClusterDetailsActivity.class);
                    intent.putExtra("from", 0);
                    intent.putExtra("groupId", mJid);
                    startActivityForResult(intent, REQUEST_CHATTING_RECORDS);
                }
                break;
            // Focusing the input hides the emoji, photo and recording panels so the keyboard has
            // room.
            case R.id.et_content:
                if (viewpagerLayout.getVisibility() == View.VISIBLE) {
                    viewpagerLayout.setVisibility(View.GONE);
                }
                if (selectSysPic.getVisibility() == View.VISIBLE)
                    selectSysPic.setVisibility(View.GONE);
                if (rlRecording.getVisibility() == View.VISIBLE)
                    rlRecording.setVisibility(View.GONE);
                break;
            case R.id.btn_send:
                sendMessage();
                break;
            // A tap on the message area closes all panels and the keyboard.
            case R.id.list:
                rlRecording.setVisibility(View.GONE);
                closeExpressionWindow();
                closeSelectPic(1);
                hideSoftinput(v);
                break;
            // Shows the hold-to-talk panel and closes the others and the keyboard.
            case R.id.ib_sound:
                rlRecording.setVisibility(View.VISIBLE);
                closeExpressionWindow();
                closeSelectPic(1);
                hideSoftinput(v);
                break;
            case R.id.ib_camera:
                Intent intent = new Intent(ChatActivity.this, SendPictureActivity.class);
                intent.putExtra("from", 1);
                intent.putExtra("jid", mJid);
                intent.putExtra("type", type);
                intent.putExtra("toName", toName);
                startActivity(intent);
                break;
            // Clears the previous video fields. sendVideoMessage rejects an empty length, so a
            // recording screen that returns no length sends nothing.
            case R.id.ib_video:
                videoLong = "";
                videoContent = "";
                Intent camera2Intent = new Intent(ChatActivity.this, Camera2RecordActivity.class);
                startActivityForResult(camera2Intent, REQUEST_CAMERA2_RECORD);
                break;
            // closeSelectPic(0) clears the photo selection but leaves the strip visible.
            case R.id.ib_file:
                closeSelectPic(0);
                // The system picker result comes back to onActivityResult as a Uri and is turned
                // into a path there.
                if (isSystem) {
                    systemFile();
                } else {
                    Intent intentFile = new Intent(ChatActivity.this, FileActivity.class);
                    intentFile.putExtra("jid", mJid);
                    intentFile.putExtra("type", type);
                    intentFile.putExtra("toName", toName);
                    startActivity(intentFile);
                }
                break;
            // showExpressionWindow toggles the emoji panel, so a second tap closes it.
            case R.id.ib_expression:
                rlRecording.setVisibility(View.GONE);
                showExpressionWindow(v);
                closeSelectPic(1);
                hideSoftinput(v);
                break;
            // Toggles the photo strip. Opening it rescans the albums through multiSelectPic and
            // closes the other panels.
            case R.id.ib_album:
                if (selectSysPic.getVisibility() == View.VISIBLE) {
                    selectSysPic.setVisibility(View.GONE);
                } else {
                    multiSelectPic();
                    selectSysPic.setVisibility(View.VISIBLE);
                    rlRecording.setVisibility(View.GONE);
                    closeExpressionWindow();
                    hideSoftinput(v);
                }
                break;
            // Each ticked photo is compressed into a folder for this jid, and the compressed
            // copy's path is sent as a type 2 message, one thread per photo.
            case R.id.send_pic:
                if (selectedList != null && selectedList.size() != 0) {
                    for (String uri : selectedList) {
                        // Paths in selectedList are the originals; only the saved copies are sent.
                        String saveCompressBitmp = ImageTools.saveCompressBitmp(FileUtils.getResourceImages() + "/" + mJid, uri);
                        MessageInfo mMessageInfo = new MessageInfo();
                        mMessageInfo.setImgContent(saveCompressBitmp);
                        mMessageInfo.setToJid(mJid);
                        mMessageInfo.setToName(toName);
                        mMessageInfo.setMessageType(2);
                        mMessageInfo.setAudienceID(mJid);
                        new SyncMessageThread(ChatActivity.this, mMessageInfo, type).executeThread();
                    }
                    closeSelectPic(0);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds and sends a message for a picked file. A missing path sends nothing.
     */
    private void setFiles(String path) {
        File files = new File(path);
        if (!files.exists()) {
            return;
        }
        // Suffix after the last dot: "song.MP3" gives "MP3". A path without a dot yields the whole
        // path and so falls to the generic file type.
        String fileSuffix = path.substring(path.lastIndexOf(".") + 1);
        // Size is stored as text on the message; addFileMessageView formats it back with
        // formartFileSize.
        double size = FileSizeUtil.getFileOrFilesSize(path, 1);
        MessageInfo mMessageInfo = new MessageInfo();
        // mp3 and amr become type 21 (playable in the row), png and jpg become type 2 pictures,
        // and anything else is type 20, opened through the download screen.
        if (fileSuffix.equalsIgnoreCase("mp3") || fileSuffix.equalsIgnoreCase("amr")) {
            mMessageInfo.setMessageType(21);
            mMessageInfo.setFileUrl(path);
        } else if (fileSuffix.equalsIgnoreCase("png") || fileSuffix.equalsIgnoreCase("jpg")) {
            mMessageInfo.setMessageType(2);
            mMessageInfo.setImgContent(path);

        } else {
            mMessageInfo.setMessageType(20);
            mMessageInfo.setFileUrl(path);
        }
        mMessageInfo.setToJid(mJid);
        mMessageInfo.setToName(toName);
        mMessageInfo.setAudienceID(mJid);
        mMessageInfo.setTitle(files.getName());
        mMessageInfo.setSize(String.valueOf(size));
        new SyncMessageThread(ChatActivity.this, mMessageInfo, type).executeThread();
    }

    /**
     * Opens the system chooser for any openable content type.
     */
    private void systemFile() {
        Intent intentSystem = new Intent(Intent.ACTION_GET_CONTENT);
        intentSystem.setType("*/*");
        intentSystem.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intentSystem, REQUEST_CHOOSE_FILE);
    }

    /**
     * Sends the typed text as a type 1 message. It adds no row itself; rows for sent messages come
     * from the IChatEvent send handlers.
     */
    public void sendMessage() {
        String msg = etContent.getText().toString();

        if (msg.length() == 0) {
            T.showMsg(this, getString(R.string.message_not_empty));
            return;
        }
        // Both checks come before the box is cleared, so a rejected send keeps the typed text.
        if (!App.mIsNetConnect) {
            T.showMsg(this, getString(R.string.net_error));
            return;
        }
        // The box is cleared before the message is built; msg already holds the text.
        etContent.setText("");

        // 构造消息对象
        MessageInfo mMessageInfo = new MessageInfo();
        mMessageInfo.setContent(msg);
        mMessageInfo.setMessageType(1);
        mMessageInfo.setToJid(mJid);
        mMessageInfo.setToName(toName);
        mMessageInfo.setAudienceID(mJid);
        new SyncMessageThread(this, mMessageInfo, type).executeThread();
    }

    /**
     * Builds the row for one message, decorates it, and appends it at the bottom. Returns the row,
     * or null when building fails.
     */
    public View addItem(MessageInfo info) {
        View view = null;
        try {
            // Message type chooses the row builder; 1 and 7 share the text row, which renders them
            // differently.
            if (info.getMessageType() == 1||info.getMessageType() == 7) {
                view = addTextItem(info);
            }else if(info.getMessageType() == 5){
                view = addMixtureTextItem(info);
            }else if(info.getMessageType() == 2){
                view = addPictureItem(info);
            } else if (info.getMessageType() == 3) {
                view = addSoundItem(info);
            } else if (info.getMessageType() == 4) {
                view = addMediaItem(info);
            } else if (info.getMessageType() == 6) {
                view = addVideoItem(info);
            } else if (info.getMessageType() == 20 || info.getMessageType() == 21||info.getMessageType() == 22) {
                view = addFileItem(info);
            } else if (info.getMessageType() == 8) {
                view = addNotificationView(info);
            }else if (info.getMessageType() == 1000) {
                view = addRemindItem(info);
            } else if (info.getMessageType() == 100
                    || info.getMessageType() == 101
                    || info.getMessageType() == 102) {
                view = addInformItem(info);
            } else {
                // Any type not listed above, including values the dialog knows such as 200 to 203,
                // falls back to a text row.
                view = addTextItem(info);
            }
            // showTimeItem reads the tag of the last existing child, so it must run before this
            // row is added.
            showStatus(info, view);
            showTimeItem(info, view);
            try {
                // If addView fails, the row is still tagged and returned, so callers such as the
                // send handlers can keep updating it.
                mListView.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Replaces any holder some builders stored as the tag. From here on the tag is the
            // MessageInfo that findViewByMessageId and showDialog cast to.
            view.setTag(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    //消息提醒
    public View addRemindItem(final MessageInfo message) {
        // Reminder row: centred text with emoji codes converted, and a long press that opens the
        // message dialog.
        ViewHolder holder = new ViewHolder();
        View view = mInflater.inflate(R.layout.chat_remind_model, null);
        holder.time = (TextView) view.findViewById(R.id.time);
        holder.message = (TextView) view.findViewById(R.id.text);
        view.setTag(holder);
        // The long press tags the pressed view with the message first, because showDialog reads
        // the message from the tag of the view it is given.
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setTag(message);
                showDialog(v);
                return false;
            }
        });
        // Emoji codes such as [f005] in the content are shown as images.
        SpannableString spannableString = ExpressionUtil.getExpressionString(this, message.getContent(), 0);
        holder.message.setText(spannableString);
        return view;
    }

    //系统消息
    public View addNotificationView(final MessageInfo message) {
        // Notification card: category, title, optional body, sender, time, optional audio, and a
        // read-more link that marks the notice as read once.
        final NotifyViewHolder hodler = new NotifyViewHolder();
        View view = View.inflate(this, R.layout.item_notify_list, null);
        hodler.rootLayout = (RelativeLayout) view.findViewById(R.id.ll_root_container);
        hodler.containerLayout = (LinearLayout) view.findViewById(R.id.ll_container1);
        hodler.title = (TextView) view.findViewById(R.id.tv_theme_title);
        hodler.content = (TextView) view.findViewById(R.id.tv_theme_content);
        hodler.from = (TextView) view.findViewById(R.id.tv_theme_from);
        hodler.time = (TextView) view.findViewById(R.id.tv_theme_time);
        hodler.allCount = (TextView) view.findViewById(R.id.tv_join_num);
        hodler.image = (ImageView) view.findViewById(R.id.iv_theme_img);
        hodler.confirmFlag = (ImageView) view.findViewById(R.id.iv_flag);
        hodler.confirmLayout = (RelativeLayout) view.findViewById(R.id.layout_confirm);
        hodler.lineTop = (TextView) view.findViewById(R.id.line_top);
        hodler.readMoreLayout = (RelativeLayout) view.findViewById(R.id.layout_readmore);
        hodler.checkMemberLayout = (LinearLayout) view.findViewById(R.id.layout_checkmember);
        hodler.memberLayout = (LinearLayout) view.findViewById(R.id.layout_member);
        hodler.timeDivider = (TextView) view.findViewById(R.id.tv_time_divider);
        hodler.type = (TextView) view.findViewById(R.id.tv_theme_type);
        hodler.length = (TextView) view.findViewById(R.id.leave_voicetime);
        hodler.voice = (LinearLayout) view.findViewById(R.id.leave_play_voice);
        hodler.audio = (ImageView) view.findViewById(R.id.leave_audio_bg_imge);
        hodler.checkMember = (ImageView) view.findViewById(R.id.iv_check_member);
        hodler.bgChangeLayout = (RelativeLayout) view.findViewById(R.id.layout_bgchange);
        view.setTag(hodler);
        // An empty category shows the default label inside the same corner brackets.
        if (!TextUtils.isEmpty(message.getNotifyClassify())) {
            hodler.type.setText("『" + message.getNotifyClassify() + "』");
        } else {
            hodler.type.setText("『通知』");
        }
        hodler.type.setTextColor(this.getResources().getColor(R.color.color_blue));
        hodler.title.setText(message.getTitle());
        if (!TextUtils.isEmpty(message.getContent())) {
            hodler.content.setText(message.getContent());
            hodler.content.setVisibility(View.VISIBLE);
        } else {
            hodler.content.setVisibility(View.GONE);
        }
        hodler.from.setText(message.getFromName());
        hodler.rootLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setTag(message);
                showDialog(v);
                return false;
            }
        });
        // Time divider: same calendar day shows " HH:mm", a day outside this week shows the full
        // date and time, and an earlier day of this week shows the weekday plus time.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat mSimpleDateFormat0 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat mSimpleDateFormat1 = new SimpleDateFormat(" HH:mm");
        Date mDate = new Date(message.getTimestamp());
        Date nowDate = new Date();
        hodler.timeDivider.setVisibility(View.VISIBLE);
        // The day test compares yyyy-MM-dd strings, so 23:59 and 00:01 of the next day count as
        // different days.
        if (mSimpleDateFormat0.format(nowDate).equals(mSimpleDateFormat0.format(mDate))) {
            hodler.timeDivider.setText(mSimpleDateFormat1.format(mDate));
        } else {
            if (!DateUtils.isSameWeek(nowDate, mDate)) {
                hodler.timeDivider.setText(mSimpleDateFormat.format(mDate));
            } else {
                if (DateUtils.isSameWeek(nowDate, mDate)) {
                    hodler.timeDivider.setText(DateUtils.getWeek(mDate) + " " + mSimpleDateFormat1.format(mDate));
                }
            }
        }
        hodler.time.setText(mSimpleDateFormat1.format(mDate));
        // The sender name opens a chat with the sender only when the sender is neither the chat on
        // screen nor the own account, so it never reopens this chat or a chat with oneself.
        if (!message.getFromJID().equals(mJid) && !message.getFromJID().equals(login)) {
            hodler.from.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlayer != null) {
                        try {
                            mPlayer.stopPlayer();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent(ChatActivity.this, ChatActivity.class);
                    intent.putExtra("jid", message.getFromJID());
                    startActivity(intent);
                }
            });
        }
        // The audio row appears only when both the clip path and a non-zero length are set.
        hodler.audio.setTag(message.getAudioContent());
        if (TextUtils.isEmpty(message.getAudioContent()) || message.getAudioLong() == 0) {
            hodler.voice.setVisibility(View.GONE);
        } else {
            hodler.length.setText(message.getAudioLong() + getResources().getString(R.string.second) + " " + getResources().getString(R.string.click_play));
            hodler.voice.setVisibility(View.VISIBLE);
            final ImageView audio = hodler.audio;
            hodler.audio.setBackgroundResource(R.drawable.voice_strength_icon3);
            hodler.voice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clip path is passed as both the source and the id, so the playback
                    // animation is keyed by path rather than by message id.
                    mPlayer.startPlayTaskAudio(message.getAudioContent(), audio, message.getAudioContent());
                }
            });
        }

        // Read more stops playback, opens the notice URL in the web view, and hides the confirm
        // flag.
        hodler.readMoreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    try {
                        mPlayer.stopPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String url = message.getNotifyUrl();
                Intent intent = new Intent(ChatActivity.this, WebViewActivity.class);
                intent.putExtra("title", ChatActivity.this.getResources().getString(R.string.detail));
                intent.putExtra("url", url);
                startActivity(intent);
                hodler.confirmLayout.setVisibility(View.GONE);
                hodler.confirmFlag.setVisibility(View.GONE);
                // Only the first open of an unread notice (status 0) marks it read in the database
                // and switches the card backgrounds. The lower background goes on the member area
                // when that area is shown, otherwise on the content area.
                if (message.getNotifyStatus() == 0) {
                    message.setNotifyStatus(1);
                    DBManager.instance(ChatActivity.this).getMessageInfoDb().updateOneNotifyMessage(message);
                    hodler.bgChangeLayout.setBackgroundResource(R.drawable.drawable_shape_cir_notifytop);
                    if (hodler.memberLayout.getVisibility() == View.VISIBLE) {
                        hodler.memberLayout.setBackgroundResource(R.drawable.drawable_shape_cir_notifybottom);
                    } else {
                        hodler.containerLayout.setBackgroundResource(R.drawable.drawable_shape_cir_notifybottom);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Opens the image pager at the given position with the list of full-size image paths.
     */
    private void picPriView(ArrayList<String> imgs, int position) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        ArrayList<String> imgs1 = new ArrayList<String>();
        for (int i = 0; i < imgs.size(); i++) {
            String img = imgs.get(i);
            // Paths ending in "_120" lose those four characters, so "a/b.jpg_120" becomes
            // "a/b.jpg".
            if (img.endsWith("_120")) {
                img = img.substring(0, img.length() - 4);
            }
            imgs1.add(img);
        }
        if (mPlayer != null) {
            try {
                mPlayer.stopPlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("img_position", position);
        bundle.putStringArrayList("imgs", imgs1);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Role 0 uses the right-hand layout and any other role the left-hand one; the filling step is
     * the same for both. The other add…Item builders below follow the same pattern.
     */
    public View addFileItem(final MessageInfo message) {
        View view = null;
        if (message.getRole() == 0) {
            view = mInflater.inflate(R.layout.chat_item_file_right, null);
            addFileMessageView(view, message);
        } else {
            view = mInflater.inflate(R.layout.chat_item_file_left, null);
            addFileMessageView(view, message);
        }
        return view;
    }

    /**
     * Same role split for text rows; addTextMessageView fills either layout.
     */
    public View addTextItem(MessageInfo message) {
        View view = null;
        if (message.getRole() == 0) {
            view = mInflater.inflate(R.layout.chat_item_right, null);
            addTextMessageView(view, message);
        } else {
            view = mInflater.inflate(R.layout.chat_item_left, null);
            addTextMessageView(view, message);
        }
        return view;
    }
    /**
     * Mixed text rows hold a small list of text and image parts in place of a single text view.
     */
    public View addMixtureTextItem(MessageInfo info) {
        View view = null;
        if (info.getRole() == 0) {
            view = mInflater.inflate(R.layout.chat_item_mixture_right, null);
            addMixtureTextMessageView(view, info);
        } else {
            view = mInflater.inflate(R.layout.chat_item_mixture_left, null);
            addMixtureTextMessageView(view, info);
        }
        return view;
    }
    /**
     * Picture rows, split by role like the others.
     */
    public View addPictureItem(MessageInfo message) {
        View view = null;
        if (message.getRole() == 0) {
            view = mInflater.inflate(R.layout.chat_item_image_right, null);
            addPictureMessageView(view, message);
        } else {
            view = mInflater.inflate(R.layout.chat_item_image_left, null);
            addPictureMessageView(view, message);
        }
        return view;
    }

    /**
     * Video rows show a thumbnail with a play button.
     */
    private View addVideoItem(MessageInfo message) {
        View view = null;
        if (message.getRole() == 0) {
            view = mInflater.inflate(R.layout.chat_item_video_right, null);
            addVideoMessageView(view, message);
        } else {
            view = mInflater.inflate(R.layout.chat_item_video_left, null);
            addVideoMessageView(view, message);
        }
        return view;
    }


    /**
     * Voice rows show the clip length and play on tap.
     */
    public View addSoundItem(MessageInfo message) {
        View view = null;
        if (message.getRole() == 0) {
            view = mInflater.inflate(R.layout.chat_item_sound_right, null);
            addSoundMessageView(view, message);
        } else {
            view = mInflater.inflate(R.layout.chat_item_sound_left, null);
            addSoundMessageView(view, message);
        }
        return view;
    }

    /**
     * Media rows use one layout holding both sides; addMediaMessageView shows the side that
     * matches the role.
     */
    private View addMediaItem(MessageInfo message) {
        View view = null;
        view = mInflater.inflate(R.layout.chat_media_model, null);
        addMediaMessageView(view, message);
        return view;
    }

    /**
     * Approval-result rows, split by role.
     */
    public View addInformItem(MessageInfo message) {
        View view = null;
        if (message.getRole() == 0) {
            view = mInflater.inflate(R.layout.chat_item_inform_right, null);
            addInformMessageView(view, message);
        } else {
            view = mInflater.inflate(R.layout.chat_item_inform_left, null);
            addInformMessageView(view, message);
        }
        return view;
    }


    /**
     * Fills a file row: name, formatted size, a type icon, play and stop buttons for music files,
     * and a download screen for other files.
     */
    public void addFileMessageView(final View v, final MessageInfo message) {
        TextView content = (TextView) v.findViewById(R.id.content);
        ImageView play = (ImageView) v.findViewById(R.id.image_play);
        ImageView stop = (ImageView) v.findViewById(R.id.image_stop);
        TextView tvSize = (TextView) v.findViewById(R.id.size);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        // Play acts only on type 21. The message id lets ISoundPlayEvent find this row and swap
        // the play, stop and progress controls.
        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message.getMessageType() == 21) {
                    mp3Player.play(message.getFileUrl(), ChatActivity.this, message.getId());
                }
            }
        });
        if (message.getRole() == 0) {
            TextView tvStatus = (TextView) v.findViewById(R.id.tv_status);
        }
        stop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mp3Player.stopPlayer();
            }
        });
        // The size string saved by setFiles is formatted back into a readable size.
        tvSize.setText(FileSizeUtil.formartFileSize(message.getSize()));
        if (message.getMessageType() == 20) {
            play.setImageResource(FileUtils.getFileIcon(message.getFileUrl()));
        } else if (message.getMessageType() == 21) {
            play.setImageResource(R.drawable.drawable_selector_btn_sound_on);
        }
        // Tapping the row opens the download screen only for generic files (type 20); music and
        // link files do nothing here.
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message.getMessageType() == 20) {
                    Intent intent = new Intent(ChatActivity.this, DownLoadActivity.class);
                    intent.putExtra("fileUrl", message.getFileUrl());
                    intent.putExtra("fileName", message.getTitle());
                    intent.putExtra("fileSize", message.getSize());
                    intent.putExtra("from", 2);
                    startActivity(intent);
                }
            }
        });
        content.setText(message.getTitle());

        // Long press passes the outer row v, whose tag addItem sets to the MessageInfo, so
        // showDialog can read it.
        v.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                showDialog(v);
                return false;
            }
        });
        // Every row type finishes the same way: the text avatar, then the photo avatar (which may
        // hide the text one), then the group sender name.
        ImageView head = (ImageView) v.findViewById(R.id.head);
        TextView tvHead = (TextView) v.findViewById(R.id.tv_head);
        showItemHeadText(message, tvHead);
        showItemHeadPhoto(message, head, tvHead);

        setName(message, v);

    }
    /**
     * Fills a text row and sets its head and sender name.
     */
    public void addTextMessageView(final View v, final MessageInfo message) {
        TextView content = (TextView) v.findViewById(R.id.content);
        // Type 1 is plain text with emoji codes. Every other type routed here, such as 7 and
        // unknown types, is rendered as HTML with clickable links.
        if(message.getMessageType() == 1){
            content.setText(ExpressionUtil.getExpressionString(this, message.getContent(), 0));
        }else{
            content.setText(Html.fromHtml(message.getContent()));
            content.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The listener is on the inner text view but opens the dialog for the outer row, because
        // only the outer row is tagged with the message.
        content.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v1) {
                showDialog(v);
                return false;
            }
        });

        ImageView head = (ImageView) v.findViewById(R.id.head);
        TextView tvHead = (TextView) v.findViewById(R.id.tv_head);
        showItemHeadText(message, tvHead);
        showItemHeadPhoto(message, head, tvHead);
        setName(message, v);
    }
    /**
     * Splits the content into text and image parts with MixtureTextUtil and shows them in a
     * non-scrolling list inside the row.
     */
    public void addMixtureTextMessageView(View view, MessageInfo message) {
        ListViewInScrollView list_content = (ListViewInScrollView) view.findViewById(R.id.list_content);
        ArrayList<MixtureText> list = new ArrayList<MixtureText>();
        // getRichTextList fills the given list in place, so the adapter receives the parsed parts.
        MixtureTextUtil.getRichTextList(message.getContent(), list);
        MixtureTextAdapter adapter = new MixtureTextAdapter(this,list);
        list_content.setAdapter(adapter);
        ImageView head = (ImageView) view.findViewById(R.id.head);
        TextView tvHead = (TextView) view.findViewById(R.id.tv_head);
        showItemHeadText(message, tvHead);
        showItemHeadPhoto(message, head, tvHead);
        setName(message, view);
    }
    /**
     * Fills a picture row from imgContent, which may be a remote URL or a local file path.
     */
    public void addPictureMessageView(final View v, final MessageInfo message) {
        RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
        ProgressBar bar = (ProgressBar) v.findViewById(R.id.progressBar);
        if (!TextUtils.isEmpty(message.getImgContent())) {
            // Paths starting with http go through the image loader with caching; any other path is
            // read from local storage.
            if (message.getImgContent().startsWith("http")) {
                ImageLoader.getInstance().displayImage(message.getImgContent(), image, optionsImage);
            } else {
                LoadLocalImageUtil.getInstance().displayFromSDCard(message.getImgContent(), image);
            }
        } else {
            image.setImageResource(R.drawable.default_bg_icon);
        }

        // A tap stops voice playback and opens the single-image viewer with the same path.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    try {
                        mPlayer.stopPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(ChatActivity.this, ShowImageActivity.class);
                intent.putExtra("url", message.getImgContent());
                startActivity(intent);
            }
        });

        image.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                showDialog(v);
                return false;
            }
        });
        ImageView head = (ImageView) v.findViewById(R.id.head);
        TextView tvHead = (TextView) v.findViewById(R.id.tv_head);
        showItemHeadText(message, tvHead);
        showItemHeadPhoto(message, head, tvHead);

        setName(message, v);
    }

    /**
     * Fills a video row. imgContent holds the thumbnail and audioContent holds the video address,
     * the same fields sendVideoMessage sets.
     */
    public void addVideoMessageView(final View v, final MessageInfo message) {
        RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
        ImageView playVideo = (ImageView) v.findViewById(R.id.iv_play_video);
        ProgressBar bar = (ProgressBar) v.findViewById(R.id.progressBar);
        if (!TextUtils.isEmpty(message.getImgContent())) {
            if (message.getImgContent().startsWith("http")) {
                ImageLoader.getInstance().displayImage(message.getImgContent(), image, optionsImage);
            } else {
                LoadLocalImageUtil.getInstance().displayFromSDCard(message.getImgContent(), image);
            }
        } else {
            image.setImageResource(R.drawable.error_bg_icon);
        }
        playVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    try {
                        mPlayer.stopPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The video address is stored in the audio field of the message.
                String videoServerUrl = message.getAudioContent();
                String videoLocalUrl = DiskCacheUtils.getDiskCacheFilePath(ChatActivity.this, 2, videoServerUrl);
                L.e(" videoLocalUrl : " + videoLocalUrl);
                // A cached copy plays at once. Otherwise the file is downloaded in the background
                // and downVideoEvent opens the player when it finishes.
                if (videoLocalUrl != null) {
                    intent2VideoPlayer(videoLocalUrl);
                } else {
                    // downVideoEvent reports start, success and failure through DownVideoEvent
                    // posts.
                    DiskCacheUtils.asynCacheFile2Local(ChatActivity.this.getBaseContext(), 2, videoServerUrl, downVideoEvent);
                }
            }
        });

        image.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                showDialog(v);
                return false;
            }
        });
        playVideo.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                showDialog(v);
                return false;
            }
        });
        ImageView head = (ImageView) v.findViewById(R.id.head);
        TextView tvHead = (TextView) v.findViewById(R.id.tv_head);
        showItemHeadText(message, tvHead);
        showItemHeadPhoto(message, head, tvHead);

        setName(message, v);
    }

    /*
    * 视频文件下载回调
    *
    */
    protected AsyEvent downVideoEvent = new AsyEvent() {
        // On success the result is used as the video's cache key to look up the local file path,
        // which is then opened in the player.
        @Override
        public void onSuccess(Object result) {
            EventBus.getDefault().post(new DownVideoEvent(DownVideoEvent.eFriendCircleStatus.downSuccess));
            // Uses the same cache type, 2, as the lookup in addVideoMessageView, so the path found
            // matches the one just saved.
            intent2VideoPlayer(DiskCacheUtils.getDiskCacheFilePath(ChatActivity.this.getBaseContext(), 2, result.toString()));
            L.e("缓存视频成功");
        }

        @Override
        public void onStart() {
            EventBus.getDefault().post(new DownVideoEvent(DownVideoEvent.eFriendCircleStatus.downStart));
        }

        // An error whose text is "-1" posts the no-network status and opens nothing. Any other
        // error posts the failure status and passes the error text to intent2VideoPlayer.
        @Override
        public void onFailure(Object error) {
            if("-1".equals(error.toString())){
                EventBus.getDefault().post(new DownVideoEvent(DownVideoEvent.eFriendCircleStatus.downFailureWithNoNet));
            }else{
                EventBus.getDefault().post(new DownVideoEvent(DownVideoEvent.eFriendCircleStatus.downFailure));
                L.e("缓存视频失败");
                intent2VideoPlayer(error.toString());
            }

        }
    };

    /**
     * Opens the video player screen with the given path as its only extra.
     */
    public void intent2VideoPlayer(String videoLocalUrl) {
        Intent intent = new Intent();
        intent.setClass(ChatActivity.this, VideoPlayerActivity.class);
        intent.putExtra("videoPath", videoLocalUrl);
        startActivity(intent);
    }

    /**
     * Sends a picture taken by the camera screen. Without a network, or with an empty path,
     * nothing is sent.
     */
    public void sendImageMessage(String imgPath) {
        if (!App.mIsNetConnect) {
            T.showMsg(this, getResources().getString(R.string.net_error));
            return;
        }

        // Empty paths are dropped here, after the network check.
        if (TextUtils.isEmpty(imgPath)) {
            return;
        }

        MessageInfo mMessageInfo = new MessageInfo();
        mMessageInfo.setToJid(mJid);
        mMessageInfo.setToName(toName);
        mMessageInfo.setImgContent(imgPath);
        mMessageInfo.setMessageType(2);
        mMessageInfo.setAudienceID(mJid);
        new SyncMessageThread(this, mMessageInfo, type).executeThread();
    }

    /**
     * Path and length string of the last recorded video, set in onActivityResult and cleared by
     * the ib_video click.
     */
    private String videoContent;
    private String videoLong;

    /**
     * Sends a recorded video with its thumbnail path. The length must have been set by
     * onActivityResult.
     */
    public void sendVideoMessage(String videoImgUrl) {
        if (videoLong.length() == 0) {
            T.showMsg(this, getString(R.string.video_not_empty));
            return;
        }
        MessageInfo mMessageInfo = new MessageInfo();
        // The video path goes into audioContent and the length into audioLong, the fields
        // addVideoMessageView reads back.
        mMessageInfo.setAudioContent(videoContent);
        // A length that cannot be parsed as an integer is stored as 0 instead of stopping the
        // send.
        try {
            mMessageInfo.setAudioLong(Integer.valueOf(videoLong));
        } catch (Exception e) {
            mMessageInfo.setAudioLong(0);
        }
        mMessageInfo.setImgContent(videoImgUrl);
        mMessageInfo.setMessageType(6);
        mMessageInfo.setToJid(mJid);
        mMessageInfo.setToName(toName);
        mMessageInfo.setAudienceID(mJid);
        new SyncMessageThread(this, mMessageInfo, type).executeThread();
    }

    /**
     * Fills a media row: shows the side that matches the role, gathers its views into a
     * ViewHolder, then lets mediaEvent fill text, images, audio and time.
     */
    private View addMediaMessageView(View convertView, MessageInfo messageInfo) {
        View view;
        if (messageInfo.getRole() == 0) {
            convertView.findViewById(R.id.left_media_layout).setVisibility(View.GONE);
            convertView.findViewById(R.id.right_media_layout).setVisibility(View.VISIBLE);
            ViewHolder holder1 = new ViewHolder();
            holder1.time = (TextView) convertView.findViewById(R.id.time);
            view = convertView;
            convertView.findViewById(R.id.left_media_layout).setVisibility(View.GONE);
            holder1.headPhoto = (ImageView) convertView.findViewById(R.id.right_head);
            holder1.title = (TextView) convertView.findViewById(R.id.right_text_content);
            holder1.message = (TextView) convertView.findViewById(R.id.right_voice_time);
            holder1.messageImage[0] = (ImageView) convertView.findViewById(R.id.right_image1);
            holder1.messageImage[1] = (ImageView) convertView.findViewById(R.id.right_image2);
            holder1.messageImage[2] = (ImageView) convertView.findViewById(R.id.right_image3);
            holder1.messageImage[3] = (ImageView) convertView.findViewById(R.id.right_image4);
            holder1.status = (ImageView) convertView.findViewById(R.id.status);
            holder1.progressBar[0] = (ProgressBar) convertView.findViewById(R.id.progress);
            holder1.voiceImageView = (ImageView) convertView.findViewById(R.id.right_voice_image);
            holder1.audio = (ImageView) convertView.findViewById(R.id.right_voice_image);
            holder1.item = convertView.findViewById(R.id.right_voice_layout_content);
            holder1.layoutContent = convertView.findViewById(R.id.right_content_layout);
            holder1.view = convertView.findViewById(R.id.right_media_layout);
            // The status icon is tagged with the message so its click handler can read back the
            // exact message it was built for.
            holder1.status.setTag(messageInfo);
            // Tapping the status icon resends the message as the own account, with status 3,
            // through a new SyncMessageThread.
            holder1.status.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurSelMessage = (MessageInfo) v.getTag();
                    mCurSelMessage.setFromImageURL(ownHeadUrl);
                    mCurSelMessage.setFromName(ownName);
                    mCurSelMessage.setStatus(3);
                    new SyncMessageThread(ChatActivity.this, mCurSelMessage, type).executeThread();

                }
            });
            // mediaEvent runs before the status icon is set, so status handling below does not
            // depend on its result.
            mediaEvent(holder1, messageInfo);
            if (messageInfo.getStatus() == 2) {
                holder1.status.setVisibility(View.VISIBLE);
            } else if (messageInfo.getStatus() == 3) {
                // A send still pending (status 3) after 10 minutes (600000 ms) is marked failed
                // (status 2) and saved, so a stale spinner shows as a failure instead.
                if (System.currentTimeMillis() - messageInfo.getTimestamp() > 10 * 60 * 1000) {
                    messageInfo.setStatus(2);
                    DBManager.instance(this).getMessageInfoDb().updateOneNotifyMessage(messageInfo);
                    holder1.status.setVisibility(View.VISIBLE);
                } else {
                    holder1.status.setVisibility(View.GONE);
                }
            } else {
                holder1.status.setVisibility(View.GONE);
            }
            // The spinner follows the status after that conversion, so a message changed to failed
            // just above shows no spinner.
            if (messageInfo.getStatus() == 3) {
                holder1.progressBar[0].setVisibility(View.VISIBLE);
            } else {
                holder1.progressBar[0].setVisibility(View.GONE);
            }
        } else {
            convertView.findViewById(R.id.right_media_layout).setVisibility(View.GONE);
            convertView.findViewById(R.id.left_media_layout).setVisibility(View.VISIBLE);
            // The left side has four progress bars and no status icon, so status handling exists
            // only for role 0.
            ViewHolder holder1 = new ViewHolder();
            holder1.time = (TextView) convertView.findViewById(R.id.time);
            view = convertView;
            holder1.headPhoto = (ImageView) convertView.findViewById(R.id.left_head);
            holder1.title = (TextView) convertView.findViewById(R.id.left_text_content);
            holder1.message = (TextView) convertView.findViewById(R.id.left_voice_time);
            holder1.messageImage[0] = (ImageView) convertView.findViewById(R.id.left_image1);
            holder1.messageImage[1] = (ImageView) convertView.findViewById(R.id.left_image2);
            holder1.messageImage[2] = (ImageView) convertView.findViewById(R.id.left_image3);
            holder1.messageImage[3] = (ImageView) convertView.findViewById(R.id.left_image4);
            holder1.voiceImageView = (ImageView) convertView.findViewById(R.id.left_voice_image);
            holder1.item = convertView.findViewById(R.id.left_voice_layout_content);
            holder1.layoutContent = convertView.findViewById(R.id.left_content_layout);
            holder1.progressBar[0] = (ProgressBar) convertView.findViewById(R.id.left_progressBar1);
            holder1.progressBar[1] = (ProgressBar) convertView.findViewById(R.id.left_progressBar2);
            holder1.progressBar[2] = (ProgressBar) convertView.findViewById(R.id.left_progressBar3);
            holder1.progressBar[3] = (ProgressBar) convertView.findViewById(R.id.left_progressBar4);
            holder1.view = convertView.findViewById(R.id.left_media_layout);
            // This holder tag lasts only until addItem or addReverseItem replace it with the
            // MessageInfo.
            convertView.setTag(holder1);
            mediaEvent(holder1, messageInfo);
        }
        return view;
    }

    /**
     * Fills a voice row: clip length, unread dot for incoming clips, and tap-to-play that also
     * marks the clip as heard.
     */
    public void addSoundMessageView(final View v, final MessageInfo message) {

        TextView tvAudioTime = (TextView) v.findViewById(R.id.sound_time);
        tvAudioTime.setText(String.valueOf(message.getAudioLong()));
        final ImageView image = (ImageView) v.findViewById(R.id.image);

        final ImageView ivChatNoread = (ImageView) v.findViewById(R.id.chat_iv_noread_icon);
        // Only incoming clips (role not 0) with notify status 0 show the unread dot.
        if (message.getRole() != 0) {
            if (message.getNotifyStatus() == 0) {
                ivChatNoread.setVisibility(View.VISIBLE);
            }
        }
        // Playback uses the message id so the player can tie the animation to this row.
        v.findViewById(R.id.layout_content).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = message.getAudioContent();// 音频播放的path
                L.e(" 播放地址path  : " + path);
                if (path == null || path.length() == 0) {
                    path = message.getAudioContent();
                }
                // The first play of an incoming clip saves notify status 1 and hides the dot;
                // later plays save the same value again.
                if (message.getRole() != 0) {
                    message.setNotifyStatus(1);
                    DBManager.instance(ChatActivity.this).getMessageInfoDb().updateOneNotifyMessage(message);
                    ivChatNoread.setVisibility(View.GONE);
                }
                startPlaySound(path, image, message.getId());
            }
        });

        v.findViewById(R.id.layout_content).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v1) {
                showDialog(v);
                return false;
            }
        });

        ImageView head = (ImageView) v.findViewById(R.id.head);
        TextView tvHead = (TextView) v.findViewById(R.id.tv_head);
        showItemHeadText(message, tvHead);
        showItemHeadPhoto(message, head, tvHead);

        setName(message, v);
    }

    /**
     * Fills an approval-result row with title, body, start and end times, a result label, and a
     * link to the detail page.
     */
    public void addInformMessageView(final View v, final MessageInfo message) {
        TextView title = (TextView) v.findViewById(R.id.tv_title);
        title.setText(message.getTitle());

        TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
        tvContent.setText(message.getContent());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        TextView startTime = (TextView) v.findViewById(R.id.tv_start_time);
        TextView endTime = (TextView) v.findViewById(R.id.tv_end_time);

        // A start or end time of 0 leaves the field blank rather than showing the epoch date.
        if (message.getStartTime() != 0) {
            startTime.setText(sdf.format(new Date(message.getStartTime())));
        } else {
            startTime.setText("");
        }

        if (message.getEndTime() != 0) {
            endTime.setText(sdf.format(new Date(message.getEndTime())));
        } else {
            endTime.setText("");
        }

        v.findViewById(R.id.layout_content).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail link is the notify URL with the own account and user token appended
                // as query parameters; the "&" form assumes the URL already has a query.
                String linkUrl = message.getNotifyUrl() + "&empno=" + login
                        + "&imServer=" + login + "&specialUserToken=" + userToken;
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", linkUrl);
                intent.putExtra("from", 1);
                intent.putExtra("title", message.getNotifyUrl());
                intent.putExtra("appCode", "999999");
                mContext.startActivity(intent);
            }
        });

        v.findViewById(R.id.layout_content).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v1) {
                showDialog(v);
                return false;
            }
        });

        TextView tvType = (TextView) v.findViewById(R.id.tv_type);
        // Type 101 shows the agreed label with its icon. Every other type routed here (100 and
        // 102) shows the rejected label in red.
        if (message.getMessageType() == 101) {
            tvType.setText("已同意");
            Drawable img_off = mContext.getResources().getDrawable(R.drawable.agree_icon);
            img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
            tvType.setCompoundDrawables(img_off, null, null, null);
        } else {
            tvType.setText("已驳回");
            tvType.setTextColor(getResources().getColor(R.color.color_red_bright));
            Drawable img_off = mContext.getResources().getDrawable(R.drawable.refuse_icon);
            img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
            tvType.setCompoundDrawables(img_off, null, null, null);
        }

        ImageView head = (ImageView) v.findViewById(R.id.head);
        TextView tvHead = (TextView) v.findViewById(R.id.tv_head);
        showItemHeadText(message, tvHead);
        showItemHeadPhoto(message, head, tvHead);

        setName(message, v);
    }

    /**
     * Sets the time label of a row and hides it when this message is within five minutes of the
     * current last row.
     */
    public void showTimeItem(MessageInfo messageInfo, View v) {
        try {
            TextView tvTime = (TextView) v.findViewById(R.id.time);
            Date date = new Date(messageInfo.getTimestamp());
            Date nowDate = new Date();
            SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat sdf1 = new SimpleDateFormat(" HH:mm");
            // Same three-way format as the notification divider: time only for today, weekday plus
            // time within this week, full date otherwise.
            if (sdf0.format(nowDate).equals(sdf0.format(date))) {
                tvTime.setText(sdf1.format(date));
            } else {
                if (!DateUtils.isSameWeek(nowDate, date)) {
                    tvTime.setText(sdf.format(date));
                } else {
                    if (DateUtils.isSameWeek(nowDate, date)) {
                        tvTime.setText(DateUtils.getWeek(date) + " " + sdf1.format(date));
                    }
                }

            }

            // 与上一条消息间隔不足5分钟时隐藏时间
            if (mListView.getChildCount() > 0) {
                // Always compares with the last child, including when addReverseItem will insert
                // the row at the top.
                MessageInfo messageInfo1 = (MessageInfo) mListView.getChildAt(mListView.getChildCount() - 1).getTag();
                long time1 = messageInfo1.getTimestamp();
                long time2 = messageInfo.getTimestamp();
                long div = time1 - time2;
                // Minutes apart, by absolute value and rounded down: 10:00:00 and 10:04:30 are 4
                // minutes apart, so the label is hidden; 10:05:00 gives 5 and keeps it.
                long min = Math.abs(div) / 1000 / 60;
                if (min < 5) {
                    tvTime.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //判断是否为同一周
    public static boolean isSameWeek(Date date1, Date date2) {

        // Returns true when date2 lies strictly between the start of date1's week (day 1 of the
        // week, keeping date1's time of day) and seven days after that.
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            // DAY_OF_WEEK 1 is Calendar.SUNDAY, so weeks here run from Sunday.
            cal1.set(Calendar.DAY_OF_WEEK, 1);//星期天

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(cal1.getTime());
            // The end point is exactly seven days after the start point.
            cal2.add(Calendar.DAY_OF_MONTH, 7);//下个星期的星期天

            Calendar cal3 = Calendar.getInstance();
            cal3.setTime(date2);

            // after and before are strict, so a date2 exactly at either end point returns false.
            if (cal3.after(cal1) && cal3.before(cal2))
                return true;
        }
        return false;
    }

    /**
     * @Title: setName
     * @Description: 设置群消息发起人的姓名
     */

    private void setName(final MessageInfo message, final View v) {
        // 群消息的显示方式
        if (message.getRole() == 1) {
            // Only incoming messages (role 1) with account type 6, the group value, show the
            // sender's name above the bubble.
            if (message.getAccountType() == 6) {
                TextView tvName = (TextView) v.findViewById(R.id.tv_name);
                tvName.setText(message.getFromName());
            }
        }
    }

    /**
     * @Title: showItemHeadText
     * @Description: 头像文字显示
     */
    private void showItemHeadText(MessageInfo info, TextView head) {
        // 头像对应的显示方式
        String text = "";
        // The avatar text is the last two characters of a name: "ABCD" gives "CD", and names of
        // one or two characters stay whole.
        if (info.getRole() == 1) {
            if (info.getAccountType() == 6) {
                text = info.getFromName();
                // Incoming group messages use the sender's name, incoming one-to-one messages use
                // toName, and own messages use fromName.
                if (text.length() > 2) {
                    if (!TextUtils.isEmpty(text))
                        text = text.substring(text.length() - 2);
                }
                head.setText(text);
            } else {
                text = info.getToName();
                if (text.length() > 2) {
                    if (!TextUtils.isEmpty(text))
                        text = text.substring(text.length() - 2);
                }
                head.setText(text);
            }
            // 发送自己的消息
        } else {
            text = info.getFromName();
            if (text.length() > 2) {
                if (!TextUtils.isEmpty(text))
                    text = text.substring(text.length() - 2);
            }
            head.setText(text);
        }
    }

    /**
     * @Description: 头像设置
     */
    public void showItemHeadPhoto(MessageInfo info, ImageView head, TextView tvHead) {
        // 如果是对方的消息，显示对方头像,群消息显示对发起者的头像;如果是自己发出的消息，显示自己的头像
        if (info.getRole() == 1) {
            // In group chats the avatar belongs to each message's sender; in one-to-one chats
            // every incoming row uses the partner's jid.
            String key = "";
            if (type == 2) {
                key = info.getFromJID();
            } else {
                key = mJid;
            }
            // A contact record with a head URL shows the photo; a record without one shows the
            // text avatar.
            ContactsInfo findByJid = DBManager.instance(this).getContactsInfoDb().findByJid(key);
            if (findByJid != null) {
                if (!TextUtils.isEmpty(findByJid.getHeadUrl())) {
                    ImageLoader.getInstance().displayImage(findByJid.getHeadUrl(), head, options);
                    tvHead.setVisibility(View.GONE);
                    head.setVisibility(View.VISIBLE);
                } else {
                    tvHead.setVisibility(View.VISIBLE);
                    head.setVisibility(View.GONE);
                }

            } else {
                // With no contact record, group rows fall back to the sender photo URL carried on
                // the message; one-to-one rows show the text avatar.
                if (type == 2) {
                    if (!TextUtils.isEmpty(info.getFromImageURL())) {
                        ImageLoader.getInstance().displayImage(info.getFromImageURL(), head, options);
                        tvHead.setVisibility(View.GONE);
                        head.setVisibility(View.VISIBLE);
                    } else {
                        tvHead.setVisibility(View.VISIBLE);
                        head.setVisibility(View.GONE);
                    }
                } else {
                    tvHead.setVisibility(View.VISIBLE);
                    head.setVisibility(View.GONE);
                }

            }
        } else {
            // Own messages use the head URL saved for the account at start-up.
            if (!TextUtils.isEmpty(ownHeadUrl)) {
                ImageLoader.getInstance().displayImage(ownHeadUrl, head, options);
                tvHead.setVisibility(View.GONE);
                head.setVisibility(View.VISIBLE);
            } else {
                tvHead.setVisibility(View.VISIBLE);
                head.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 弹出消息操作框
     */

    private void showDialog(final View v) {
        // Builds a bottom sheet with delete, an action that depends on the type, and forward for
        // some types. Does nothing while isShow is set.
        if (isShow)
            return;
        // The view must already carry a MessageInfo tag; every caller passes either the tagged row
        // or a view it has just tagged.
        mCurSelMessage = (MessageInfo) v.getTag();
        View view = mInflater.inflate(R.layout.dialog_long_click, null);
        final Dialog dlg = new Dialog(this, R.style.alert_dialog_theme);
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        // This local type is the message type and hides the chat type field inside this method.
        int type = mCurSelMessage.getMessageType();
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvCopy = (TextView) view.findViewById(R.id.textView1);
        TextView tvCancel = (TextView) view.findViewById(R.id.textView2);
        TextView tv_forward = (TextView) view.findViewById(R.id.tv_forward);
        // Forward is offered for text, picture, voice, media, video and link messages only.
        if (type == 1 || type == 2 || type == 3 || type == 4 || type == 6 || type == 22) {
            tv_forward.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_line).setVisibility(View.VISIBLE);
        }
        // The middle button's label depends on the type: copy for text, big picture for images,
        // listen for voice, and a cancel label for the rest.
        String copyTxt = "";
        if (mCurSelMessage.getMessageType() == 1) {
            tvTitle.setText(getResources().getString(R.string.text_msg));
            copyTxt = getResources().getString(R.string.copy);
        } else if (mCurSelMessage.getMessageType() == 2) {
            tvTitle.setText(getResources().getString(R.string.image));
            copyTxt = getResources().getString(R.string.big_picture);
        } else if (mCurSelMessage.getMessageType() == 3) {
            tvTitle.setText(getResources().getString(R.string.audio));
            copyTxt = getResources().getString(R.string.test_listen);
        } else if (mCurSelMessage.getMessageType() == 4) {
            copyTxt = getResources().getString(R.string.chanel);
            tvTitle.setText(R.string.media);
        } else if (mCurSelMessage.getMessageType() == 6) {
            copyTxt = getResources().getString(R.string.cancel);
            tvTitle.setText(R.string.clickvideo);
        } else if (mCurSelMessage.getMessageType() == 7) {
            tvTitle.setText(getResources().getString(R.string.appendix));
            copyTxt = getResources().getString(R.string.cancel);
        } else if (mCurSelMessage.getMessageType() == 1000) {
            tvTitle.setText(getResources().getString(R.string.alerting));
            copyTxt = getResources().getString(R.string.cancel);
        } else if (mCurSelMessage.getMessageType() == 8) {
            copyTxt = getResources().getString(R.string.cancel);
            tvTitle.setText(R.string.notification);
        } else if (mCurSelMessage.getMessageType() == 20) {
            copyTxt = getResources().getString(R.string.chanel);
            tvTitle.setText(R.string.file);
        } else if (mCurSelMessage.getMessageType() == 21) {
            copyTxt = getResources().getString(R.string.chanel);
            tvTitle.setText(R.string.music);
        }
        else if (mCurSelMessage.getMessageType() == 22) {
            copyTxt = getResources().getString(R.string.cancel);
            tvTitle.setText(R.string.link);
        }else if (mCurSelMessage.getMessageType() == 200
                || mCurSelMessage.getMessageType() == 201
                || mCurSelMessage.getMessageType() == 202
                || mCurSelMessage.getMessageType() == 203) {
            tvTitle.setText(getResources().getString(R.string.message));
            copyTxt = getResources().getString(R.string.cancel);
        } else {
            tvTitle.setText(getResources().getString(R.string.multimedia));
            copyTxt = getResources().getString(R.string.cancel);
        }
        tv_forward.setText(getResources().getString(R.string.forward));
        tvCancel.setText(copyTxt);
        tvCopy.setText(getResources().getString(R.string.delete));

        // Forward opens the member picker with the selected message as an extra.
        tv_forward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ChatActivity.this, ForwardMemberActivity.class);
                intent.putExtra("message", mCurSelMessage);
                startActivity(intent);
                dlg.dismiss();
            }
        });

        // Copy, view or play depending on the type; other types only close the dialog.
        tvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {

                    // Only type 1 copies its content, as plain text, to the clipboard.
                    if (mCurSelMessage.getMessageType() == 1) {//文字消息拷贝
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData mClipData = ClipData.newPlainText("Label", mCurSelMessage.getContent());
                        cm.setPrimaryClip(mClipData);
                    } else if (mCurSelMessage.getMessageType() == 2) {//图片大图显示
                        if (mPlayer != null) {
                            try {
                                mPlayer.stopPlayer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = new Intent();
                        intent.setClass(ChatActivity.this, ShowImageActivity.class);
                        intent.putExtra("url", mCurSelMessage.getImgContent());
                        startActivity(intent);

                    } else if (mCurSelMessage.getMessageType() == 3) {//语音播放
                        // Playing from the dialog looks the row up by id so the animation runs on
                        // that row's image.
                        View view = findViewByMessageId(mCurSelMessage.getId());
                        String path = mCurSelMessage.getAudioContent();// 音频播放的path
                        if (path == null || path.length() == 0) {
                            path = mCurSelMessage.getAudioContent();
                        }
                        ImageView image = (ImageView) view.findViewById(R.id.image);
                        startPlaySound(path, image, mCurSelMessage.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dlg.dismiss();
            }
        });

        // Delete removes the message from the database and its row from the list, then posts
        // on_delete.
        tvCopy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                try {
                    View view = findViewByMessageId(mCurSelMessage.getId());
                    // The row is found before the database delete, while mCurSelMessage still
                    // points to the chosen message.
                    DBManager.instance(ChatActivity.this).getMessageInfoDb().deleteOneNotifyMessage(mCurSelMessage);
                    mListView.removeView(view);
                    // This screen also receives the on_delete event, and its handler adds one
                    // older message at the top to make up for the removed row.
                    EventBus.getDefault().post(new IMessageEvent(mCurSelMessage, IMessageEvent.MsgExecution.on_delete));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dlg.dismiss();
            }
        });

        // The sheet sits at the bottom, full screen width, with the bottom slide animation.
        Window dialogWindow = dlg.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(d);
        lp.y = 0;
        lp.width = d.widthPixels;
        dialogWindow.setAttributes(lp);
        dialogWindow.setWindowAnimations(R.style.AnimBottom);

        dlg.show();

    }

    /**
     * The result code returned by the started screen, not the request code, chooses the branch.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // A result code of 200 carries a recorded video. A thumbnail is extracted first, and the
        // send happens in its callback with the thumbnail path.
        if (resultCode == 200) {
            videoContent = data.getStringExtra("videoPath");
            videoLong = data.getStringExtra("videoLong");
            // sendVideoMessage runs only after the thumbnail exists, using videoContent and
            // videoLong set just above.
            MediaUtils.getImageForVideo(videoContent, new MediaUtils.OnLoadVideoImageListener() {
                @Override
                public void onLoadImage(File file) {
                    sendVideoMessage(file.getAbsolutePath());
                }
            });
        } else if (resultCode == REQUEST_CAMERA2_IMAGE) {
            // 返回相机的拍摄的图片了
            String picPath = data.getStringExtra("videoImgUrl");
            // A camera photo path comes back under the videoImgUrl extra.
            sendImageMessage(picPath);
        } else if (resultCode == RESULT_OK) {
            // RESULT_OK with data is the system file picker; the Uri is turned into a local path
            // before setFiles sends it.
            if (data != null) {
                try {
                    Uri uri = data.getData();

                    // An empty path or a failure shows the same failure toast, so no message is
                    // built from a bad pick.
                    String filePath = FileChooseUtil.getInstance(this).getChooseFileResultPath(uri);
                    if (!TextUtils.isEmpty(filePath)) {
                        setFiles(filePath);
                    } else {
                        Toast.makeText(this, "获取文件失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "获取文件失败", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resultCode == REQUEST_CHATTING_RECORDS) {
            // This result code clears every row without reloading.
            try {
                mListView.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 发送语音信息
     *
     * @param duration 时长
     */
    public void sendSoundMessage(long duration, String path) {
        // 最小时间1秒
        if (duration < 1000) {
            // Clips under one second (under 1000 ms) are refused with a toast, and the file is
            // kept.
            Toast.makeText(this, getResources().getString(R.string.record_small), Toast.LENGTH_SHORT).show();
            return;
        }
        // The offline check comes after the length check; an offline send is dropped with a toast.
        if (!App.mIsNetConnect) {
            T.showMsg(this, getResources().getString(R.string.net_error));
            return;
        }
        // Length is stored in whole seconds, so 3999 ms becomes 3.
        MessageInfo mMessageInfo = new MessageInfo();
        mMessageInfo.setAudioContent(path);// 设置音频内容 audioContent
        mMessageInfo.setMessageType(3);
        mMessageInfo.setToJid(mJid);
        mMessageInfo.setAudioLong((int) (duration / 1000));
        mMessageInfo.setToName(toName);
        mMessageInfo.setAudienceID(mJid);
        new SyncMessageThread(this, mMessageInfo, type).executeThread();
    }

    /**
     * Shows a toast for error type 1 or type 2; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMsgEvent iMsgEvent) {
        int type = iMsgEvent.getType();
        if (type == 1) {
            //获取个人信息失败
            ToastUtils.showShort(this, getResources().getString(R.string.failed_to_load_my_info));

        } else if (type == 2) {
            ToastUtils.showShort(this, getResources().getString(R.string.content_beyond));
        }
    }

    /**
     * 处理消息收发事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IChatEvent iChatEvent) {

        // Type 1000 reminder messages are ignored by every branch below.
        if (iChatEvent.getMessageInfo() != null && iChatEvent.getMessageInfo().getMessageType() == 1000) {
            return;
        }

        // Received messages are added only when their toJid matches this chat; messages for other
        // chats are skipped.
        if (iChatEvent.getType() == IChatEvent.MsgType.on_receive) {

            List<MessageInfo> messageList = iChatEvent.getMessageList();
            // A null list means a single message is carried on the event.
            if (messageList == null) {
                MessageInfo messageInfo = iChatEvent.getMessageInfo();
                if (messageInfo.getToJid().trim().equals(mJid)) {
                    addItem(messageInfo);
                }
                // The scroll is scheduled even when no row was added.
                mBottomHandler.postDelayed(mScrollToBottom, 100);
                return;
            } else {
                // An empty list returns without scrolling.
                if (messageList.size() == 0)
                    return;
                for (int index = 0; index < messageList.size(); index++) {
                    if (messageList.get(index).getToJid().trim().equals(mJid)) {
                        addItem(messageList.get(index));
                    }
                }
                mBottomHandler.postDelayed(mScrollToBottom, 100);
                return;
            }
        }
        // A send is starting: a row is added if none matches the id yet, then status is shown
        // (spinner for status 3).
        if (iChatEvent.getType() == IChatEvent.MsgType.on_send_start) {
            MessageInfo messageInfo = iChatEvent.getMessageInfo();
            // a message forwarded from this chat to someone else is not shown here
            if (messageInfo == null || !messageInfo.getToJid().trim().equals(mJid)) {
                // Messages for another chat, such as one forwarded from here, get no row.
                return;
            }
            // Looking up the row first keeps a resent message from getting a second row.
            View view = findViewByMessageId(messageInfo.getId());
            if (view == null) {
                view = addItem(messageInfo);
            }
            showStatus(messageInfo, view);
            mBottomHandler.postDelayed(mScrollToBottom, 100);
        } else if (iChatEvent.getType() == IChatEvent.MsgType.on_send_sync) {

            // Same as send start but without the jid check, so any message in the event gets a row
            // here.
            MessageInfo messageInfo = iChatEvent.getMessageInfo();
            if (messageInfo == null) {
                return;
            }
            View view = findViewByMessageId(messageInfo.getId());
            if (view == null) {
                view = addItem(messageInfo);
            }
            showStatus(messageInfo, view);
            mBottomHandler.postDelayed(mScrollToBottom, 100);

        } else if (iChatEvent.getType() == IChatEvent.MsgType.on_send_fail) {
            // A failed send only updates an existing row; no row is created.
            MessageInfo mMessageInfo = iChatEvent.getMessageInfo();
            if (mMessageInfo == null) {
                return;
            }

            View view = findViewByMessageId(mMessageInfo.getId());
            if (view != null) {
                showStatus(mMessageInfo, view);
            }
        } else if (iChatEvent.getType() == IChatEvent.MsgType.on_load_history_msg) {
            // The spinner from onRefresh stops whatever the outcome.
            mSwipeRefreshLayout.setRefreshing(false);

            List<MessageInfo> list = iChatEvent.getMessageList();
            if (list == null) {
                Toast.makeText(this, "历史消息查询失败", Toast.LENGTH_SHORT).show();
                return;
            } else if (list.size() == 0) {
                Toast.makeText(this, "没有更多历史消息", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Walks from last to first while prepending, so the first element of the list ends
                // up as the top row; messages for other chats are skipped.
                for (int index = list.size() - 1; index >= 0; index--) {
                    if (list.get(index).getToJid().trim().equals(mJid)) {
                        addReverseItem(list.get(index));
                    }
                }
                // After older rows are prepended the view scrolls to the top to show them.
                mBottomHandler.post(mScrollToTop);
            }
        } else if (iChatEvent.getType() == IChatEvent.MsgType.update_messages) {
            // A status update for one message refreshes its row if shown.
            MessageInfo messageInfo = iChatEvent.getMessageInfo();

            if (messageInfo == null) {
                return;
            }
            View view = findViewByMessageId(messageInfo.getId());
            if (view != null) {
                showStatus(messageInfo, view);
            }
        } else if (iChatEvent.getType() == IChatEvent.MsgType.update_messages_list) {
            // A batch status update refreshes each matching row and skips ids that have no row.
            List<MessageInfo> messageList = iChatEvent.getMessageList();
            if (messageList.size() == 0) {
                return;
            }
            for (MessageInfo messageInfo : messageList) {
                View view = findViewByMessageId(messageInfo.getId());
                if (view != null) {
                    showStatus(messageInfo, view);
                }
            }
        } else if (iChatEvent.getType() == IChatEvent.MsgType.change_cluster) {
            // 若群聊天群名称这改变，做相应的变化
            if (this.type == 2) {
                // Only group chats react to a group change, taking the current name from the
                // cluster table or falling back to the intent name.
                ClusterInfo findByJid = DBManager.instance(this).getClusterInfoDb().queryByGroupId(mJid);
                if (findByJid == null) {
                    tvTitle.setText(toName);
                } else {
                    tvTitle.setText(findByJid.getName());
                }
            }
        } else {
            // Every other event type is handled as a status refresh of one row.
            MessageInfo messageInfo = iChatEvent.getMessageInfo();
            if (messageInfo == null) {
                return;
            }
            View view = findViewByMessageId(messageInfo.getId());
            if (view != null) {
                showStatus(messageInfo, view);
            }
        }
    }

    /**
     * After a delete, adds the stored message just older than the current top row, so the loaded
     * page keeps its size.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IMessageEvent event) {
        if (event.getType() == IMessageEvent.MsgExecution.on_delete) {
            // With no rows left there is no top timestamp, so nothing is added.
            if (mListView.getChildCount() > 0) {
                long timeLine = ((MessageInfo) mListView.getChildAt(0).getTag())
                        .getTimestamp();
                // The top row's timestamp is passed as text.
                MessageInfo recentTopMessage = DBManager.instance(this).getMessageInfoDb()
                        .getRecentTopMessage(mJid, ((MessageInfo) mListView.getChildAt(0).getTag()).getTimestamp() +
                                "");
                if (recentTopMessage != null) {
                    addReverseItem(recentTopMessage);
                }
            }
        }
    }

    /**
     * Switches the play, stop and spinner controls of a file row as playback of that message
     * starts, buffers or ends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ISoundPlayEvent iSoundEvent) {
        View view = findViewByMessageId(iSoundEvent.getId());
        if (view == null) {
            return;
        }
        ImageView play = (ImageView) view.findViewById(R.id.image_play);
        ImageView stop = (ImageView) view.findViewById(R.id.image_stop);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        // Start shows stop, buffering shows the spinner, and any other state, such as an end or
        // error, brings back the play button.
        if (iSoundEvent.getType() == ISoundPlayEvent.eSound.on_play_start) {
            progressBar.setVisibility(View.GONE);
            play.setVisibility(View.GONE);
            stop.setVisibility(View.VISIBLE);
        } else if (iSoundEvent.getType() == ISoundPlayEvent.eSound.on_play_buff) {
            play.setVisibility(View.GONE);
            stop.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            stop.setVisibility(View.GONE);
            play.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search over the rows by message id; rows not yet tagged are skipped. Returns null
     * when there are no rows or no match.
     */
    public View findViewByMessageId(String mid) {
        final int count = mListView.getChildCount();
        if (count == 0) {
            return null;
        }
        View view = null;
        MessageInfo mMessageInfo = null;
        for (int i = 0; i < count; i++) {
            view = mListView.getChildAt(i);
            mMessageInfo = (MessageInfo) view.getTag();
            if (mMessageInfo == null) {
                continue;
            }
            // Calls equals on the row's id, so a row whose MessageInfo has a null id would throw
            // here.
            if (mMessageInfo.getId().equals(mid)) {
                return view;
            }
        }
        return null;
    }

    /**
     * For own messages (role 0), sets the send-state icon and spinner, the file status text, and
     * the read-receipt label with its tap action.
     */
    public void showStatus(final MessageInfo messageInfo, final View v) {
        // 设置失败发送状态或者已读未读状态
        if (messageInfo.getRole() == 0) {
            // The warning bitmap is decoded again on every call.
            Bitmap warnning = BitmapFactory.decodeResource(getResources(), R.drawable.warning);
            ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
            ImageView status = (ImageView) v.findViewById(R.id.status);
            TextView tvUnread = (TextView) v.findViewById(R.id.tv_unread);
            // Status 2 is a failed send: warning icon, no spinner. File-type rows still show the
            // sent label here.
            if (messageInfo.getStatus() == 2) {// 失败
                status.setVisibility(View.VISIBLE);
                status.setImageBitmap(warnning);
                progress.setVisibility(View.GONE);
                if (messageInfo.getMessageType() == 21 || messageInfo.getMessageType() == 20 || messageInfo.getMessageType() == 22) {
                    TextView tv_status = (TextView) v.findViewById(R.id.tv_status);
                    tv_status.setText("已发送");
                    tv_status.setTextColor(getResources().getColor(R.color.color_message));
                }
            } else if (messageInfo.getStatus() == 3) {
                // Status 3 older than 10 minutes (600000 ms) is turned into status 2 and saved.
                // File rows then get a red failed label that resends on tap.
                if (System.currentTimeMillis() - messageInfo.getTimestamp() > 10 * 60 * 1000) {
                    messageInfo.setStatus(2);
                    DBManager.instance(this).getMessageInfoDb().updateOneNotifyMessage(messageInfo);
                    status.setVisibility(View.VISIBLE);
                    if (messageInfo.getMessageType() == 21 || messageInfo.getMessageType() == 20 || messageInfo.getMessageType() == 22) {
                        TextView tv_status = (TextView) v.findViewById(R.id.tv_status);
                        tv_status.setText("发送失败");
                        tv_status.setTextColor(getResources().getColor(R.color.color_red));
                        tv_status.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mCurSelMessage = (MessageInfo) v.getTag();
                                new SyncMessageThread(ChatActivity.this, mCurSelMessage, type).executeThread();
                            }
                        });
                    }
                } else {
                    // A status 3 still within 10 minutes shows the spinner and hides the warning.
                    status.setVisibility(View.GONE);
                    status.setImageBitmap(warnning);
                    progress.setVisibility(View.VISIBLE);
                    if (messageInfo.getMessageType() == 21 || messageInfo.getMessageType() == 20 || messageInfo.getMessageType() == 22) {
                        TextView tv_status = (TextView) v.findViewById(R.id.tv_status);
                        tv_status.setText("正在发送");
                        tv_status.setTextColor(getResources().getColor(R.color.color_message));
                    }
                }
            } else {
                // Any other status is treated as sent: the icon stays visible with no image, so it
                // takes no space in the picture.
                status.setVisibility(View.VISIBLE);
                status.setImageBitmap(null);
                progress.setVisibility(View.GONE);
                if (messageInfo.getMessageType() == 21 || messageInfo.getMessageType() == 20 || messageInfo.getMessageType() == 22) {
                    TextView tv_status = (TextView) v.findViewById(R.id.tv_status);
                    tv_status.setText("已发送");
                    tv_status.setTextColor(getResources().getColor(R.color.color_message));
                }
            }

            // A tap on the status icon resends the row's tagged message, whatever its status.
            status.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCurSelMessage = (MessageInfo) v.getTag();
                    new SyncMessageThread(ChatActivity.this, mCurSelMessage, type).executeThread();
                }
            });

            // Account type 2 (one-to-one) shows read or unread from notify status; any other value
            // shows a group count that opens the per-member read list.
            if (messageInfo.getAccountType() == 2) {
                if (messageInfo.getNotifyStatus() == 0) {
                    tvUnread.setText("未读");
                    tvUnread.setTextColor(getResources().getColor(R.color.color_blue));
                } else {
                    tvUnread.setText("已读");
                    tvUnread.setTextColor(getResources().getColor(R.color.color_message));
                }
                tvUnread.setOnClickListener(null);
            } else {
                // A count below 1 shows all read; otherwise it shows the number of members who
                // have not read.
                if (messageInfo.getUnreadCounts() < 1) {
                    tvUnread.setText("全部已读");
                    tvUnread.setTextColor(getResources().getColor(R.color.color_message));
                } else {
                    tvUnread.setText(messageInfo.getUnreadCounts() + "人未读");
                    tvUnread.setTextColor(getResources().getColor(R.color.color_blue));
                }
                // The clusterId extra is mJid, so this label is used for group messages.
                tvUnread.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ChatActivity.this, ClusterMessageStatusActivity.class);
                        intent.putExtra("messageId", messageInfo.getId());
                        intent.putExtra("clusterId", mJid);
                        ChatActivity.this.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Same row building as addItem, but the row is inserted at the top for older history.
     */
    public void addReverseItem(MessageInfo messageInfo) {
        View view = null;
        try {
            if (messageInfo.getMessageType() == 1||messageInfo.getMessageType() == 7) {
                view = addTextItem(messageInfo);
            } else if(messageInfo.getMessageType() == 2){
                view = addPictureItem(messageInfo);
            } else if(messageInfo.getMessageType() == 5){
                view = addMixtureTextItem(messageInfo);
            }else if (messageInfo.getMessageType() == 3) {
                view = addSoundItem(messageInfo);
            } else if (messageInfo.getMessageType() == 20 || messageInfo.getMessageType() == 21||messageInfo.getMessageType() == 22) {
                view = addFileItem(messageInfo);
            } else if (messageInfo.getMessageType() == 8) {
                view = addNotificationView(messageInfo);
            } else if (messageInfo.getMessageType() == 4) {
                view = addMediaItem(messageInfo);
            } else if (messageInfo.getMessageType() == 6) {
                view = addVideoItem(messageInfo);
            }else if (messageInfo.getMessageType() == 1000) {
                view = addRemindItem(messageInfo);
            } else if (messageInfo.getMessageType() == 100
                    || messageInfo.getMessageType() == 101
                    || messageInfo.getMessageType() == 102) {
                view = addInformItem(messageInfo);
            } else {
                view = addTextItem(messageInfo);
            }
            showStatus(messageInfo, view);
            showTimeItem(messageInfo, view);
            try {
                // Index 0 places the row above all existing rows.
                mListView.addView(view, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            view.setTag(messageInfo);

        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
    }

    /**
     * Back first closes the emoji panel; a second back then goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键先关闭表情面板
            if (cancelSpannal())
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills a media row's text, audio entry, long press and time/photo from the message.
     */
    public void mediaEvent(final ViewHolder holder, final MessageInfo message) {
        String path = "";
        if (message.getImgContent() != null && message.getImgContent().length() > 0) {
            final Intent intent = new Intent(this, ImagePagerActivity.class);
            Bundle bundle = new Bundle();
            List<String> imgs = new ArrayList<String>();
            // imgContent holds several paths joined by ";".
            String[] tempFiles = message.getImgContent().split(";");
            for (int i = 0; i < tempFiles.length; i++) {
                path = tempFiles[i];
                imgs.add(path);
            }
            bundle.putStringArrayList("imgs", (ArrayList<String>) imgs);
        } else {
            // With no images, all four image slots are hidden.
            holder.messageImage[0].setVisibility(View.GONE);
            holder.messageImage[1].setVisibility(View.GONE);
            holder.messageImage[2].setVisibility(View.GONE);
            holder.messageImage[3].setVisibility(View.GONE);
        }
        if (message.getContent() != null && message.getContent().length() > 0) {
            holder.title.setText(message.getContent());
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        // The audio entry appears only with a positive length and a non-empty path, and plays
        // through mPlayer keyed by message id.
        if (message.getAudioLong() > 0 && message.getAudioContent() != null && message.getAudioContent().length() > 0) {
            holder.message.setText(getAudioLong(message.getAudioLong()));
            holder.item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = message.getAudioContent();
                    if (path == null || path.length() == 0) {
                        return;
                    } else {
                        mPlayer.startPlayTaskAudio(path, holder.voiceImageView, message.getId());
                    }
                }
            });
            holder.item.setVisibility(View.VISIBLE);
        } else {
            holder.item.setVisibility(View.GONE);
        }
        // The long press tags the content view it fires on with the message before calling
        // showDialog, which reads that tag.
        holder.layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setTag(message);
                showDialog(v);
                return false;
            }
        });
        // setTimeAndPhoto needs fromImageURL to be non-null, since it checks its length.
        setTimeAndPhoto(holder, message);
    }

    /**
     * Sets the time label with the today / this week / older format and loads the sender photo as
     * a circle without caching.
     */
    public void setTimeAndPhoto(ViewHolder holder, MessageInfo message) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat mSimpleDateFormat0 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat mSimpleDateFormat1 = new SimpleDateFormat(" HH:mm");
        Date mDate = new Date(message.getTimestamp());
        Date nowDate = new Date();
        holder.time.setVisibility(View.VISIBLE);
        if (mSimpleDateFormat0.format(nowDate).equals(mSimpleDateFormat0.format(mDate))) {
            holder.time.setText(mSimpleDateFormat1.format(mDate));
        } else {
            if (!DateUtils.isSameWeek(nowDate, mDate)) {
                holder.time.setText(mSimpleDateFormat.format(mDate));
            } else {
                if (DateUtils.isSameWeek(nowDate, mDate)) {
                    holder.time.setText(DateUtils.getWeek(mDate) + " " + mSimpleDateFormat1.format(mDate));
                }
            }
        }
        // An empty sender URL shows the plain blue placeholder and loads nothing.
        if (message.getFromImageURL().length() > 0) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bg_blue).showImageForEmptyUri(R.drawable.bg_blue)
                    .showImageOnFail(R.drawable.bg_blue).cacheInMemory(false).cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(90)).build();
            ImageLoader.getInstance().displayImage(message.getFromImageURL(), holder.headPhoto, options);
        } else {
            holder.headPhoto.setImageResource(R.drawable.bg_blue);
        }
    }

    /**
     * Turns seconds into hour, minute and second parts and leaves out zero parts. For example,
     * 3725 gives 1 hour 2 minutes 5 seconds, 60 gives 1 minute, and 0 gives an empty string.
     */
    private String getAudioLong(long audioLong) {
        int tm = (int) (audioLong / 60);
        int second = (int) (audioLong % 60);
        int hour = tm / 60;
        int minute = tm % 60;
        return (hour > 0 ? hour + getResources().getString(R.string.hour) : "") + (minute > 0 ? minute + getResources().getString(R.string.minute) : "")
                + (second > 0 ? second + getResources().getString(R.string.second) : "");
    }

    /**
     * Always hides the keyboard through the input box's window token; the view passed in is not
     * used for this.
     */
    public void hideSoftinput(View v) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
        }
    }

    /**
     * Hides the emoji panel without rebuilding it.
     */
    public void closeExpressionWindow() {
        viewpagerLayout.setVisibility(View.GONE);
    }

    /**
     * Toggles the emoji panel. On opening it rebuilds the pages from the screen size, the size of
     * the first emoji image, and the emoji count.
     */
    public void showExpressionWindow(View v) {
        hideSoftinput(v);
        if (viewpagerLayout.getVisibility() == View.VISIBLE) {
            viewpagerLayout.setVisibility(View.GONE);
            return;
        } else {//弹出选择表情布局
            viewpagerLayout.setVisibility(View.VISIBLE);
        }
        //判断表情的行列数 以填充GridView
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int windowWidth = point.x;
        // The first emoji's bitmap gives the cell size in pixels, and every emoji is assumed to be
        // that size.
        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.f000);
        int mWidth = mBitmap.getWidth();
        int mHeight = mBitmap.getHeight();
        // Columns are the screen width divided by the emoji width, at most 7. For example, 1080 /
        // 96 = 11 is capped to 7.
        int columCounts = windowWidth / mWidth;//展示表情的列数
        if(columCounts>7){
            columCounts = 7;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The panel height is 170 dp in pixels, rounded. At density 3 that is 510, so 510 / 96 = 5
        // rows are capped to 3.
        int height=(int) (170 * dm.density + 0.5f);
        int counts= height/mHeight;//展示表情的行数
        if(height/mHeight>3){
            counts=3;
        }
        // Emojis per page; with 7 columns and 3 rows that is 21.
        int pageItemCount = columCounts*counts;//每页 正常显示的个数
        // Remainder of the emoji count over the page size; a non-zero remainder adds a last,
        // partly filled page. 107 % 21 = 2, so 107 / 21 = 5 pages plus 1 gives 6.
        int pageCount = EXPRESS_COUNTS%pageItemCount;
        int itemCounts;
        if(pageCount==0){
            itemCounts = EXPRESS_COUNTS/pageItemCount;
        }else{
            itemCounts = EXPRESS_COUNTS/pageItemCount+1;
        }
        final int itemCount = itemCounts;
        final int realCount = pageItemCount;
        final int colums = columCounts;
        final List<View> listView = new ArrayList<View>();
        // Every page view is built now and kept in listView, which the adapter below reuses.
        for (int i = 0; i < itemCount; i++) {
            listView.add(getViewPagerItem(i, colums, realCount));
        }
        // Old dots are removed so the dot count always matches the new page count.
        expressSpotLayout.removeAllViews();// 移除所有的表情小点点
        for (int i = 0; i < itemCount; i++) {// 加入新的表情小点点
            ImageView image = new ImageView(this);// 小圆点图标
            // Dot k gets id k + 1, so the rule for dot i, which refers to id i, points at the dot
            // just before it.
            image.setId(i + 1);
            if (i == 0) {
                image.setBackgroundResource(R.drawable.dot_blue);
            } else {
                image.setBackgroundResource(R.drawable.dot_gray);
            }
            RelativeLayout.LayoutParams mRtp = new RelativeLayout.LayoutParams(
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mRtp.leftMargin = 10;
            mRtp.rightMargin = 10;
            mRtp.bottomMargin = 20;
            mRtp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mRtp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Each dot after the first sits to the right of the one before it and lines up with
            // its top, giving one row of dots.
            if (i != 0) {
                mRtp.addRule(RelativeLayout.ALIGN_TOP, i);
                mRtp.addRule(RelativeLayout.RIGHT_OF, i);
            }
            expressSpotLayout.addView(image, mRtp);
        }
        // The pages are fixed views: instantiate adds the prebuilt page and destroy removes it, so
        // pages are never rebuilt while swiping.
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return listView.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(listView.get(position));// 删除页卡

            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
                container.addView(listView.get(position));// 添加页卡
                return listView.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };
        // A new adapter and page listener are attached each time the panel opens.
        viewPager.setAdapter(mPagerAdapter);// 设置适配器
        viewPager.addOnPageChangeListener(new MyPageChangeListener());
    }

    /**
     * Moves the blue dot to the selected page. The dot children are in page order, so page index
     * and child index match.
     */
    private final class MyPageChangeListener implements OnPageChangeListener {
        private int curIndex = 0;// 刷新当前圆点下标

        /**
         * curIndex remembers the last blue dot so only two dots change colour.
         */
        public void onPageSelected(int index) {

            expressSpotLayout.getChildAt(curIndex).setBackgroundResource(R.drawable.dot_gray);
            expressSpotLayout.getChildAt(index).setBackgroundResource(R.drawable.dot_blue);
            curIndex = index;
        }

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

    }

    /**
     * Builds one emoji page: a grid whose adapter shows the slice of imageIds for page index, and
     * whose taps insert the matching emoji code into the input box.
     */
    private View getViewPagerItem(final int index, final int rowCount, final int realCount) {
        // 表情页面
        View view = null;
        LayoutInflater inflater = this.getLayoutInflater();
        view = inflater.inflate(R.layout.item_express_gv, null);
        GridView gv_express = (GridView) view.findViewById(R.id.gv_express);
        // The rowCount parameter is used as the grid's column count.
        gv_express.setNumColumns(rowCount);
        gv_express.setAdapter(new ExpressionGvAdapter(index, realCount, imageIds, inflater));
        // 表情点击事件监听
        gv_express.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Absolute emoji number: position 4 on page 2 with 21 per page gives 4 + 2 × 21 =
                // 46.
                int selPos = position + index * realCount; // 当前位置
                Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), imageIds[selPos]);
                ImageSpan mImageSpan = new ImageSpan(ChatActivity.this, mBitmap);
                String expressKey = "";
                // The code is zero-padded to three digits: 5 gives [f005], 42 gives [f042], 106
                // gives [f106], matching the drawable names getExpressRcIds looks up.
                if (selPos < 10) {
                    expressKey = "[f00" + selPos + "]";
                } else if (selPos < 100) {
                    expressKey = "[f0" + selPos + "]";
                } else {
                    expressKey = "[f" + selPos + "]";
                }
                SpannableString mSpannable = ExpressionUtil.getExpressionString(ChatActivity.this, expressKey, 0);
                // Inserts at the cursor or selection start when it is within the text; otherwise
                // the emoji is appended at the end.
                int mSelStart = etContent.getSelectionStart();// 若未选择，则为光标当前位置,若已经选择好
                                                                // 则返回所选择字符串的起始位置
                if (mSelStart >= 0 && mSelStart <= etContent.length()) {
                    etContent.getEditableText().insert(mSelStart, mSpannable);
                } else {
                    etContent.append(mSpannable);
                }
            }

        });
        return view;
    }

    /**
     * Returns whether the emoji panel was open and has just been closed; onKeyDown uses this to
     * consume the back key.
     */
    public boolean cancelSpannal() {
        if (viewpagerLayout.isShown()) {
            viewpagerLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Looks up the ids of drawables f000 to f106 by reflection. Any name not found leaves 0 in its
     * slot and only logs the error.
     */
    public static int[] getExpressRcIds() {
        int[] array = new int[EXPRESS_COUNTS];
        for (int i = 0; i < EXPRESS_COUNTS; i++) {
            try {
                String fieldName = "";
                if (i < 10) {
                    fieldName = "f00" + i;
                } else if (i < 100) {
                    fieldName = "f0" + i;
                } else {
                    fieldName = "f" + i;
                }
                // Reads the static int field of R.drawable with that name and turns it into a
                // resource id.
                Field field = R.drawable.class.getDeclaredField(fieldName);
                int resourceId = Integer.parseInt(field.get(null).toString());
                array[i] = resourceId;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Plays a clip through mPlayer, keyed by message id; mPlayer must already exist.
     */
    public void startPlaySound(String path, View v, String id) {
        mPlayer.startPlayTaskAudio(path, v, id);
    }

    /**
     * Stops mPlayer if it exists; onDestroy calls this before the other player shutdowns.
     */
    public void stopPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
        }

    }

    /**
     * @Title: onIContactsEvent
     * @Description: 解散群或者离开群组销毁界面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent messageInfo) {
        // When this group is deleted or left, the screen closes; the event is not checked for
        // which group it is.
        if (messageInfo.getEContactsAction() == IContactsEvent.EContactsAction.DELETE_CLUSTER_SUCCEED
                || messageInfo.getEContactsAction() == IContactsEvent.EContactsAction.LEAVE_CLUSTER_SUCCEED) {
            finish();
        }

    }
    /**
     * 关闭图片选择并清空已选图片
     *
     */
    public void closeSelectPic(int flag) {
        // Flag 1 also hides the strip. Any flag clears the selection, resets the send label and
        // background, unticks every item and refreshes the strip.
        if (flag == 1) {
            selectSysPic.setVisibility(View.GONE);

        }
        if (selectedList != null) {
            selectedList.clear();
        }
        // The send button is reset only when something was selected, so a call with nothing
        // selected leaves it alone.
        if (selectedCount != 0) {
            selectedCount = 0;
            ((TextView) findViewById(R.id.send_pic)).setText(getResources().getString(R.string.send));
            findViewById(R.id.send_pic).setBackground(getResources().getDrawable(R.drawable.bnt_bg_gray_icon));
        }
        for (ImageItem imageItem : imageItemsList) {
            imageItem.isSelected = false;
        }
        if (selectPicAdapter != null) {
            selectPicAdapter.notifyDataSetChanged();
        }

    }
    /**
     * Rescans the device albums into imageItemsList, puts a "latest" bucket of all photos first,
     * and gives the strip a new adapter with its own bitmap cache.
     */
    public void multiSelectPic() {
        AlbumHelper helper = AlbumHelper.getHelper();
        helper.init(this);
        if (dataList != null) {
            dataList.clear();
        }
        if (imageItemsList != null) {
            imageItemsList.clear();
        }
        // AlbumHelper fills imageItemsList in place while building the bucket list, so the list
        // must be cleared before this call.
        dataList = helper.getImagesBucketList(true, imageItemsList);
        ImageBucket mImageBucket = new ImageBucket();
        mImageBucket.bucketName = getString(R.string.lastest_pics);
        mImageBucket.imageList.addAll(imageItemsList);
        mImageBucket.count = imageItemsList.size();
        // The combined bucket is inserted at index 0, ahead of the real albums.
        dataList.add(0, mImageBucket);

        // 创建一个LruCache 用来缓存显示的每张图片
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The cache budget is one fifth of the maximum heap in bytes: a 256 MB heap gives
        // 268435456 / 5 = 53687091 bytes.
        int cacheSize = maxMemory / 5;
        LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each bitmap's cost is its row bytes times its height: a 1000 × 750 ARGB_8888
                // image costs 4000 × 750 = 3000000 bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        selectPicAdapter = new SelectPicAdapter(this, imageItemsList, mMemoryCache);
        multiSelectPic.setAdapter(selectPicAdapter);
    }
    /**
     * Holds the views of a notification card; addNotificationView fills and stores it.
     */
    public class NotifyViewHolder {//消息提醒holder
        RelativeLayout rootLayout;//总布局
        LinearLayout containerLayout;//内容布局（有图片和无图片）
        TextView time;
        TextView title; //标题
        TextView content;//描述
        TextView from; //发起人
        TextView allCount; //总人数
        ImageView image; //消息配图
        TextView type;//消息类型
        TextView length;//语音时间
        TextView lineTop;
        LinearLayout voice;//语音部分布局
        LinearLayout memberLayout;
        RelativeLayout confirmLayout;
        RelativeLayout readMoreLayout;//查看详情布局
        TextView timeDivider;//时间
        ImageView audio;
        ImageView confirmFlag;//查看详情背景坐标小红旗
        LinearLayout checkMemberLayout;//确认布局
        ImageView checkMember;//确认人数背景
        RelativeLayout bgChangeLayout;
    }

    /**
     * Holds the views of a media row. Both sides fill the same fields, but only the right side
     * sets status and only the left side fills all four progress bars.
     */
    public final class ViewHolder {
        ImageView headPhoto;
        TextView title;
        TextView message;
        /**
         * Four fixed image slots, matching the four image views in each side of the media layout.
         */
        ImageView[] messageImage = new ImageView[4];
        ImageView status;
        ProgressBar[] progressBar = new ProgressBar[4];
        ImageView voiceImageView;
        ImageView audio;
        View item;
        View layoutContent;
        View view;
        TextView time;
    }

    //图片选择点击回调
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        // A tap in the strip flips the selection of the photo at that position, within the limit
        // of 9.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Items are read from imageItemsList, so the adapter must be showing that same list in
            // the same order.
            ImageItem item = imageItemsList.get(position);//发送之前点击了此图片就添加，再点一次就取消
            itemUIOperate(view, item);
        }

        /**
         * item UI操作
         */
        private void itemUIOperate(View view, ImageItem item) {
            // Unticking removes the first matching path from selectedList, so the list and the
            // count both go down by one.
            if (item.isSelected) {
                item.isSelected = false;
                selectedCount--;
                selectedList.remove(item.imagePath);
                ((ImageView) view.findViewById(R.id.select_box)).setImageResource(R.drawable.unselected_icon);
            } else {
                // A tenth tick is refused with a toast and the item stays unticked.
                if (selectedCount < 9) {
                    item.isSelected = true;
                    selectedList.add(item.imagePath);
                    selectedCount++;
                    ((ImageView) view.findViewById(R.id.select_box)).setImageResource(R.drawable.selected_icon);
                } else {
                    Toast.makeText(ChatActivity.this, (getResources().getString(R.string.most_pic_count)) + "9" +
                            (getResources().getString(R.string.sheet)) + (getResources().getString(R.string.image)), Toast.LENGTH_SHORT).show();
                }
            }
            // A non-zero count turns the send button blue and shows "n/9", for example 3/9; zero
            // restores the grey plain label.
            if (selectedCount != 0) {
                findViewById(R.id.send_pic).setBackground(ChatActivity.this.getResources().getDrawable(R.drawable.drawable_shape_btn_blue));
                ((TextView) findViewById(R.id.send_pic)).setText(ChatActivity.this.getResources().getString(R.string.send) + "(" + selectedCount + "/9)");
            } else {
                findViewById(R.id.send_pic).setBackground(ChatActivity.this.getResources().getDrawable(R.drawable.bnt_bg_gray_icon));
                ((TextView) findViewById(R.id.send_pic)).setText(ChatActivity.this.getResources().getString(R.string.send));
            }
        }

    };
}
