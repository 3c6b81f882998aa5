// Stand-in for the chart library's LineData (com.github.mikephil.charting): x labels and the
// line data sets drawn against them.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
    private final List<String> mXVals;
    private final List<LineDataSet> mDataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() { return mXVals; }
    public List<LineDataSet> getDataSets() { return mDataSets; }

    /** The first data set with this label, or null. */
    public LineDataSet getDataSetByLabel(String label, boolean ignoreCase) {
        for(LineDataSet set : mDataSets) {
            if(ignoreCase ? set.getLabel().equalsIgnoreCase(label) : set.getLabel().equals(label)) {
                return set;
            }
        }
        return null;
    }
}
