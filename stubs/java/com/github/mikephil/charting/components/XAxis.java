// Stand-in for the chart library's XAxis (com.github.mikephil.charting): label colour and on/off.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
}
