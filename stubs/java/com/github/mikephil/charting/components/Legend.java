// Stand-in for the chart library's Legend (com.github.mikephil.charting): its labels' text colour.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
