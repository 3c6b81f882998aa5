// Stand-in for the chart library's shared part of legend and axes (com.github.mikephil.charting):
// text colour and on/off, written from the app's calls only.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private int mTextColor = Color.BLACK;
    private boolean mEnabled = true;

    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
}
