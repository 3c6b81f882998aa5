// Stand-in for the chart library's LineDataSet (com.github.mikephil.charting): one labelled line
// with its look, its axis and whether it is shown.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis.AxisDependency;

import java.util.List;

public class LineDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private float mLineWidth = 1f;
    private boolean mDrawCircles = true;
    /**
     * Lines start black here, while the library gives a new data set its own light blue default
     * colour.
     */
    private int mColor = Color.BLACK;
    private int mHighLightColor = Color.BLACK;
    private boolean mDrawValues = true;
    private AxisDependency mAxisDependency = AxisDependency.LEFT;
    private boolean mVisible = true;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() { return mEntries; }
    public String getLabel() { return mLabel; }
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }
    public void setDrawCircles(boolean draw) { mDrawCircles = draw; }
    public boolean isDrawCirclesEnabled() { return mDrawCircles; }
    public void setColor(int color) { mColor = color; }
    public int getColor() { return mColor; }
    // Kept for a highlighted point; this stand-in has no touch highlighting.
    public void setHighLightColor(int color) { mHighLightColor = color; }
    public void setDrawValues(boolean draw) { mDrawValues = draw; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setAxisDependency(AxisDependency dependency) { mAxisDependency = dependency; }
    public AxisDependency getAxisDependency() { return mAxisDependency; }
    public void setVisible(boolean visible) { mVisible = visible; }
    public boolean isVisible() { return mVisible; }
}
