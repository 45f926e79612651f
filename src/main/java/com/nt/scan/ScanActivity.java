/*
 * Returns the decoded text to the caller as extra "code" with RESULT_OK, instead of the parent's
 * browser or login routing.
 */
package com.nt.scan;

import android.content.Intent;

/**
 * 网页调用的扫一扫：把识别到的内容作为结果（code）返回
 */
public class ScanActivity extends ZxingScanActivity {

    @Override
    protected void onScanResult(String text) {
        Intent intent = new Intent();
        intent.putExtra("code", text);
        setResult(RESULT_OK, intent);
        finish();
    }
}
