// Stand-in for the chart library's YAxis (com.github.mikephil.charting): label colour, on/off and
// whether zero is forced into the range; the range itself always follows the data.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    public enum AxisDependency { LEFT, RIGHT }

    private boolean mStartAtZero = true;

    public void setStartAtZero(boolean startAtZero) { mStartAtZero = startAtZero; }
    public boolean isStartAtZeroEnabled() { return mStartAtZero; }

    // No fixed maximum or minimum can be set here, so the range already follows the data.
    public void resetAxisMaxValue() { }
    public void resetAxisMinValue() { }
}
