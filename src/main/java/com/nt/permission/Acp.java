/*
 * Runs permission requests one group at a time. request() answers at once when nothing is missing;
 * otherwise it queues the group, and only the head of the queue is active. AcpActivity reads the
 * head through current() and ends it through finishRequest, which calls the listener and opens the
 * activity again for the next group.
 */
package com.nt.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 运行时权限申请：已有的权限直接通过，缺少的由透明界面AcpActivity向用户申请。
 * 同时只申请一组，后来的排队；回调都在主线程。
 */
public class Acp {

    private static Acp sInstance;

    private final Context mContext;
    private final LinkedList<Request> mQueue = new LinkedList<>();

    private Acp(Context context) {
        // Stores the application context, so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized Acp getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Acp(context);
        }
        return sInstance;
    }

    public void request(AcpOptions options, AcpListener listener) {
        List<String> missing = getDeniedPermissions(options.getPermissions());
        if (missing.isEmpty()) {
            // Runs before request returns, on the caller's thread; an empty permission list always
            // ends up here.
            listener.onGranted();
            return;
        }
        // Only the missing permissions are queued: asking for CAMERA and RECORD_AUDIO with CAMERA
        // already granted queues just RECORD_AUDIO. The activity starts only when this group is
        // alone in the queue; otherwise finishRequest starts it later.
        mQueue.add(new Request(options, listener, missing));
        if (mQueue.size() == 1) {
            startRequest();
        }
    }

    private void startRequest() {
        Intent intent = new Intent(mContext, AcpActivity.class);
        // This flag is needed because mContext is an application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    List<String> getDeniedPermissions(String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * 当前申请（AcpActivity读取）
     */
    Request current() {
        return mQueue.peek();
    }

    /**
     * 当前申请结束：回调结果，再开始下一组
     */
    void finishRequest(List<String> denied) {
        Request request = mQueue.poll();
        if (request != null) {
            if (denied.isEmpty()) {
                request.listener.onGranted();
            } else {
                request.listener.onDenied(denied);
            }
        }
        if (!mQueue.isEmpty()) {
            startRequest();
        }
    }

    static class Request {
        final AcpOptions options;
        final AcpListener listener;
        final List<String> permissions;

        Request(AcpOptions options, AcpListener listener, List<String> permissions) {
            this.options = options;
            this.listener = listener;
            this.permissions = permissions;
        }
    }
}
