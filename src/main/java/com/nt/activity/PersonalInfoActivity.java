/*
 * Shows the signed-in user's own profile from the local database and lets them replace the avatar
 * from the album or the camera, followed by a crop. initViewsAndEvents builds a round-cornered
 * image loader, binds the views and the controller, fills the fields and asks for camera and
 * storage permission. The photo flow runs through onActivityResult by request code: a camera or
 * album result goes to startPhotoZoom, and the crop result goes to getImageToView. getImageToView
 * writes the bitmap to cameraSavePath, shows it and passes the path to the controller. The commit
 * button calls saveUpdateMyInfo on the controller.
 */
package com.nt.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.control.PersonalInfoActivityControl;
import com.nt.db.DBManager;
import com.nt.permission.Acp;
import com.nt.permission.AcpListener;
import com.nt.permission.AcpOptions;
import com.nt.utils.FileUtils;
import com.nt.utils.ImageAsy;
import com.nt.utils.ImageTools;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.ToastUtils;
import com.nt.utils.getPhotoFromPhotoAlbum;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * description: 个人资料界面
 *
 */
public class PersonalInfoActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {
	/**
	 * Profile text views filled only by initData. A null contact leaves their layout text in
	 * place.
	 */
	private TextView tvCompany; //公司
	private TextView tvDept; //部门
	private TextView tvJob; //职位
	private TextView tvPhone; //手机
	private TextView tvTel; //电话
	private TextView tvEmpno; //工号
	private ImageView ivHead;
	/**
	 * Screen width in pixels, measured in initWidget and used as the width of the bottom
	 * photo-source dialog.
	 */
	private int screenWidth;
	/**
	 * head.jpg in the user's image folder. It is the camera output, the crop input for camera
	 * shots, and where every crop result is written, so each new avatar overwrites it.
	 */
	private File  cameraSavePath;
	//申明统一的变量名
	private static final int IMAGE_REQUEST_CODE = 1;
	/**
	 * Together with IMAGE_REQUEST_CODE (1), these codes tell the three startActivityForResult
	 * calls apart in onActivityResult.
	 */
	private static final int CAMERA_REQUEST_CODE = 2;
	private static final int RESULT_REQUEST_CODE = 3;
	/**
	 * Created in initWidget. onDestroy, the commit button and getImageToView all use it, so
	 * initWidget must run first.
	 */
	private PersonalInfoActivityControl mPersonalInfoActivityControl;
	private ImageAsy imageAsy;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// The avatar loader skips both the memory and the disk cache, so each display fetches the
		// image again. Loading, empty and failed states all show modify_head_icon, and corners are
		// rounded with radius 90.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.modify_head_icon)
				.showImageForEmptyUri(R.drawable.modify_head_icon)
				.showImageOnFail(
						R.drawable.modify_head_icon)
				.cacheInMemory(false).cacheOnDisc(false)
				.displayer(new RoundedBitmapDisplayer(90)).build(); // 图片圆角处理
		imageAsy = new ImageAsy(this,options,R.drawable.modify_head_icon);
		initTitle("个人资料");
		initWidget();
		// Loads the contact whose jid equals the saved "account_username", that is, the signed-in
		// user. initWidget must already have bound the views.
		initData(DBManager.instance(this).getContactsInfoDb().findByJid(SPUtils.getSPString(this, "account_username")));
		// Permissions are requested on entry; a denial only shows a toast.
		setPermissions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any progress dialog the controller still shows, so it does not outlive the
		// activity.
		mPersonalInfoActivityControl.cancleProgressDialog();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitle(String title) {
		TextView tvTitle;
		// The same listener is set again in initWidget; setting it twice leaves a single listener.
		findViewById(R.id.rl_left_back).setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
	}


	/**
	 * 设置权限
	 */
	private void setPermissions() {
		try{
			Acp.getInstance(this).request(new AcpOptions.Builder()
							.setPermissions(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
							.setRationalMessage("以下权限需要您授权，否则将不能正常使用App。\n1、文件访问\n2、相机\n")
							.build(),
					new AcpListener() {
						@Override
						public void onGranted() {
							L.e( "权限同意");
						}

						@Override
						public void onDenied(List<String> permissions) {
							// Joins the denied permission names one per line ahead of the warning
							// text.
							String content = "";
							for (String permission : permissions) {
								content +=  permission + "\n";
							}
							ToastUtils.showShort(PersonalInfoActivity.this, content + "权限拒绝，可能会引起APP异常退出");
						}
					});
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	// 初始化控件
	private void initWidget() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;

		findViewById(R.id.rl_left_back).setOnClickListener(this);
		tvCompany = (TextView) findViewById(R.id.tv_company);
		tvDept = (TextView) findViewById(R.id.tv_dept);
		tvJob = (TextView) findViewById(R.id.tv_job);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvTel = (TextView) findViewById(R.id.tv_tel);
		tvEmpno = (TextView) findViewById(R.id.tv_empno);

		findViewById(R.id.rl_photo).setOnClickListener(this);
		findViewById(R.id.commit_btn).setOnClickListener(this);

		ivHead = (ImageView) findViewById(R.id.iv_head);
		mPersonalInfoActivityControl = new PersonalInfoActivityControl(this);
		 // Created up front. It is null when storage is not mounted or creation fails, and
		 // goCamera then tries again.
		 cameraSavePath = createImagePath("head.jpg");
	}


	/**
	 * 初始化加载数据
	 */
	public void initData(ContactsInfo contactsInfo){
		// A null contact changes nothing. Company, department and job are set as they are, while
		// the three number fields fall back to the placeholder when null.
		if(contactsInfo !=null){
			if (!TextUtils.isEmpty(contactsInfo.getHeadUrl())) {
				imageAsy.showImage(contactsInfo.getHeadUrl(), ivHead);
			}else {
				ivHead.setImageResource(R.drawable.modify_head_icon);
			}
			tvCompany.setText(contactsInfo.getCompany());
			tvDept.setText(contactsInfo.getDept());
			tvJob.setText(contactsInfo.getpName());
			tvPhone.setText(contactsInfo.getMobilePhone() != null ? contactsInfo.getMobilePhone() : "暂无");
			tvTel.setText(contactsInfo.getOfficePhone() != null ? contactsInfo.getOfficePhone() : "暂无");
			tvEmpno.setText(contactsInfo.getEmpNo() != null ? contactsInfo.getEmpNo() :  "暂无");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_photo:
			editUserPhoto();
			break;
		case R.id.rl_left_back:
			finish();
			break;
		case R.id.commit_btn:
			mPersonalInfoActivityControl.saveUpdateMyInfo();
			break;
		default:
			break;
		}
	}



	private void editUserPhoto() {
		// Reuses a shared bottom-sheet layout, with the text and video rows hidden so that only
		// album, camera and cancel remain.
		View v = getLayoutInflater().inflate(R.layout.popupwindow_media_bottom, null);
		final Dialog dlg = new Dialog(this, R.style.alert_dialog_theme);
		dlg.setContentView(v);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		v.findViewById(R.id.rl_text).setVisibility(View.GONE);
		v.findViewById(R.id.rl_video).setVisibility(View.GONE);
		v.findViewById(R.id.rl_album).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v1) {
				goPhotoAlbum();
				dlg.dismiss();
			}
		});

		v.findViewById(R.id.rl_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v1) {
				goCamera();
				dlg.dismiss();
			}
		});

		v.findViewById(R.id.ll_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v1) {
				dlg.dismiss();
			}
		});

		Window dlgWindow = dlg.getWindow();
		dlgWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams lp = dlgWindow.getAttributes();
		// Sits flush with the bottom edge and spans the measured screen width.
		lp.y = 0;
		lp.width = screenWidth;
		dlgWindow.setWindowAnimations(R.style.AnimBottom);
		dlgWindow.setAttributes(lp);
		dlg.show();
	}

	/**
	 * 创建图片文件,用于保存拍照后的照片
	 * @return 图片文件
	 */
	public File createImagePath(String diskFileName) {
		// Builds FileUtils.getResourceImages()/<username>/<diskFileName>, creating the folder if
		// it is missing. It returns null, after a toast, when external storage is not mounted, and
		// also on any exception. An existing file is reused, not emptied.
		try {
			File diskFile = null;
			String username = SPUtils.getSPString(this,"account_username");
			String fileName = FileUtils.getResourceImages() + "/"+ username;
			File file = new File(fileName);
			if(!file.exists()){
				file.mkdirs();
			}
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				diskFile = new File(fileName, diskFileName);
				if(!diskFile.exists()){
					try {
						diskFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(this, R.string.SD_not_find, Toast.LENGTH_SHORT).show();
			}
			return diskFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 跳转到系统相册
	 */
	private void goPhotoAlbum() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, IMAGE_REQUEST_CODE);
	}

	/**
	 * 拉取系统摄像头拍照
	 */
	private void goCamera() {
		// The retry covers storage that became available after entry. If the path is still null,
		// the camera is not opened.
		if (cameraSavePath == null) {
			cameraSavePath = createImagePath("head.jpg");
			if (cameraSavePath == null) {
				return;
			}
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			imageUri = FileProvider.getUriForFile(this, "com.nt.fileprovider", cameraSavePath);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			imageUri = Uri.fromFile(cameraSavePath);
		}
		// 指定照片保存路径，head.jpg为一个临时文件，每次拍照后这个图片都会被替换
		intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//resultCode -1 拍照成功 0 取消
		if (resultCode != 0) {
			// Exceptions in any branch, such as an album path that cannot be resolved, are printed
			// and dropped.
			try {
				if (requestCode == CAMERA_REQUEST_CODE && resultCode == -1) {
					if (cameraSavePath != null && cameraSavePath.exists()){
						this.startPhotoZoom(cameraSavePath);//开始裁剪
					}
				} else if (requestCode == IMAGE_REQUEST_CODE && resultCode == -1 && data != null) {
					// Resolves the picked content Uri to a file path and crops that file. The
					// cropped result still ends up in cameraSavePath.
					Uri sourcePathUri = data.getData();
					String sourcePath = getPhotoFromPhotoAlbum.getRealPathFromUri(this, sourcePathUri);
					this.startPhotoZoom(new File(sourcePath));//开始裁剪
				} else if (requestCode == RESULT_REQUEST_CODE && data != null) {
					// 处理结果
					getImageToView(data);
				}
			}catch (Exception exp){
				exp.printStackTrace();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 调用系统裁剪功能，安卓7.0以上使用FileProvider
	 */
	public void startPhotoZoom(File file){
		// Starts the system crop at a square 1:1 ratio and 80x80 pixels. "return-data" true makes
		// the bitmap come back in the result extras under "data".
		Intent intent = new Intent("com.android.camera.action.CROP");
		Uri imageUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			imageUri = FileProvider.getUriForFile(this, "com.nt.fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			imageUri = Uri.fromFile(file);
		}
		intent.setDataAndType(imageUri, "image/*");
		intent.putExtra("crop", "true");
		//宽高比例
		intent.putExtra("aspectX",1);
		intent.putExtra("aspectY",1);
		//输出宽高
		intent.putExtra("outputX",80);
		intent.putExtra("outputY",80);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * 保存裁剪之后的图片数据
	 */
	private void getImageToView(Intent data) {
		// Reads the "data" bitmap requested by startPhotoZoom. With no extras, nothing changes.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap bm = extras.getParcelable("data");
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cameraSavePath));
				// Saves the bitmap as a JPEG at quality 80 into head.jpg before the view and the
				// controller use it.
				bm.compress(Bitmap.CompressFormat.JPEG,80,bos);
				bos.flush();
				bos.close();
				// The view shows the in-memory bitmap with rounded corners, then setVCardImg
				// receives the file path just written.
				ivHead.setImageBitmap(ImageTools.toRoundCorner(bm, 90,0));
				mPersonalInfoActivityControl.setVCardImg(cameraSavePath.getAbsolutePath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int getContentViewLayoutID() {
		return R.layout.activity_personal_info;
	}

}
