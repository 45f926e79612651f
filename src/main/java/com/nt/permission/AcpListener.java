package com.nt.permission;

import java.util.List;

/**
 * 权限申请结果
 */
public interface AcpListener {
    /**
     * 全部同意
     */
    void onGranted();

    /**
     * 有权限被拒绝
     */
    void onDenied(List<String> permissions);
}
