// Stand-in for the chart library's selection; the app reads nothing of it.
package com.github.mikephil.charting.highlight;

/**
 * Empty here; the library's Highlight carries the selected x, y and data set index.
 */
public class Highlight {
}
