/*
 * Builds one permission request per call chain. with() wraps the activity, permission() gathers
 * names without duplicates, and request() checks each name against the granted state. When all are
 * granted, the list goes straight to the shared interceptor's grantedPermissions; otherwise it
 * goes to the interceptor's requestPermissions. PermissionFragment gets the same interceptor
 * through getInterceptor, so results from the system dialog reach the same place.
 */
package org.ralvanix.di.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * DiPermissions
 * 权限请求入口：DiPermissions.with(activity).permission(...).request(callback)
 */
public final class DiPermissions {

    /**
     * 从设置页返回时 onActivityResult 收到的请求码
     */
    public static final int REQUEST_CODE = 1025;

    /**
     * 权限请求拦截器，默认直接请求并回调
     */
    private static final IPermissionInterceptor sInterceptor = new IPermissionInterceptor() {};

    private final FragmentActivity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private DiPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    public static DiPermissions with(FragmentActivity activity) {
        return new DiPermissions(activity);
    }

    /**
     * 添加一个要申请的权限，重复的只保留一次
     */
    public DiPermissions permission(String permission) {
        if (!mPermissions.contains(permission)) {
            mPermissions.add(permission);
        }
        return this;
    }

    /**
     * 申请权限。都已授予时不弹框，直接回调 onGranted(permissions, true)
     */
    public void request(OnPermissionCallback callback) {
        // The copy keeps permissions added to this builder afterwards out of the list passed on.
        // An empty list leaves allGranted true, so grantedPermissions is called with an empty list
        // and true.
        List<String> permissions = new ArrayList<>(mPermissions);
        boolean allGranted = true;
        for (String permission : permissions) {
            if (!isGranted(mActivity, permission)) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            sInterceptor.grantedPermissions(mActivity, callback, permissions, true);
        } else {
            sInterceptor.requestPermissions(mActivity, callback, permissions);
        }
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 打开本应用的系统权限设置页，返回时 onActivityResult 收到 {@link #REQUEST_CODE}
     */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's details page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    static IPermissionInterceptor getInterceptor() {
        return sInterceptor;
    }
}
