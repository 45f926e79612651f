/*
 * Shows one group's details and drives its group actions through EventBus. initViewsAndEvents
 * registers for events, wires the views, then setData loads a cached or passed-in ClusterInfo and
 * posts GET_CLUSTER_MEMBER. The RETURN_CLUSTER_MEMBER reply replaces the shared cluster field, and
 * setView redraws the counts, the name and the creator-only controls. Dissolve, leave and clear
 * actions confirm through a SelfDialog and either post a request event or delete local rows. The
 * success events then remove the local group and notice rows before the screen closes, and
 * onDestroy unregisters what initViewsAndEvents registered.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ClusterInfo;
import com.nt.db.DBManager;
import com.nt.event.IContactsEvent;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.ToastUtils;
import com.nt.view.SelfDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 群组信息
 */

public class ClusterDetailsActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the subscription taken in initViewsAndEvents, so no event reaches this screen
        // after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    private TextView tvCount;//群聊人数
    private TextView tvClusterName;//群聊名字
    private TextView tvManagement;//管理人员
    private RelativeLayout rlTransfer;
    private SelfDialog selfDialog;
    /**
     * Logged-in user name read once in initView; compared with the group's creator id to decide
     * creator-only behaviour.
     */
    private String account;//当前账号
    /**
     * Current group data, first taken from the database or the intent and then replaced by each
     * RETURN_CLUSTER_MEMBER event; it stays null until that reply when the database has no row.
     */
    private ClusterInfo cluster;
    /**
     * Group id used for the member request, the local deletions and the file screen; set in
     * setData from either source.
     */
    private String groupId;
    Button btnQuit;//退出群聊

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_cluster_details;
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Registering before setData posts the member request lets the reply reach
        // onIContactsEvent; the isRegistered check avoids a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initTitle("群组信息");

        initView();

        setData();
    }

    private void initTitle(String title) {
        TextView textView = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        textView.setText(title);
    }

    private void initView() {
        // quitCluster reads the same preference key again instead of using this field.
        account = SPUtils.getSPString(this, "account_username");
        tvCount = (TextView) findViewById(R.id.tv_count);
        tvClusterName = (TextView) findViewById(R.id.tv_cluster_name);
        tvManagement = (TextView) findViewById(R.id.tv_management);
        rlTransfer = (RelativeLayout) findViewById(R.id.rl_transfer);
        btnQuit = (Button) findViewById(R.id.btn_quit);

        findViewById(R.id.ib_cluster_head).setOnClickListener(this);

        findViewById(R.id.rl_management).setOnClickListener(this);
        findViewById(R.id.rl_member).setOnClickListener(this);
        findViewById(R.id.rl_cluster_name).setOnClickListener(this);
        findViewById(R.id.rl_file).setOnClickListener(this);
        findViewById(R.id.rl_chatting_records).setOnClickListener(this);
        findViewById(R.id.rl_clear_chatting_records).setOnClickListener(this);
        btnQuit.setOnClickListener(this);

        findViewById(R.id.rl_cluster_head).setOnClickListener(this);
        rlTransfer.setOnClickListener(this);

    }

    private void setData() {
        // "from" chooses the data source: 0, also the default when the extra is absent, means only
        // a groupId was passed and the group is looked up in the local database; any other value
        // means a whole ClusterInfo came as a Serializable extra and the id is taken from it.
        int from = getIntent().getIntExtra("from", 0);
        if (from == 0) {
            groupId = getIntent().getStringExtra("groupId");
            cluster = DBManager.instance(ClusterDetailsActivity.this).getClusterInfoDb().queryByGroupId(groupId);
        } else {
            cluster = (ClusterInfo) (getIntent().getSerializableExtra("cluster"));
            groupId = cluster.getGroupId();
        }
        // The local row holds no member lists, so the members are always requested over EventBus;
        // RETURN_CLUSTER_MEMBER fills in the views again and closes the loading dialog.
        if (null == cluster) {
            showLoadingDialog("群详情", "正在加载...");
        } else {
            setView(cluster);
        }
        EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.GET_CLUSTER_MEMBER, groupId));


    }

    //解析数据
    private void setView(ClusterInfo cluster) {
        if (null == cluster) {
            return;
        }
        try {
            //群组人数
            int mCount = cluster.getManagerNameList().size() + cluster.getMemberNameList().size();
            String count = String.format("共%s人", String.valueOf(mCount));
            tvCount.setText(count);

            tvClusterName.setText(cluster.getName());
            //管理人员
            int size = cluster.getManagerNameList().size();
            String managementCount = String.format("共%s人", String.valueOf(size));
            tvManagement.setText(managementCount);
            L.e(" cluster.getCreatorId() : " + cluster.getCreatorId());
            // Only the creator sees the transfer row, and the bottom button then dissolves the
            // group instead of leaving it; quitCluster makes the same comparison to choose which
            // request to post.
            if (account.equals(cluster.getCreatorId())) {
                rlTransfer.setVisibility(View.VISIBLE);
                btnQuit.setText("解散群组");

            } else {
                rlTransfer.setVisibility(View.GONE);
                btnQuit.setText("退出群组");
            }

            hideLoadingDialog();

        } catch (Exception e) {
            // Any exception while filling the views is printed and the loading dialog is still
            // hidden, so the screen is not left stuck behind it.
            e.printStackTrace();
            hideLoadingDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(final IContactsEvent event) {
        // Handles the replies to requests posted by setData and quitCluster; events with any other
        // action are ignored. It runs on the main thread, so views are touched directly.
        if (event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_CLUSTER_MEMBER) {
            // Replacing the field means later clicks pass the fresh manager and member lists on to
            // the next screens.
            cluster = (ClusterInfo) event.getT();
            L.e("cluster : "+ cluster.toString());
            setView(cluster);


        } else if (event.getEContactsAction() == IContactsEvent.EContactsAction.DELETE_CLUSTER_SUCCEED) {
            // Asks for the group list to be fetched again, then removes the dissolved group's
            // local row and its notice messages; the toast and finish happen only when
            // deleteNotifyMessage reports true.
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.GET_CLUSTER_LIST));
            //删除本地群组数据
            DBManager.instance(ClusterDetailsActivity.this).getClusterInfoDb().deleteClusterInfo(groupId);

            //删除本地对应通知信息
            if (DBManager.instance(ClusterDetailsActivity.this).getMessageInfoDb()
                    .deleteNotifyMessage(cluster.getGroupId())) {
                Toast.makeText(ClusterDetailsActivity.this, "删群成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (event.getEContactsAction() == IContactsEvent.EContactsAction.DELETE_CLUSTER_FAILURE) {
            Toast.makeText(ClusterDetailsActivity.this, "删群失败", Toast.LENGTH_SHORT).show();
        } else if (event.getEContactsAction() == IContactsEvent.EContactsAction.LEAVE_CLUSTER_SUCCEED) {

            // Same cleanup as after dissolving: refresh the group list, delete the local group row
            // and its notice messages, and close only if that last deletion reports true.
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.GET_CLUSTER_LIST));
            //删除本地群组数据
            DBManager.instance(ClusterDetailsActivity.this).getClusterInfoDb().deleteClusterInfo(groupId);

            //删除本地对应通知信息
            if (DBManager.instance(ClusterDetailsActivity.this).getMessageInfoDb()
                    .deleteNotifyMessage(cluster.getGroupId())) {
                Toast.makeText(ClusterDetailsActivity.this, "退群成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (event.getEContactsAction() == IContactsEvent.EContactsAction.LEAVE_CLUSTER_FAILURE) {
            Toast.makeText(ClusterDetailsActivity.this, "退群失败", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.rl_transfer:
                //群组转让
                Intent mIntent = new Intent(this, ClusterTransferActivity.class);
                // The transfer, management and member screens all receive the same four extras:
                // group id, creator id and both name lists.
                mIntent.putExtra("groupId", cluster.getGroupId());
                mIntent.putExtra("creatorId", cluster.getCreatorId());
                mIntent.putExtra("managersList", cluster.getManagerNameList());
                mIntent.putExtra("memberList", cluster.getMemberNameList());
                startActivity(mIntent);
                break;
            case R.id.rl_management:
                //管理人员
                if (null == cluster) {
                    return;
                }
                Intent intent = new Intent(this, ManagementActivity.class);
                intent.putExtra("groupId", cluster.getGroupId());
                intent.putExtra("creatorId", cluster.getCreatorId());
                intent.putExtra("managersList", cluster.getManagerNameList());
                intent.putExtra("memberList", cluster.getMemberNameList());
                startActivity(intent);
                break;
            case R.id.rl_member:
                //群成员
                if (null == cluster) {
                    return;
                }
                Intent intent2 = new Intent(this, MemberActivity.class);
                intent2.putExtra("groupId", cluster.getGroupId());
                intent2.putExtra("creatorId", cluster.getCreatorId());
                intent2.putExtra("managersList", cluster.getManagerNameList());
                intent2.putExtra("memberList", cluster.getMemberNameList());
                startActivity(intent2);
                break;
            case R.id.rl_cluster_name:
                //群名称
                if (!account.equals(cluster.getCreatorId())) {
                    return;
                }
                Intent intent3 = new Intent(this, EditActivity.class);
                try {
                    intent3.putExtra("name", cluster.getName());
                    intent3.putExtra("groupId", cluster.getGroupId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startActivity(intent3);
                break;
            case R.id.rl_cluster_head:
            case R.id.ib_cluster_head:
                //群头像
                Intent intent5 = new Intent(this, ClusterHeadActivity.class);
                startActivity(intent5);
                break;
            case R.id.rl_file:
                //群文件记录
                Intent intent4 = new Intent(this, ClusterFileActivity.class);
                intent4.putExtra("groupId", groupId);
                startActivity(intent4);
                break;
            case R.id.rl_chatting_records:
                //查找聊天记录
                finish();
                break;
            case R.id.rl_clear_chatting_records:
                //清空聊天记录
                clearChattingRecords();
                break;
            case R.id.btn_quit:
                //退出群聊
                quitCluster();
                break;
        }
    }

    private void clearChattingRecords() {
        // A local dialog, separate from the selfDialog field that quitCluster uses.
        final SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle(getResources().getString(R.string.message_hint), getResources().getColor(R.color.color_red));
        selfDialog.setMessage("确定清空该群组聊天记录？");
        selfDialog.setYesOnclickListener(getResources().getString(R.string.submit), new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                //删除本地对应通知信息
                if (DBManager.instance(ClusterDetailsActivity.this).getMessageInfoDb()
                        .deleteNotifyMessage(cluster.getGroupId())) {
                    Toast.makeText(ClusterDetailsActivity.this, "清空成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // This result code tells the caller that the records were cleared; it is set
                    // only when the deletion reports true, and the dialog closes either way.
                    setResult(ChatActivity.REQUEST_CHATTING_RECORDS, intent);
                    finish();
                }
                selfDialog.dismiss();
            }
        });
        selfDialog.setNoOnclickListener(getResources().getString(R.string.chanel), new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
    }

    /**
     * 退出群聊
     */
    private void quitCluster() {
        // Dissolving and leaving are both refused while the app-wide connection flag is false;
        // only a toast is shown.
        if (!App.mIsNetConnect) {
            ToastUtils.showShort(ClusterDetailsActivity.this, "目前网络不可用");
            return;
        }
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle(getResources().getString(R.string.message_hint), getResources().getColor(R.color.color_red));
        // The creator is offered dissolving (DELETE_CLUSTER) and everyone else leaving
        // (LEAVE_CLUSTER); both post the group id, and the outcome comes back as a SUCCEED or
        // FAILURE event handled in onIContactsEvent.
        if (SPUtils.getSPString(this, "account_username").equals(cluster.getCreatorId())) {
            selfDialog.setMessage("确定该要解散群组吗？");
            selfDialog.setYesOnclickListener(getResources().getString(R.string.submit), new SelfDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.DELETE_CLUSTER, cluster.getGroupId()));
                    selfDialog.dismiss();
                }
            });
        } else {
            selfDialog.setMessage("退群后，将不再接收此群组消息，确定退群吗？");
            selfDialog.setYesOnclickListener(getResources().getString(R.string.submit), new SelfDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.LEAVE_CLUSTER, cluster.getGroupId()));
                    selfDialog.dismiss();
                }
            });
        }
        selfDialog.setNoOnclickListener(getResources().getString(R.string.chanel), new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
    }
}
