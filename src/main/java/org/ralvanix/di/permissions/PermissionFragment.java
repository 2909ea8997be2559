/*
 * Headless fragment that carries one runtime permission request. beginRequest attaches it, with
 * the permission names in its arguments and the callback in a field. onResume asks the system
 * once. onRequestPermissionsResult then detaches the fragment, splits the names into granted and
 * denied, and reports each group to DiPermissions' interceptor.
 */
package org.ralvanix.di.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * PermissionFragment
 * 无界面的 Fragment：加到 Activity 上后申请权限，收到结果后回调并移除自己
 */
public final class PermissionFragment extends Fragment {

    private static final String REQUEST_PERMISSIONS = "request_permissions";
    private static final int REQUEST_CODE = 0x300;

    private OnPermissionCallback mCallback;
    private boolean mRequested;

    public static void beginRequest(FragmentActivity activity, ArrayList<String> permissions, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(REQUEST_PERMISSIONS, permissions);
        fragment.setArguments(bundle);
        fragment.mCallback = callback;
        // Each fragment is tagged with its own toString. commitAllowingStateLoss lets the add go
        // through even after the activity's state has been saved.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, fragment.toString()).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 只申请一次；回到前台时不再重复申请
        if (mRequested) {
            return;
        }
        // The system dialog pauses the activity and resumes it when closed; without this flag,
        // that resume would ask again.
        mRequested = true;
        ArrayList<String> permissions = requireArguments().getStringArrayList(REQUEST_PERMISSIONS);
        requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        FragmentActivity activity = getActivity();
        // The callback is taken and cleared first so it is used at most once. The fragment is
        // removed before reporting, but the commit is only queued, so the fragment is still
        // attached when shouldShowRequestPermissionRationale runs below.
        OnPermissionCallback callback = mCallback;
        mCallback = null;
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // A fragment recreated by the system has no callback, because it was only held in a field,
        // so it just removes itself.
        if (activity == null || callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // An interrupted request can return an empty result array; the index check then counts
            // every name as denied. Example: [A, B] with results [GRANTED, DENIED] reports [A] as
            // granted with false, then [B] as denied.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        IPermissionInterceptor interceptor = DiPermissions.getInterceptor();
        if (!granted.isEmpty()) {
            interceptor.grantedPermissions(activity, callback, granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            // 被拒绝且系统不再给出说明时，视为“不再询问”
            boolean never = false;
            for (String permission : denied) {
                if (!shouldShowRequestPermissionRationale(permission)) {
                    never = true;
                    break;
                }
            }
            interceptor.deniedPermissions(activity, callback, denied, never);
        }
    }
}
