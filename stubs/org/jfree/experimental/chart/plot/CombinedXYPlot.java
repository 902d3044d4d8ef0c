/*
 * Stand-in for JFreeChart's experimental CombinedXYPlot, which no package registry serves.
 * Only what RoiTraceSelectionGui calls is here: the constructor and add(XYPlot). The work is
 * handed to JFreeChart's CombinedDomainXYPlot, which stacks the subplots under one shared x axis.
 */
package org.jfree.experimental.chart.plot;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;

public class CombinedXYPlot extends CombinedDomainXYPlot {
    private static final long serialVersionUID = 1L;

    public CombinedXYPlot(ValueAxis domainAxis, ValueAxis rangeAxis) {
        super(domainAxis);
        setRangeAxis(rangeAxis);
    }
}
