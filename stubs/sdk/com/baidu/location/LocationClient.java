/*
 * Stand-in for the Baidu location SDK's LocationClient (a location service, not rebuilt here).
 * It takes the device's last known fix from android.location (network first or GPS first, as
 * the options say), names it with Geocoder when "all" addresses are asked for, and hands it to
 * the listeners on the main thread at start and then every scan span. No fix gives an empty
 * address, which the app treats as a failure.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = locate();
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                l.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(locate);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<String>();
        if (option.priority == LocationClientOption.NetWorkFirst) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (option.priority != LocationClientOption.NetWorkFirst) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        Location fix = null;
        for (String provider : providers) {
            try {
                fix = manager == null ? null : manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                fix = null;
            }
            if (fix != null) {
                break;
            }
        }
        if (fix == null) {
            return new BDLocation(0, 0, "");
        }
        String addr = "";
        if ("all".equals(option.addrType)) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
                    addr = found.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                addr = "";
            }
        }
        return new BDLocation(fix.getLatitude(), fix.getLongitude(), addr);
    }
}
