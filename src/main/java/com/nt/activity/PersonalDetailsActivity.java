/*
 * Shows one contact's details, found by the "jid" intent extra, and lets the user call them, text
 * them, copy fields or open a chat. initViewsAndEvents registers on EventBus, binds the views,
 * then reads the contact from the local database. If the contact is not there, it posts a
 * GET_USER_INFO event and keeps the jid in requestedJid. onIContactsEvent then fills the screen on
 * the main thread when the matching RETURN_USER_INFO reply arrives. contactsInfo is the shared
 * state that setView renders and the click handlers read, so the phone buttons report an empty
 * number until a contact is loaded.
 */
package com.nt.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.db.DBManager;
import com.nt.event.IContactsEvent;
import com.nt.permission.Acp;
import com.nt.permission.AcpListener;
import com.nt.permission.AcpOptions;
import com.nt.utils.ClipboardUtils;
import com.nt.utils.ImageAsy;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.ToastUtils;
import com.nt.view.SelfDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * description : 人员详情
 *
 */
public class PersonalDetailsActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Bound once in initView. setView writes these views and onLongClick copies their current
     * text, so both need initView to have run first.
     */
    private TextView tvFullName;
    private TextView tvOrgName;
    private TextView tvDept;
    private TextView tvJob;
    private TextView tvPhone;
    private TextView tvTel;
    private TextView tvJobNum;
    /**
     * Loads the avatar into ivHead with head_icon as the default and 45 as its size argument. It
     * is created before any setView call that may use it.
     */
    private ImageAsy imageAsy;
    private ImageView ivHead;
    /**
     * The contact currently shown. It stays null until the database lookup or an event reply
     * supplies one, and becomes null again if the reply carries no contact.
     */
    private ContactsInfo contactsInfo;
    /**
     * Copied from the "from" extra. When it is 1, the send-message row finishes this screen
     * instead of starting a ChatActivity.
     */
    private int from = 0;
    /** Jid whose details were requested by event because they were not in the local database. */
    private String requestedJid;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_personal_details;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViewsAndEvents, so the bus stops delivering events to
        // this screen once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The guard avoids the exception EventBus throws when one subscriber registers twice.
        // Registration must also come before the GET_USER_INFO post below, so that the reply can
        // reach this screen.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        imageAsy = new ImageAsy(this,R.drawable.head_icon,45);
        // Defaults to 0, so only an explicit 1 changes what the send-message row does.
        from = getIntent().getIntExtra("from",0);

        String jid = getIntent().getStringExtra("jid");
        // Views must be bound here because setView may run just below.
        initView();

        // With no jid nothing is loaded and the fields keep their layout text. The phone buttons
        // then only toast that the number is empty.
        if (!TextUtils.isEmpty(jid)) {
            contactsInfo = DBManager.instance(this).getContactsInfoDb().findByJid(jid);
            if(contactsInfo != null){
                setView(contactsInfo);
            }else{
                // Stored before posting so that onIContactsEvent can match the reply to this
                // request.
                requestedJid = jid;
                EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.GET_USER_INFO,jid));
            }
        }

        // Hides the send-message row when the shown jid equals the signed-in "account_username",
        // so no chat with one's own account can be started from here.
        if(SPUtils.getSPString(PersonalDetailsActivity.this,"account_username").equals(jid)){
            findViewById(R.id.rl_send_msg).setVisibility(View.GONE);
        }
    }


    private void initView(){
        ivHead = (ImageView) findViewById(R.id.iv_head);
        tvFullName = (TextView) findViewById(R.id.tv_full_name);
        tvOrgName = (TextView) findViewById(R.id.tv_org_name);
        tvDept = (TextView) findViewById(R.id.tv_dept);
        tvJob = (TextView) findViewById(R.id.tv_job);
        tvPhone = (TextView) findViewById(R.id.tv_phone_num);
        tvTel = (TextView) findViewById(R.id.tv_tel_num);
        tvJobNum = (TextView) findViewById(R.id.tv_job_num);

        // All buttons share onClick and all seven detail fields share onLongClick; both handlers
        // tell views apart by id.
        findViewById(R.id.ib_tel).setOnClickListener(this);
        findViewById(R.id.ib_message).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ib_office_phone).setOnClickListener(this);
        findViewById(R.id.rl_send_msg).setOnClickListener(this);
        tvFullName.setOnLongClickListener(this);
        tvOrgName.setOnLongClickListener(this);
        tvDept.setOnLongClickListener(this);
        tvJob.setOnLongClickListener(this);
        tvPhone.setOnLongClickListener(this);
        tvTel.setOnLongClickListener(this);
        tvJobNum.setOnLongClickListener(this);
    }

    /**
     * EventBus 返回 人员详情 结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        // Every other contact action on this event type, including GET_USER_INFO requests, passes
        // through untouched.
        if ( event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_USER_INFO) {
            ContactsInfo info = (ContactsInfo) event.getT();
            // Only the screen still waiting for this contact takes the reply; the jid is the employee number.
            if (requestedJid == null || (info != null && !requestedJid.equals(info.getEmpNo()))) {
                return;
            }
            // A null info also reaches here while a request is pending. In that case setView fills
            // every field with the placeholder. Clearing requestedJid makes any later reply return
            // early.
            requestedJid = null;
            contactsInfo = info;
            setView(contactsInfo);
        }
    }

    /**
     * 填充界面数据
     */
    private void setView(ContactsInfo contactsInfo){
        L.e(" 人员详情 contactsInfo : " + contactsInfo);
        // Null contact: every field gets the placeholder text and the avatar falls back to
        // head_icon.
        if(contactsInfo == null){
            String none = "暂无";
            tvFullName.setText(none);
            tvOrgName.setText(none);
            tvDept.setText(none);
            tvJob.setText(none);
            tvPhone.setText(none);
            tvTel.setText(none);
            tvJobNum.setText(none);
            ivHead.setImageResource(R.drawable.head_icon);
        }else{
            // Each field falls back to the placeholder only when its getter returns null. An empty
            // string is shown as empty.
            tvFullName.setText(contactsInfo.getfName()!=null? contactsInfo.getfName(): "暂无");
            tvOrgName.setText(contactsInfo.getCompany()!=null ? contactsInfo.getCompany() : "暂无");
            tvDept.setText(contactsInfo.getDept()!=null? contactsInfo.getDept() : "暂无");
            tvJob.setText(contactsInfo.getpName()!=null? contactsInfo.getpName():"暂无");
            tvPhone.setText(contactsInfo.getMobilePhone()!=null? contactsInfo.getMobilePhone() :"暂无");
            tvTel.setText(contactsInfo.getOfficePhone()!=null? contactsInfo.getOfficePhone() :"暂无");
            tvJobNum.setText(contactsInfo.getEmpNo()!=null? contactsInfo.getEmpNo():"暂无");
            // A null or empty URL uses the bundled icon instead of asking ImageAsy to load
            // nothing.
            if (!TextUtils.isEmpty(contactsInfo.getHeadUrl())) {
                imageAsy.showImage(contactsInfo.getHeadUrl(), ivHead);
            }else {
                ivHead.setImageResource(R.drawable.head_icon);
            }
        }
    }


    /**
     * 设置权限
     */
    private void setPermissions() {
        // Asks only for CALL_PHONE and is called from the call dialog when that permission is
        // missing. Exceptions are printed and swallowed, so a failed request leaves the screen as
        // it was.
        try{
            Acp.getInstance(this).request(new AcpOptions.Builder()
                            .setPermissions(Manifest.permission.CALL_PHONE)
                            .setRationalMessage("以下权限需要您授权，否则将不能正常使用App。\n1、打电话功能\n")
                            .build(),
                    new AcpListener() {
                        @Override
                        public void onGranted() {
                            L.e( "权限同意");
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            // Joins the denied names one per line. For example, a denied
                            // CALL_PHONE yields "android.permission.CALL_PHONE\n" before the
                            // warning text.
                            String content = "";
                            for (String permission : permissions) {
                                content +=  permission + "\n";
                            }
                            ToastUtils.showShort(PersonalDetailsActivity.this, content + "权限拒绝，可能会引起APP异常退出");
                        }
                    });
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Shows a confirm dialog naming userName, and only the yes button places the call. A null or
     * empty phone returns without a dialog, though onClick already filters those cases.
     */
    private void phoneCall(final String userName,final String phone){
        if (phone == null|| phone.length() == 0){
            return;
        }
        final SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle(getResources().getString(R.string.message_hint), getResources().getColor(R.color.color_red));
        selfDialog.setMessage(String.format(getResources().getString(R.string.are_you_call),userName));
        selfDialog.setYesOnclickListener(getResources().getString(R.string.submit), new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phone));
                // ACTION_CALL needs CALL_PHONE, so the permission is checked when the user
                // confirms. If it is missing, the request starts and the dialog stays open, so yes
                // can be tapped again after granting.
                if (ActivityCompat.checkSelfPermission(PersonalDetailsActivity.this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    setPermissions();
                    return;
                }
                startActivity(intent);
                // The dialog is dismissed only after the call activity has been started.
                selfDialog.dismiss();
            }
        });
        selfDialog.setNoOnclickListener(getResources().getString(R.string.cancel), new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
    }

    private void editMessage(String number){
        if (number == null|| number.length() == 0){
            return;
        }
        // The smsto: scheme opens a messaging screen with the number filled in, leaving the user
        // to write and send.
        Uri uri = Uri.parse("smsto:"+number);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_tel:
                // Every phone action checks contactsInfo first, because it stays null until the
                // database or the event reply supplies a contact.
                if(contactsInfo != null  && !TextUtils.isEmpty(contactsInfo.getMobilePhone())){
                    phoneCall(contactsInfo.getfName(),contactsInfo.getMobilePhone());
                }else{
                    Toast.makeText(PersonalDetailsActivity.this,"手机号为空",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ib_office_phone:
                if(contactsInfo != null  && !TextUtils.isEmpty(contactsInfo.getOfficePhone())){
                    phoneCall(contactsInfo.getfName(),contactsInfo.getOfficePhone());
                }else{
                    Toast.makeText(PersonalDetailsActivity.this,"号码为空",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ib_message:
                if(contactsInfo != null  && !TextUtils.isEmpty(contactsInfo.getMobilePhone())){
                    editMessage(contactsInfo.getMobilePhone());
                }else{
                    Toast.makeText(PersonalDetailsActivity.this,"手机号为空",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_send_msg:
                // from == 1 returns to the previous screen by finishing. The chat started below is
                // itself given from=1.
                if(from == 1){
                    finish();
                }else{
                    if(contactsInfo == null || contactsInfo.getEmpNo() == null){
                        Toast.makeText(PersonalDetailsActivity.this,"工号为空",Toast.LENGTH_SHORT).show();
                    }else{
                        // Opens a chat keyed by the employee number as its jid, with the contact's
                        // name, type 0 and from 1.
                        Intent intent = new Intent(this,ChatActivity.class);
                        intent.putExtra("jid",contactsInfo.getEmpNo());
                        intent.putExtra("name",contactsInfo.getfName());
                        intent.putExtra("type",0);
                        intent.putExtra("from",1);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the displayed text, so a placeholder is copied as-is when data is missing.
        switch (v.getId()){
            case R.id.tv_full_name:
                ClipboardUtils.copyText(this,tvFullName.getText().toString());
                break;
            case R.id.tv_org_name:
                ClipboardUtils.copyText(this,tvOrgName.getText().toString());
                break;
            case R.id.tv_dept:
                ClipboardUtils.copyText(this,tvDept.getText().toString());
                break;
            case R.id.tv_job:
                ClipboardUtils.copyText(this,tvJob.getText().toString());
                break;
            case R.id.tv_phone_num:
                ClipboardUtils.copyText(this,tvPhone.getText().toString());
                break;
            case R.id.tv_tel_num:
                ClipboardUtils.copyText(this,tvTel.getText().toString());
                break;
            case R.id.tv_job_num:
                ClipboardUtils.copyText(this,tvJobNum.getText().toString());
                break;
        }
        // Shown after any long click, since only the seven detail fields carry this listener.
        Toast.makeText(PersonalDetailsActivity.this,"复制成功",Toast.LENGTH_SHORT).show();
        return true;
    }
}
