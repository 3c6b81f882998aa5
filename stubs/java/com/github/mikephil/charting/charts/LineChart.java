// Stand-in for the chart library's LineChart view (com.github.mikephil.charting): draws the visible
// data sets' lines scaled to the view, each against its left or right axis, with axis labels,
// legend and description; written from the app's calls only.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Unlike the library's chart, this view handles no touch, so there is no zoom, drag or tap
 * highlighting.
 */
public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mDescription = "";
    private boolean mDrawGridBackground = true;
    private LineData mData = null;
    // Share of the x range drawn so far; animateX moves it from 0 to 1.
    private float mPhaseX = 1f;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setDescription(String desc) { mDescription = desc; invalidate(); }
    public void setDrawGridBackground(boolean draw) { mDrawGridBackground = draw; invalidate(); }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public Legend getLegend() { return mLegend; }
    public void setData(LineData data) { mData = data; invalidate(); }
    public LineData getLineData() { return mData; }

    /** Reveals the lines from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(durationMillis);
        anim.addUpdateListener(a -> {
            mPhaseX = (Float) a.getAnimatedValue();
            invalidate();
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float ts = mTextPaint.getTextSize();
        // Plot area: room for the y labels at the sides, the x labels and the legend below.
        float left = mAxisLeft.isEnabled() ? ts * 4 : ts;
        float right = getWidth() - (mAxisRight.isEnabled() ? ts * 4 : ts);
        float top = ts;
        float bottom = getHeight() - ts * 3.5f;
        // Only a flat background is filled here, with no grid lines, which the library draws
        // across the plot area.
        if(mDrawGridBackground) {
            mTextPaint.setColor(0xfff0f0f0);
            canvas.drawRect(left, top, right, bottom, mTextPaint);
        }
        // With no data this stub draws the background alone and leaves the chart blank, unlike the
        // library, which shows a no-data message.
        if(mData == null || mData.getXVals().isEmpty()) return;

        int lastX = Math.max(1, mData.getXVals().size() - 1);
        float[] lRange = range(AxisDependency.LEFT, mAxisLeft);
        float[] rRange = range(AxisDependency.RIGHT, mAxisRight);
        float legendX = left;
        for(LineDataSet set : mData.getDataSets()) {
            mTextPaint.setColor(set.getColor());
            canvas.drawRect(legendX, getHeight() - ts * 1.6f, legendX + ts, getHeight() - ts * 0.6f, mTextPaint);
            mTextPaint.setColor(mLegend.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(set.getLabel(), legendX + ts * 1.3f, getHeight() - ts * 0.6f, mTextPaint);
            legendX += ts * 3 + mTextPaint.measureText(set.getLabel());
            if(!set.isVisible()) continue;

            float[] r = set.getAxisDependency() == AxisDependency.LEFT ? lRange : rRange;
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            mTextPaint.setColor(set.getColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            Path path = new Path();
            boolean first = true;
            for(Entry e : set.getEntries()) {
                if(e.getXIndex() > lastX * mPhaseX) break;
                float x = left + (right - left) * e.getXIndex() / lastX;
                float y = bottom - (bottom - top) * (e.getVal() - r[0]) / (r[1] - r[0]);
                if(first) path.moveTo(x, y);
                else path.lineTo(x, y);
                first = false;
                if(set.isDrawCirclesEnabled()) canvas.drawCircle(x, y, ts / 4, mTextPaint);
                if(set.isDrawValuesEnabled()) canvas.drawText(String.format("%.2f", e.getVal()), x, y - ts / 2, mTextPaint);
            }
            canvas.drawPath(path, mLinePaint);
        }

        // Each y axis gets only two labels here, its minimum and maximum, where the library
        // spreads several labels over the range.
        if(mAxisLeft.isEnabled()) {
            mTextPaint.setColor(mAxisLeft.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format("%.2f", lRange[1]), left - ts / 4, top + ts, mTextPaint);
            canvas.drawText(String.format("%.2f", lRange[0]), left - ts / 4, bottom, mTextPaint);
        }
        if(mAxisRight.isEnabled()) {
            mTextPaint.setColor(mAxisRight.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format("%.2f", rRange[1]), right + ts / 4, top + ts, mTextPaint);
            canvas.drawText(String.format("%.2f", rRange[0]), right + ts / 4, bottom, mTextPaint);
        }
        // Only the first and last x labels are drawn, not labels at intervals along the axis as in
        // the library.
        if(mXAxis.isEnabled()) {
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mData.getXVals().get(0), left, bottom + ts * 1.2f, mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mData.getXVals().get(mData.getXVals().size() - 1), right, bottom + ts * 1.2f, mTextPaint);
        }
        mTextPaint.setColor(mLegend.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        // The description is drawn at the top right here, while the library places it at the
        // bottom right.
        canvas.drawText(mDescription, right, top + ts, mTextPaint);
    }

    /** Min and max of the visible sets on one axis, zero included when the axis starts at zero. */
    private float[] range(AxisDependency dependency, YAxis axis) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for(LineDataSet set : mData.getDataSets()) {
            if(!set.isVisible() || set.getAxisDependency() != dependency) continue;
            for(Entry e : set.getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        if(axis.isStartAtZeroEnabled()) {
            min = Math.min(min, 0f);
            max = Math.max(max, 0f);
        }
        if(min > max) {
            min = 0f;
            max = 1f;
        }
        if(min == max) {
            min -= 1f;
            max += 1f;
        }
        // The range is the bare data span, with no extra space added above or below as the library
        // adds by default.
        return new float[] {min, max};
    }
}
