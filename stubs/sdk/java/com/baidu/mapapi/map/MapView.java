// Stand-in for the map SDK's map view: draws, as text, the target and zoom it was last moved to
// and the location data it was given.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    private BaiduMap baiduMap = new BaiduMap(this);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.rgb(232, 240, 228));
    }

    public BaiduMap getMap() {
        return baiduMap;
    }

    /**
     * Empty here, so these calls do nothing, whereas the real MapView resumes, pauses and frees
     * its map rendering in them.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float line = paint.getTextSize() * 1.5f;
        MapStatus status = baiduMap.getMapStatus();
        if (status != null && status.target != null)
            canvas.drawText("中心：" + status.target.latitude + ", " + status.target.longitude
                    + "  缩放：" + status.zoom, line / 2, line, paint);
        MyLocationData data = baiduMap.getLocationData();
        if (baiduMap.isMyLocationEnabled() && data != null)
            canvas.drawText("位置：" + data.latitude + ", " + data.longitude, line / 2, line * 2, paint);
    }
}
