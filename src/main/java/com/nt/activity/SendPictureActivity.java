/*
 * Lets the user pick a gallery image or take a camera shot for the contact named by the "jid"
 * extra, then sends it to that contact as an image message. A compressed copy of the image goes
 * into a folder for that contact and is previewed. initViewsAndEvents starts either the gallery
 * picker (request 2) or CameraActivity (request 1). onActivityResult turns the returned file into
 * that copy and stores its path in imagePath. btnSend reads imagePath, so Send does nothing until
 * a result has filled it. The title shows toName, or the jid when toName is empty.
 */
package com.nt.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nt.R;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.MessageInfo;
import com.nt.thread.SyncMessageThread;
import com.nt.utils.FileUtils;
import com.nt.utils.ImageTools;
import com.nt.utils.L;
import com.nt.utils.LoadLocalImageUtil;
import com.nt.utils.T;

public class SendPictureActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {
    /**
     * Recipient id, also used as the name of the subfolder that holds compressed copies and as the
     * message's audience id.
     */
    private String mJid;
    private ImageView mShowImage;
    /**
     * Path of the compressed copy, not of the picked original; it stays null until a pick or
     * capture succeeds.
     */
    private String imagePath;
    private String toName;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_send_pitcure;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        mJid = getIntent().getStringExtra("jid");
        // A missing extra defaults to 0, which opens the gallery; any other value opens
        // CameraActivity.
        int from = getIntent().getIntExtra("from", 0);
        toName = getIntent().getStringExtra("toName");
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        Button btnSend = findViewById(R.id.send);
        btnSend.setOnClickListener(this);
        btnSend.setText(getResources().getString(R.string.send));
        btnSend.setVisibility(View.VISIBLE);
        TextView tvTitle = findViewById(R.id.tv_title);
        mShowImage = findViewById(R.id.image_view);
        if (!TextUtils.isEmpty(toName)) {
            tvTitle.setText(toName);
        } else {
            tvTitle.setText(mJid);
        }
        // The request codes 1 and 2 must match the branches in onActivityResult.
        if (from == 0) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 2);
        } else {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("jid", mJid);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A resultCode of 0 (RESULT_CANCELED) from either picker closes the screen, since
            // there is nothing to send; -1 is RESULT_OK.
            if (resultCode == 0) {
                finish();
            } else if (requestCode == 1 && resultCode == -1) {
                // CameraActivity returns the saved file under "path"; a missing or empty value
                // closes the screen.
                String savePicturePath = data.getStringExtra("path");
                if (savePicturePath == null || savePicturePath.length() <= 0) {
                    finish();
                } else {
                    L.e("savePicturePath : " + savePicturePath);
                    // The copy is compressed into getResourceImages()/<jid>, and the returned path
                    // replaces imagePath, so that copy is what gets sent.
                    imagePath = ImageTools.saveCompressBitmp(FileUtils.getResourceImages() + "/" + mJid, savePicturePath);
                    LoadLocalImageUtil.getInstance().displayFromSDCard(imagePath, mShowImage);
                }
            } else if (requestCode == 2 && resultCode == -1) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // Turns the content URI into a file path by reading the DATA column of the
                    // media row.
                    String[] filePathColumns = {MediaStore.Images.Media.DATA};
                    Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
                    // Despite its name, this flag records whether the cursor gave a non-empty
                    // path.
                    boolean moveToFirst = false;
                    String picturePath = "";
                    if (c != null) {
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePathColumns[0]);
                        picturePath = c.getString(columnIndex);
                        c.close();
                        if (picturePath == null || picturePath.length() <= 0) {
                            moveToFirst = false;
                        } else {
                            moveToFirst = true;
                        }
                    }
                    if (!moveToFirst) {
                        // Falls back to the URI's own path part, for example when the provider has
                        // no cursor or returns an empty DATA value.
                        picturePath = data.getData().getPath();
                    }
                    if (picturePath == null || picturePath.length() == 0) {
                        finish();
                    }
                    // Errors from compressing or displaying are swallowed here, so imagePath keeps
                    // its previous value and the screen stays open.
                    try {
                        L.e("path : " + picturePath);
                        imagePath = ImageTools.saveCompressBitmp(FileUtils.getResourceImages() + "/" + mJid, picturePath);
                        LoadLocalImageUtil.getInstance().displayFromSDCard(imagePath, mShowImage);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送图片
     */
    public void btnSend() {
        // Offline shows a toast and keeps the screen open so the user can retry.
        if (!App.mIsNetConnect) {
            T.showMsg(this, getResources().getString(R.string.net_error));
            return;
        }

        // Tapping Send before any image has been prepared does nothing.
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        // The "type" extra is passed to SyncMessageThread unchanged and defaults to 0.
        int type = getIntent().getIntExtra("type", 0);
        String jid = mJid;

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setToJid(jid);
        messageInfo.setToName(toName);
        messageInfo.setImgContent(imagePath);
        // Message type 2 is used for image messages here; the jid serves as both recipient and
        // audience.
        messageInfo.setMessageType(2);
        messageInfo.setAudienceID(jid);
        SyncMessageThread syncMessageThread = new SyncMessageThread(this, messageInfo, type);
        syncMessageThread.executeThread();
        // The screen closes right after the thread starts, so sending goes on without this
        // activity.
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_left_back) {
            finish();
        } else if (view.getId() == R.id.send) {
            btnSend();
        }
    }
}
