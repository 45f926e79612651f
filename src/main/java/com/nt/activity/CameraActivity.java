/*
 * Captures a photo with the system camera and returns its file path to the caller. onCreate reads
 * the jid extra, creates an empty .jpg in a per-jid subfolder of the resource images folder, and
 * requests camera and storage permission. Only the grant callback opens the camera.
 * onActivityResult then returns the saved path under IMAGE_PATH with RESULT_OK, or finishes
 * without setting a result.
 */
package com.nt.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.nt.R;
import com.nt.permission.Acp;
import com.nt.permission.AcpListener;
import com.nt.permission.AcpOptions;
import com.nt.utils.FileUtils;
import com.nt.utils.L;
import com.nt.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity {

	/**
	 * Request code that ties the capture intent to onActivityResult. IMAGE_PATH is the extra key
	 * the caller reads the path from.
	 */
	public final static int GET_IMAGE_REQ = 5000;
	public final static String IMAGE_PATH = "path";

	private String mJid;
	private Uri uri;
	private File cameraSavePath;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			mJid = getIntent().getStringExtra("jid");

			// The current milliseconds give each capture a fresh file name. The field stays null
			// when createImagePath finds no mounted SD card.
			cameraSavePath = createImagePath(System.currentTimeMillis() + ".jpg");

			setPermissions();

			// The camera is opened from the permission callback once access is granted.
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

	}

	private void setPermissions(){
		try {
			AcpListener listener = new AcpListener() {
				@Override
				public void onGranted() {
					// 权限允许，继续处理需要的操作
					L.e("权限同意");
					try {
						showCamera();
					} catch (Exception e) {
						e.printStackTrace();
						finish();
					}
				}
				@Override
				public void onDenied(List<String> permissions) {
					// Builds a toast listing each denied permission on its own line.
					String strDenied = "";
					for(String str : permissions){
						strDenied += str +"\n";
					}
					ToastUtils.showShort(CameraActivity.this,strDenied+"权限拒绝，可能会引起APP异常退出");
				}
			};
			Acp.getInstance(this).request(new AcpOptions.Builder()
							.setPermissions(Manifest.permission.CAMERA, "android.permission.WRITE_EXTERNAL_STORAGE")
							.setRationalMessage("以下权限需要您授权，否则将不能正常使用App。\n1、文件访问\n2、相机\n")
							.build() ,listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public File createImagePath(String imageName) {
		try {
			File file = null;

			// The jid extra becomes a subfolder, so photos are grouped per conversation. A missing
			// extra is concatenated as the literal folder name "null".
			String path = FileUtils.getResourceImages() + "/" + mJid;

			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// 判断SD卡是否存在
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			// The file is created empty up front so it exists before the camera writes into it.
			// Without a mounted card, the method shows a toast and returns null.
			if (sdCardExist) {
				file = new File(path, imageName);
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(this, R.string.SD_not_find, Toast.LENGTH_SHORT).show();
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 显示相机界面
	private void showCamera() {
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(this, "com.nt.fileprovider", cameraSavePath);
			camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(cameraSavePath);
		}

		camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(camera, GET_IMAGE_REQ);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (GET_IMAGE_REQ == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				if (cameraSavePath != null && cameraSavePath.exists()) {
					// On API 24+, uri holds a content URI whose path is not a filesystem path, so
					// it is rebuilt from the file before its path goes into the result.
					if (Build.VERSION.SDK_INT >= 24) {
						//传图片的路径
						uri = Uri.fromFile(cameraSavePath);
					}
					Intent intent = new Intent();
					intent.putExtra(IMAGE_PATH, uri.getPath());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
}
