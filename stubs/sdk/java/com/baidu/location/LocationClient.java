// Stand-in for the location SDK's client: start answers the registered listeners, on the main
// looper, with the last known GPS location, else the network one, else a TypeNone location;
// stop drops an answer not yet given.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private Context context;
    private List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only the platform's last known fixes are read here, so a device with none gives TypeNone,
     * whereas the real client works out a fresh fix itself.
     */
    public void start() {
        started = true;
        final BDLocation location = locate();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started)
                    return;
                // A copy, as a listener may unregister itself while being answered.
                for (BDLocationListener listener : new ArrayList<>(listeners))
                    listener.onReceiveLocation(location);
            }
        });
    }

    // An answer still pending is dropped.
    public void stop() {
        started = false;
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
                return new BDLocation(BDLocation.TypeGpsLocation, location.getLatitude(), location.getLongitude());
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null)
                return new BDLocation(BDLocation.TypeNetWorkLocation, location.getLatitude(), location.getLongitude());
        } catch (SecurityException e) {
            // No location permission: answered as a failed fix.
        }
        return new BDLocation(BDLocation.TypeNone, 0, 0);
    }
}
