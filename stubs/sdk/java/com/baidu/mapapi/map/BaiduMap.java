// Stand-in for the map SDK's map controller: keeps the camera state and location data it is
// given and has its MapView redraw them.
package com.baidu.mapapi.map;

public class BaiduMap {

    private MapView mapView;
    private MapStatus mapStatus;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Jumps to the new state at once, whereas the real map animates the camera there.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update.mapStatus;
        mapView.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        mapView.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        mapView.invalidate();
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }
}
