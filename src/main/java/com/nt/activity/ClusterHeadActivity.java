/*
 * Lets the user replace a group avatar by taking a photo or picking one from the album, cropping
 * it to a square, showing it and uploading it. Setup reads the screen width, creates a file for
 * the current account and asks for permissions. Tapping the header opens a bottom dialog whose
 * choices launch the album or the camera through startActivityForResult. onActivityResult chains
 * the results: camera or album output goes to the system crop, and the cropped bitmap is written
 * over cameraSavePath, shown rounded and passed to saveUpdateMyInfo. The UpdateMyInfo task uploads
 * the file off the main thread, stores the returned URL and broadcasts it over EventBus.
 */
package com.nt.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.conmon.Constants;
import com.nt.event.IContactsEvent;
import com.nt.http.OkHttpUtils;
import com.nt.permission.Acp;
import com.nt.permission.AcpListener;
import com.nt.permission.AcpOptions;
import com.nt.utils.FileUtils;
import com.nt.utils.ImageAsy;
import com.nt.utils.ImageTools;
import com.nt.utils.JsonUtils;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.T;
import com.nt.utils.ToastUtils;
import com.nt.utils.getPhotoFromPhotoAlbum;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc：群头像
 */
public class ClusterHeadActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell which launched screen is answering, so each
     * must stay distinct.
     */
    private static final int IMAGE_REQUEST_CODE = 1;
    private static final int CAMERA_REQUEST_CODE = 2;
    private static final int RESULT_REQUEST_CODE = 3;

    private ImageView ivHead;
    private ImageAsy imageAsy;

    /**
     * One file serves the whole flow: the camera writes into it, and after cropping the compressed
     * result overwrites it and is uploaded from the same path. It is null when external storage
     * was not mounted at startup.
     */
    private File cameraSavePath;
    /**
     * Display width in pixels, used to stretch the picker dialog across the screen.
     */
    private int screenWidth;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_cluster_head;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initTitle("修改群头像");
        Point outSize = new Point();
        // For example, on a 1080x1920 display outSize.x is 1080, so the dialog becomes 1080 px
        // wide.
        getWindowManager().getDefaultDisplay().getSize(outSize);// 获取分辨率宽度
        screenWidth = outSize.x;

        ivHead = (ImageView) findViewById(R.id.iv_head);
        findViewById(R.id.rl_update_head).setOnClickListener(this);
        // Resolved once here so the camera intent and the crop result point at the same file.
        cameraSavePath = createImagePath("head.jpg");
    }

    private void initTitle(String title) {
        TextView mTitleName = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        Button btnAppear = (Button) findViewById(R.id.btn_appear);
        btnAppear.setText("提交");
        btnAppear.setVisibility(View.VISIBLE);
        btnAppear.setOnClickListener(this);
        mTitleName.setText(title);

        // Permissions are requested as soon as the title is set up, before any camera or storage
        // access. A denial only shows a toast and does not block the picker.
        setPermissions();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.rl_update_head:
                editClusterHead();
                break;
        }
    }

    private void setPermissions(){

        try {
            // Camera access is needed for goCamera and external storage for writing the head file,
            // so both are asked for in one request.
            Acp.getInstance(this).request(new AcpOptions.Builder()
                            .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .setRationalMessage("以下权限需要您授权，否则将不能正常使用App。\n" +
                                    "1、文件访问\n" +
                                    "2、相机\n")
                    .build(),new AcpListener() {
                        @Override
                        public void onGranted() {
                            L.e("权限同意");
                        }

                        @Override
                        public void onDenied(List<String> permissions) {

                            // Builds one line per denied permission. For example, CAMERA and
                            // WRITE_EXTERNAL_STORAGE give two lines, followed by the warning text.
                            String msg = "";
                            for (String permission : permissions) {
                                msg += permission + "\n";
                            }
                            ToastUtils.showShort(ClusterHeadActivity.this, msg + "权限拒绝，可能会引起APP异常退出");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void editClusterHead() {
        // Reuses a shared media picker layout, with the text and video rows hidden so only album,
        // camera and cancel remain.
        View view = getLayoutInflater().inflate(R.layout.popupwindow_media_bottom, null);
        final Dialog dlg = new Dialog(this, R.style.alert_dialog_theme);
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        view.findViewById(R.id.rl_text).setVisibility(View.GONE);
        view.findViewById(R.id.rl_video).setVisibility(View.GONE);
        view.findViewById(R.id.rl_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPhotoAlbum();
                dlg.dismiss();
            }
        });
        view.findViewById(R.id.rl_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goCamera();
                dlg.dismiss();
            }
        });
        view.findViewById(R.id.ll_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        Window window = dlg.getWindow();
        // The dialog sits on the bottom edge at y offset 0 and full screen width, so it reads as a
        // bottom sheet. The attributes are written back with setAttributes so the width takes
        // effect.
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.y = 0;
        lp.width = screenWidth;
        window.setWindowAnimations(R.style.AnimBottom);
        window.setAttributes(lp);
        dlg.show();
    }

    /**
     * Builds the directory from the images path plus the stored account username, creating missing
     * folders, then creates an empty file with the given name in it. It returns null after a toast
     * when external storage is not mounted, and null when any step throws, so the result can be
     * null.
     */
    public File createImagePath(String title) {
        try {
            File localFile2 = null;
            String name = SPUtils.getSPString(ClusterHeadActivity.this, "account_username");
            String headImagePath = FileUtils.getResourceImages();
            headImagePath = headImagePath + "/" + name;
            File tempF = new File(headImagePath);
            if (!tempF.exists()) {
                tempF.mkdirs();
            }
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                localFile2 = new File(headImagePath, title);
                // An existing file is kept as it is, because its content is overwritten later by
                // the camera or by getImageToView.
                if (!localFile2.exists()) {
                    try {
                        localFile2.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(this, R.string.SD_not_find, Toast.LENGTH_SHORT).show();
            }
            return localFile2;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 去相册选择
     */
    private void goPhotoAlbum() {
        Intent photoAlbum = new Intent();
        photoAlbum.setAction(Intent.ACTION_PICK);
        photoAlbum.setType("image/*");
        // The answer arrives in onActivityResult with IMAGE_REQUEST_CODE, carrying the picked
        // item's content URI in getData.
        startActivityForResult(photoAlbum, IMAGE_REQUEST_CODE);
    }


    /**
     * 跳转相机
     */
    private void goCamera() {
        Intent goCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(ClusterHeadActivity.this, "com.nt.fileprovider", cameraSavePath);
            goCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            contentUri = Uri.fromFile(cameraSavePath);
        }

        // With EXTRA_OUTPUT the camera writes the full image into cameraSavePath instead of
        // returning it in the intent, which is why the camera branch only checks that the file
        // exists.
        goCamera.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        startActivityForResult(goCamera, CAMERA_REQUEST_CODE);
    }


    //系统相机、相册、裁剪的结果回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored for all three request codes, and super is still called
        // below either way.
        if (resultCode != Activity.RESULT_CANCELED) {
            try {
                if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                    if (cameraSavePath != null && cameraSavePath.exists()) {
                        startPhotoZoom(cameraSavePath);
                    }
                }
                //读取相册缩放图片
                else if (requestCode == IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri photoUri = data.getData();
                        // The content URI is turned into a file path so camera and album images
                        // share the same File-based crop step.
                        String imgUrl = getPhotoFromPhotoAlbum.getRealPathFromUri(this, photoUri);
                        File resourceFile = new File(imgUrl);
                        startPhotoZoom(resourceFile);
                    }
                }

                else if (requestCode == RESULT_REQUEST_CODE) {
                    if (data != null) {
                        getImageToView(data);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 采用系统的功能对拍摄图片，以及相册选择图片做处理优化图片
     *
     * @param resourceFile 原始文件地址
     */
    public void startPhotoZoom(File resourceFile) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        //  resourceFile 是原始文件
        Uri contentUri;
        // Same URI choice as goCamera, so the crop app can read the private file on N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(this, "com.nt.fileprovider", resourceFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            contentUri = Uri.fromFile(resourceFile);
        }

        intent.setDataAndType(contentUri, "image/*");

        intent.putExtra("crop", "true");
        // A 1:1 aspect locks the crop box to a square, and outputX/outputY scale the result to
        // 80x80 pixels.
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 80);// 输出图片大小
        intent.putExtra("outputY", 80);

        // return-data puts the cropped Bitmap into the result extras under "data", which
        // getImageToView reads. The 80x80 output keeps that bitmap small enough to travel in an
        // intent.
        intent.putExtra("return-data", true);

        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    /**
     * 获取裁剪后的图片
     * @param picdata 裁剪后的图片
     */
    private void getImageToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");

            try {
                // Overwrites cameraSavePath with the cropped image as JPEG at quality 80, so the
                // uploaded file is the crop and not the original photo.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cameraSavePath));
                photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();

                // The view shows a rounded copy, while the square JPEG is what gets uploaded.
                ivHead.setImageBitmap(ImageTools.toRoundCorner(photo, 90, 0));
                saveUpdateMyInfo(cameraSavePath.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传头像
     *
     * @param portraitUrl 头像文件路径
     */
    public void saveUpdateMyInfo(String portraitUrl) {
        // The checks run in order: no connection or an empty path shows a message and stops before
        // any loading dialog appears.
        if (!App.mIsNetConnect) {
            T.showMsg(mContext, mContext.getResources().getString(R.string.net_connect_failed));
            return;
        }

        if (TextUtils.isEmpty(portraitUrl)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.not_update_info), Toast.LENGTH_SHORT).show();
            return;
        }
        UpdateMyInfo personalInfoTask = new UpdateMyInfo();
        personalInfoTask.execute(portraitUrl);
    }


    /**
     * Returns 1 when the upload succeeded and the returned URL differs from the stored one, and 0
     * otherwise. onPostExecute picks the message from this code.
     */
    class UpdateMyInfo extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            int result = 0;
            final String portraitUrl = params[0];
            if (null != portraitUrl && portraitUrl.length() > 0) {
                try {
                    String userName = SPUtils.getSPString(mContext, "account_username");
                    // The upload name is the text after the last slash; for example, /a/b/head.jpg
                    // gives head.jpg.
                    String fileName = portraitUrl.substring(portraitUrl.lastIndexOf("/") + 1);

                    // 上传头像
                    String resultHead = OkHttpUtils.post()
                            .addFile("file", fileName,
                                    new File(portraitUrl))
                            .addParams("empNo", userName).url(Constants.FILE_URL2)
                            .build().execute().body().string();

                    // An empty body or a false status leaves the result at 0.
                    if (resultHead.length() == 0)
                        return result;
                    JSONObject jsonObject = new JSONObject(resultHead);
                    if (!JsonUtils.isBoolean(jsonObject, "status"))
                        return result;

                    String iconUrl = JsonUtils.isNull(jsonObject, "urlPortrait");
                    // A relative path gets BASE_FILE_URL in front, so "upload/1.jpg" becomes
                    // BASE_FILE_URL + "upload/1.jpg". Values already starting with http are kept
                    // as they are.
                    if (!iconUrl.startsWith("http"))
                        iconUrl = Constants.BASE_FILE_URL + iconUrl;
                    // When the URL equals the stored one, nothing is saved or posted and the task
                    // falls through to return 0.
                    if (!SPUtils.getSPString(ClusterHeadActivity.this, "account_head_url").equals(iconUrl)) {
                        try {
                            //头像更新本地数据
                            SPUtils.put(ClusterHeadActivity.this, "account_head_url", iconUrl);
                            // Other screens learn the new URL through this MODIFICATION_HEAD_IMAGE
                            // event, which is posted from the background thread.
                            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.MODIFICATION_HEAD_IMAGE, iconUrl));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute and onPostExecute run on the main thread, so the loading dialog opened
            // here is closed first thing in onPostExecute, whatever the result.
            showLoadingDialog("", "");
        }

        @Override
        protected void onPostExecute(Integer integer) {
            hideLoadingDialog();
            if (integer == 1) {
                T.showMsg(mContext, mContext.getResources().getString(R.string.personal_info_update_success));
            } else if (integer == 2) {
                T.showMsg(mContext, mContext.getResources().getString(R.string.premission_denied));
            } else {
                T.showMsg(mContext, mContext.getResources()
                        .getString(R.string.personal_info_update_faile));
            }
        }
    }
}
