// Stand-in for the chart library's bar chart view: a plain renderer drawing one bar per entry,
// scaled to the largest, with its value above and its label (from the x axis formatter) below; a
// tap (ACTION_UP) in a bar's column calls onValueSelected with that entry, elsewhere
// onNothingSelected.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class BarChart extends View {

    private XAxis xAxis = new XAxis();
    private YAxis axisLeft = new YAxis();
    private YAxis axisRight = new YAxis();
    private Description description = new Description();
    /**
     * Stored but never read, so the chart never zooms, whereas the real chart scales when this is
     * enabled.
     */
    private boolean scaleEnabled = true;
    private BarData data;
    private OnChartValueSelectedListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Only redraws, whereas the real chart animates the bars along both axes over the given
     * durations.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    private int count() {
        int count = 0;
        for (IBarDataSet set : data.getDataSets())
            count += set.getEntryCount();
        return count;
    }

    private float max() {
        float max = 0;
        for (IBarDataSet set : data.getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++)
                max = Math.max(max, set.getEntryForIndex(i).getY());
        return max;
    }

    // The i-th bar's rectangle of count bars, its height scaled to the largest value max.
    private RectF bar(int i, int count, float max, float value) {
        // Bars are placed by their order across data sets, ignoring the entry's x, whereas the
        // real chart places each bar at its x value.
        float slot = (float) getWidth() / count;
        float bottom = getHeight() - paint.getTextSize() * 2;
        float height = max > 0 ? (bottom - paint.getTextSize() * 2) * value / max : 0;
        return new RectF(slot * (i + 0.2f), bottom - height, slot * (i + 0.8f), bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || count() == 0)
            return;
        int count = count();
        float max = max();
        int n = 0;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++, n++) {
                BarEntry entry = set.getEntryForIndex(i);
                RectF rect = bar(n, count, max, entry.getY());
                // One fixed colour for every bar, whereas the real chart takes each data set's
                // colours.
                paint.setColor(Color.rgb(66, 133, 244));
                canvas.drawRect(rect, paint);
                paint.setColor(Color.DKGRAY);
                float y = entry.getY();
                canvas.drawText(y == (int) y ? String.valueOf((int) y) : String.valueOf(y),
                        rect.centerX(), rect.top - paint.getTextSize() * 0.4f, paint);
                String label = xAxis.getValueFormatter() != null
                        ? xAxis.getValueFormatter().getFormattedValue(entry.getX(), xAxis)
                        : String.valueOf(entry.getX());
                canvas.drawText(label, rect.centerX(), getHeight() - paint.getTextSize() * 0.6f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || listener == null || data == null)
            return true;
        int count = count();
        float max = max();
        int n = 0;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++, n++) {
                BarEntry entry = set.getEntryForIndex(i);
                RectF rect = bar(n, count, max, entry.getY());
                if (event.getX() >= rect.left && event.getX() <= rect.right && event.getY() <= rect.bottom) {
                    // An empty Highlight here, whereas the real chart passes one holding the
                    // entry's x, y and data set index.
                    listener.onValueSelected(entry, new Highlight());
                    return true;
                }
            }
        }
        listener.onNothingSelected();
        return true;
    }
}
