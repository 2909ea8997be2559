// Stand-in for the JPush Android SDK, which is not served here: only what this app uses.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service component an app gives the SDK; this stand-in does no work in it. */
public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
