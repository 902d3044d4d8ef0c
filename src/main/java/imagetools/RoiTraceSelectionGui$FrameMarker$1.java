package imagetools;

import org.jfree.chart.labels.CrosshairLabelGenerator;
import org.jfree.chart.plot.Crosshair;

/*
 * Label generator that always returns the fixed label it was created with.
 */
class RoiTraceSelectionGui$FrameMarker$1 implements CrosshairLabelGenerator {

    RoiTraceSelectionGui$FrameMarker$1(RoiTraceSelectionGui.FrameMarker marker, String s)
    {
        frameMarker = marker;
        label = s;
    }

    /**
     * The crosshair argument is ignored, so every call returns the same label wherever the
     * crosshair moves.
     */
    public String generateLabel(Crosshair crosshair1)
    {
        return label;
    }

    final RoiTraceSelectionGui.FrameMarker frameMarker;
    private final String label;
}
