package org.ralvanix.di.permissions;

import java.util.List;

/**
 * OnPermissionCallback
 * 请求权限结果的回调接口。
 * 此接口定义了两个回调方法，分别在权限请求成功和失败时被调用。
 */
public interface OnPermissionCallback {
    /**
     * 权限申请结果返回。当有请求的权限被用户授予时，此方法将被调用。
     *
     * @param permissions 成功的权限列表。
     * @param all         是否所有权限都被授权。如果为true，表示所有申请的权限都被授权；否则为false。
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * 权限申请失败返回。当所有请求的权限未被全部授权时，此方法将被调用。
     * 权限被拒绝或未显示请求对话框时，会调用此方法。
     *
     * @param permissions  失败的权限列表。
     * @param never        是否永久拒绝。如果为true，表示选择了不再询问；否则为false。
     */
    default void onDenied(List<String> permissions, boolean never) {}
}
