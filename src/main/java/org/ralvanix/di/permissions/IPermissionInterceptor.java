package org.ralvanix.di.permissions;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * IPermissionInterceptor
 * 权限请求拦截器
 * 这个可以把权限请求中断，然后干一些其他的事情
 */
public interface IPermissionInterceptor {
    /**
     * 申请时的操作代理
     *
     * @param activity         activity
     * @param callback         callback
     * @param permissionGroups 权限组
     */
    default void requestPermissions(FragmentActivity activity, OnPermissionCallback callback, List<String> permissionGroups) {
        // The list is copied, so later changes by the caller do not alter the pending request. A
        // null list throws here.
        PermissionFragment.beginRequest(activity, new ArrayList<>(permissionGroups), callback);
    }

    /**
     * 允许时的操作代理
     *
     * @param activity       activity
     * @param callback       callback
     * @param permissions    权限列表
     * @param allGranted     是否都同意
     */
    default void grantedPermissions(FragmentActivity activity, OnPermissionCallback callback, List<String> permissions, boolean allGranted) {
        // The default forwards straight to the callback. Override it to act before or instead of
        // notifying.
        callback.onGranted(permissions, allGranted);
    }

    /**
     * 拒绝时的操作代理
     *
     * @param activity        activity
     * @param callback        callback
     * @param permissions     权限列表
     * @param doNotAskAgain   是否不再去提示
     */
    default void deniedPermissions(FragmentActivity activity, OnPermissionCallback callback, List<String> permissions, boolean doNotAskAgain) {
        // Forwarded as is. Callbacks that do not override onDenied ignore it.
        callback.onDenied(permissions, doNotAskAgain);
    }
}
