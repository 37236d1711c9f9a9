// Stands in for the Baidu location SDK's LocationClient: reports the fix handed to setLocation on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static BDLocation location;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (location != null) {
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
            // A scan span under a second asks for one fix only.
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            } else {
                started = false;
            }
        }
    };

    /**
     * The context is ignored here, while the SDK's client uses it to reach the device's location
     * services.
     */
    public LocationClient(Context context) {
    }

    /**
     * Static and shared by every client; the SDK has no such method and takes its fixes from the
     * device.
     */
    public static void setLocation(BDLocation fix) {
        location = fix;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }
}
