/*
 * Keeps one process-wide flag saying whether the active network is connected, and refreshes it on
 * each connectivity broadcast. The constructor registers a receiver on the application context.
 * That receiver calls checkNetworkStatus, which writes the flag and then posts a notification to
 * the main thread. There the single registered listener, if any, reads the flag.
 */
package org.ralvanix.di.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * 网络状态管理类，负责监听和管理应用内的网络状态，提供网络可用性检查。
 */
public class NetworkStatusManager {
    private static final String TAG = "NetworkStatusManager";
    /**
     * Created lazily by getInstance and never cleared, so the broadcast registration lasts for the
     * whole process.
     */
    private static NetworkStatusManager sInstance;
    private Context mContext;
    /**
     * Stays false until the first CONNECTIVITY_ACTION broadcast runs checkNetworkStatus.
     */
    private boolean mIsNetworkAvailable;
    private NetworkStatusChangeListener mListener;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread the
     * broadcast came in on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTIVITY_ACTION triggers a check, matching the single action added to the
            // filter in the constructor.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                checkNetworkStatus();
            }
        }
    };

    /**
     * 私有构造函数，初始化应用Context并注册网络状态变化广播接收器。
     *
     * @param context 应用Context
     */
    private NetworkStatusManager(Context context) {
        // Holding the application context rather than the caller's keeps the long-lived singleton
        // from retaining an Activity.
        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkStatusReceiver, filter);
    }

    /**
     * 获取NetworkStatusManager的单例实例。
     *
     * @param context 应用Context
     * @return NetworkStatusManager的实例
     */
    public static NetworkStatusManager getInstance(Context context) {
        // The lock is taken only while no instance exists, and the second null check stops two
        // racing threads from registering two receivers.
        if (sInstance == null) {
            synchronized (NetworkStatusManager.class) {
                if (sInstance == null) {
                    sInstance = new NetworkStatusManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 设置网络状态变化监听器。
     *
     * @param listener 监听器实例
     */
    public void setNetworkStatusChangeListener(NetworkStatusChangeListener listener) {
        // Only one listener is kept, so a later call replaces the earlier one, and passing null
        // stops notifications.
        mListener = listener;
    }

    /**
     * 返回最近一次检查得到的网络可用状态。
     *
     * @return 如果网络可用则返回true，否则返回false
     */
    public boolean isNetworkAvailable() {
        return mIsNetworkAvailable;
    }

    /**
     * 检查网络状态，通过ConnectivityManager获取当前网络信息。
     */
    private void checkNetworkStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the method returns early, leaving the flag as it was and
        // sending no notification.
        if (connectivityManager == null) {
            return;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            mIsNetworkAvailable = true;
        } else {
            mIsNetworkAvailable = false;
        }
        // Called after every successful check, so the listener also hears about broadcasts that
        // leave the value unchanged.
        notifyNetworkStatusChanged();
    }

    /**
     * 通知网络状态已更改，通过Handler在主线程上调用监听器。
     */
    private void notifyNetworkStatusChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    // Reads the field when the runnable runs, not when it was posted, so two quick
                    // checks can both report the later value.
                    mListener.onNetworkStatusChanged(mIsNetworkAvailable);
                }
            }
        });
    }

    /**
     * 网络状态变化监听器接口，定义了网络状态改变时的回调方法。
     */
    public interface NetworkStatusChangeListener {
        /**
         * 网络状态改变时调用。
         *
         * @param isAvailable 网络是否可用
         */
        void onNetworkStatusChanged(boolean isAvailable);
    }
}
