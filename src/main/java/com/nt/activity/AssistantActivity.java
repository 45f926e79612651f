/*
 * A settings screen that lets the user clear chat data and on-disk caches. initViewsAndEvents
 * wires five clearing rows and a back row to onClick, and fills three size labels from
 * DiskCacheUtils. onClick maps each clearing row to a type code from 1 to 5 and passes it to
 * showDialog2Confirm. The dialog's yes-handler runs the matching clear step and then refreshes the
 * affected label. The two chat clears go through DBManager and then post an on_clear IMessageEvent
 * on EventBus.
 */
package com.nt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.db.DBManager;
import com.nt.event.IMessageEvent;
import com.nt.utils.DiskCacheUtils;
import com.nt.utils.FileUtils;
import com.nt.view.SelfDialog;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 助手类界面
 */

public class AssistantActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {
    // 缓存大小显示
    private TextView tvCacheImgSize;
    private TextView tvCacheVideoSize;
    private TextView tvCacheResourceSize;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        ((TextView)findViewById(R.id.tv_title)).setText(getResources().getString(R.string.assistant));
        RelativeLayout clearChatList = (RelativeLayout) findViewById(R.id.rl_clear_chat_list);//清空聊天列表
        RelativeLayout clear_all_chat = (RelativeLayout) findViewById(R.id.rl_clear_all_chat);//清空所有聊天
        RelativeLayout clearCacheImg = (RelativeLayout) findViewById(R.id.rl_clear_cache_img);
        RelativeLayout clearCacheVideo = (RelativeLayout) findViewById(R.id.rl_clear_cache_video);
        RelativeLayout clearResourceImg = (RelativeLayout) findViewById(R.id.rl_clear_resource);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        clearChatList.setOnClickListener(this);
        clear_all_chat.setOnClickListener(this);
        clearCacheImg.setOnClickListener(this);
        clearCacheVideo.setOnClickListener(this);
        clearResourceImg.setOnClickListener(this);
        tvCacheImgSize = (TextView) findViewById(R.id.tv_cache_img_size);
        tvCacheVideoSize = (TextView) findViewById(R.id.tv_cache_video_size);
        tvCacheResourceSize = (TextView) findViewById(R.id.tv_resource_size);
        // Sizes are read once here, with codes 1, 2 and 4 for the image, video and resource
        // labels. After that, a label changes only when its own branch in the yes-handler rewrites
        // it.
        tvCacheImgSize.setText(DiskCacheUtils.getDiskCacheSize(this,1));
        tvCacheVideoSize.setText(DiskCacheUtils.getDiskCacheSize(this,2));
        tvCacheResourceSize.setText(DiskCacheUtils.getDiskCacheSize(this,4));
    }
    @Override
    public void onClick(View v) {
        // Each clearing row maps to a fixed type code that showDialog2Confirm branches on: 1 chat
        // list, 2 all chat, 3 image cache, 4 video cache, 5 resource. The back row finishes
        // without a dialog. A new row needs both an id case here and a matching tp branch in the
        // yes-handler.
        switch (v.getId()) {
            case R.id.rl_clear_chat_list:
                showDialog2Confirm(getResources().getString(R.string.is_clear_chat_list),1);
                break;
            case R.id.rl_clear_all_chat:
                showDialog2Confirm(getResources().getString(R.string.is_clear_all_chat),2);
                break;
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.rl_clear_cache_img:
                showDialog2Confirm(getResources().getString(R.string.is_clear_cache_img),3);
                break;
            case R.id.rl_clear_cache_video:
                showDialog2Confirm(getResources().getString(R.string.is_clear_cache_video),4);
                break;
            case R.id.rl_clear_resource:
                showDialog2Confirm(getResources().getString(R.string.is_clear_resource),5);
                break;
            default:
                break;
        }
    }

    /**
     * 弹出对话框确认
     */
    private void showDialog2Confirm(String msgTxt,int type){
        // Copied into a final local so the anonymous listener below can read it when the user
        // later taps yes.
        final int tp = type;
        final SelfDialog selfDialog = new SelfDialog(AssistantActivity.this);
        selfDialog.setTitle(getResources().getString(R.string.message_hint));
        selfDialog.setMessage(msgTxt);
        selfDialog.setYesOnclickListener(getResources().getString(R.string.yes), new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // Nothing is cleared until the user confirms. A type outside 1 to 5 matches no
                // branch and only dismisses the dialog.
                if(tp==1){
                    //清空聊天列表即清空消息列表
                    DBManager.instance(getApplicationContext()).getMessageInfoDb().updateShowType(1,1);
                    // Both chat branches post the same on_clear event, so subscribers refresh the
                    // same way whether rows were updated or deleted.
                    EventBus.getDefault().post(new IMessageEvent(IMessageEvent.MsgExecution.on_clear));
                }else if(tp==2){
                    //清除消息表中消息
                    DBManager.instance(getApplicationContext()).getMessageInfoDb().deleteAllMessage();
                    EventBus.getDefault().post(new IMessageEvent(IMessageEvent.MsgExecution.on_clear));
                }else if(tp==3){ //清理图片缓存
                    // Image clearing touches three stores: the ImageLoader disk cache, the
                    // DiskCacheUtils cache for code 1, and the resource image directory. The label
                    // is recomputed afterwards, so it shows whatever remains.
                    ImageLoader.getInstance().clearDiscCache();
                    DiskCacheUtils.clearDiskCache(getApplicationContext(), 1);
                    DiskCacheUtils.recursionDeleteFile(new File(FileUtils.getResourceImages()));
                    tvCacheImgSize.setText(DiskCacheUtils.getDiskCacheSize(getApplicationContext(),1));
                }else if(tp==4){//清理视频缓存
                    DiskCacheUtils.clearDiskCache(getApplicationContext(), 2);
                    DiskCacheUtils.recursionDeleteFile(new File(FileUtils.getResourceVideos()));
                    tvCacheVideoSize.setText(DiskCacheUtils.getDiskCacheSize(getApplicationContext(),2));
                }else if(tp==5){//清理资源缓存
                    // Deletes the same directory as the image branch, then recomputes only the
                    // resource label, using code 4.
                    DiskCacheUtils.recursionDeleteFile(new File(FileUtils.getResourceImages()));
                    tvCacheResourceSize.setText(DiskCacheUtils.getDiskCacheSize(AssistantActivity.this,4));
                }
                // Dismissal comes after the clearing work, so the dialog stays up while the
                // deletions run on this thread.
                selfDialog.dismiss();
            }
        });

        selfDialog.setNoOnclickListener(getResources().getString(R.string.no), new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_assistant;
    }
}
