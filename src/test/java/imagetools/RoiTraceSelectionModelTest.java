/*
 * ChannelData is tested without a window: each instance is parsed from an in-memory CSV through a
 * StringReader, and its plots and selection arrays are read back directly. The tests cover header
 * and row parsing with its warning text, the checks that a second channel matches the first,
 * alignment through updatePlots, the mean plot's band, and the three automatic selections. Each
 * selection writes both to a given array of check boxes and to the channel's roiSelected array.
 * domainMarkers is package-visible so the GUI test can read the deviation bands in the same way.
 */
package imagetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import imagetools.RoiTraceSelectionModel.ChannelData;
import imagetools.RoiTraceSelectionModel.VARIANCE_TYPE;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;

import org.jfree.chart.plot.IntervalMarker;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.ui.Layer;
import org.junit.Test;

public class RoiTraceSelectionModelTest {

    private static ChannelData channel(String... rows) throws Exception {
        // Rows are joined with "\n" exactly as a file would be read, with no trailing newline.
        return new ChannelData(new StringReader(String.join("\n", rows)));
    }

    private static JCheckBox[] choices(int count) {
        JCheckBox[] choices = new JCheckBox[count];
        for (int i = 0; i < count; i++) {
            // Every box starts ticked, as a freshly opened channel shows its ROIs.
            choices[i] = new JCheckBox("", true);
        }
        return choices;
    }

    private static boolean[] ticks(JCheckBox[] choices) {
        boolean[] ticks = new boolean[choices.length];
        for (int i = 0; i < choices.length; i++) {
            ticks[i] = choices[i].isSelected();
        }
        return ticks;
    }

    /** The values of one ROI's trace, as plotted. */
    private static double[] trace(ChannelData channel, int roiIndex) {
        // Assumes one series per ROI, in column order, and frameCount items in each series.
        double[] values = new double[channel.frameCount];
        for (int i = 0; i < values.length; i++) {
            values[i] = channel.tracesPlot.getDataset().getYValue(roiIndex, i);
        }
        return values;
    }

    /** The start-end ranges of the bands on the traces plot's x axis. */
    static List<String> domainMarkers(ChannelData channel) {
        List<String> ranges = new ArrayList<String>();
        // Only the foreground layer is read, and each marker must be an IntervalMarker; the
        // doubles print as "1.0-3.0" and so on.
        for (Object marker : channel.tracesPlot.getDomainMarkers(Layer.FOREGROUND)) {
            ranges.add(((IntervalMarker) marker).getStartValue() + "-" + ((IntervalMarker) marker).getEndValue());
        }
        return ranges;
    }

    @Test
    public void parsingReadsTimesAndCountsEachInvalidRowOnce() throws Exception {
        // The header's spacing and letter case are ignored: " tIME " still marks a time column,
        // and the names are trimmed to "A" and "B".
        ChannelData timed = channel(" tIME ,A , B", "0.5,1,2", "1.5,3,4");
        assertTrue(timed.hasTimes);
        assertArrayEquals(new String[] { "A", "B" }, timed.roiNames);
        // Item 1's x value is the time 1.5, not the frame number.
        assertEquals(1.5, timed.tracesPlot.getDataset().getXValue(0, 1), 0);
        // When every row parses, there is no warning text.
        assertNull(timed.warnings);

        // Rows with bad values still count as frames, so frameCount is 4.
        ChannelData labelled = channel("Frame,A,B", "1,1,2", "2,x,y", "3,3,4", "z,5,6");
        assertFalse(labelled.hasTimes);
        assertEquals(4, labelled.frameCount);
        assertEquals("Input data missing values on 2 lines starting at line 3", labelled.warnings);

        ChannelData shortRows = channel("Frame,A,B", "1,1,2", "2,3", "", "4,5,6");
        assertEquals(4, shortRows.frameCount);
        assertEquals("Input data missing values on 2 lines starting at line 3", shortRows.warnings);
    }

    @Test
    public void secondChannelMustMatchNamesTimesAndFrameCount() throws Exception {
        ChannelData first = channel("Frame,A,B", "1,1,2", "2,3,4");
        // Each entry gives the expected message followed by the rows of the second file.
        String[][] mismatches = {
                { "Channels have different ROI names.", "Frame,A,C", "1,1,2", "2,3,4" },
                { "Only 1 channel has frame times.", "Time,A,B", "1,1,2", "2,3,4" },
                { "Channels have different frame counts.", "Frame,A,B", "1,1,2" } };
        for (String[] mismatch : mismatches) {
            try {
                // The two-argument constructor checks the new data against the first channel.
                new ChannelData(first, new StringReader(String.join("\n", Arrays.copyOfRange(mismatch, 1, mismatch.length))));
                fail(mismatch[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(mismatch[0], e.getMessage());
            }
        }
        // A header such as "Label" is taken as frame labels, not times, so the file matches the
        // first channel.
        ChannelData second = new ChannelData(first, new StringReader("Label,A,B\n1,5,6\n2,7,8"));
        // Both channels share one selection array, so a tick always applies to both.
        assertSame(first.roiSelected, second.roiSelected);
    }

    @Test
    public void alignmentShiftsToTheMaximumAndScalesToTheMinimum() throws Exception {
        ChannelData channel = channel("Frame,A,B", "1,10,5", "2,14,5", "3,12,5");
        // Each trace's own maximum moved onto 100; the flat trace B only shifts.
        channel.updatePlots(true, true, 1, 100, false, false, 1, 0, -1, VARIANCE_TYPE.SEM, false);
        // A's maximum of 14 is moved onto 100, a shift of 86.
        assertArrayEquals(new double[] { 96, 100, 98 }, trace(channel, 0), 1e-9);
        assertArrayEquals(new double[] { 100, 100, 100 }, trace(channel, 1), 1e-9);

        // Maximum at frame 2 onto 100, found minimum onto 0: A's range of 4 becomes 100.
        channel.updatePlots(true, false, 2, 100, true, true, 1, 0, -1, VARIANCE_TYPE.SEM, false);
        // A's frame-2 value of 14 maps to 100 and its minimum of 10 to 0, a scale of 25, so 12
        // maps to 50.
        assertArrayEquals(new double[] { 0, 100, 50 }, trace(channel, 0), 1e-9);
        // B has zero range, so it is only shifted.
        assertArrayEquals(new double[] { 100, 100, 100 }, trace(channel, 1), 1e-9);

        // Minimum alignment is ignored without maximum alignment.
        channel.updatePlots(false, false, 1, 100, true, false, 3, 0, -1, VARIANCE_TYPE.SEM, false);
        // The raw values come back unchanged.
        assertArrayEquals(new double[] { 10, 14, 12 }, trace(channel, 0), 1e-9);

        // Pairs of maximum and minimum frames where one of them lies outside frames 1 to 3.
        for (int[] frames : new int[][] { { 0, 1 }, { 4, 1 }, { 1, 0 }, { 1, 4 } }) {
            try {
                channel.updatePlots(true, false, frames[0], 100, true, false, frames[1], 0, -1, VARIANCE_TYPE.SEM, false);
                fail("frames " + frames[0] + ", " + frames[1]);
            } catch (IllegalArgumentException e) {
                assertEquals("Invalid frame index", e.getMessage());
            }
        }
    }

    @Test
    public void meanBandNarrowsToNothingWithOneRoiAndVanishesWithNone() throws Exception {
        ChannelData channel = channel("Frame,A,B", "1,1,3", "2,2,6");
        channel.updatePlots(false, false, 1, 0, false, false, 1, 0, -1, VARIANCE_TYPE.STDDEV, false);
        XYIntervalSeriesCollection mean = (XYIntervalSeriesCollection) channel.meanPlot.getDataset();
        // A and B at frame 1 are 1 and 3: the mean is 2 and the sample STDEV is the square root of
        // 2.
        assertEquals(2, mean.getYValue(0, 0), 1e-6);
        assertEquals(2 - Math.sqrt(2), mean.getStartYValue(0, 0), 1e-6);

        channel.roiSelected[0] = false;
        channel.updatePlots(false, false, 1, 0, false, false, 1, 0, -1, VARIANCE_TYPE.STDDEV, false);
        mean = (XYIntervalSeriesCollection) channel.meanPlot.getDataset();
        // With only B ticked, frame 2's band collapses onto its value of 6.
        assertEquals(6, mean.getStartYValue(0, 1), 0);
        assertEquals(6, mean.getEndYValue(0, 1), 0);

        channel.roiSelected[1] = false;
        channel.updatePlots(false, false, 1, 0, false, false, 1, 0, -1, VARIANCE_TYPE.SEM, false);
        // With nothing ticked, the mean plot has no series.
        assertEquals(0, channel.meanPlot.getDataset().getSeriesCount());
    }

    @Test
    public void percentChangeThresholdSignChoosesRisesOrFalls() throws Exception {
        // Scaled changes from frame 1 to frame 2: A 0.5, B -0.5, C 0.2.
        ChannelData channel = channel("Frame,A,B,C", "1,0,0,10", "2,5,-5,8", "3,10,10,0");
        JCheckBox[] choices = choices(3);
        channel.updatePercentChangeAutoRoiSelection(choices, 0, 1, 0.3);
        // A positive threshold of 0.3 keeps only rises that reach it: A's 0.5 does, C's 0.2 does
        // not.
        assertArrayEquals(new boolean[] { true, false, false }, ticks(choices));
        assertArrayEquals(new boolean[] { true, false, false }, channel.roiSelected);

        // A negative threshold picks falls instead, so only B's -0.5 is kept.
        channel.updatePercentChangeAutoRoiSelection(choices, 0, 1, -0.3);
        assertArrayEquals(new boolean[] { false, true, false }, ticks(choices));
        assertEquals(1, channel.getSelectedRoiCount());
    }

    @Test
    public void deviationSelectionNeedsAFrameStrictlyBeyondTheTolerance() throws Exception {
        // Baseline frames 1-3 of every ROI: mean 10, STDEV 2, so a multiple of 3 allows 6.
        ChannelData channel = channel("Frame,A,B,C", "1,8,8,8", "2,10,10,10", "3,12,12,12", "4,16,16.5,3.5");
        JCheckBox[] choices = choices(3);
        channel.updateDeviationAutoRoiSelection(choices, 0, 2, 3, 3, 3);
        // A's 16 lies exactly 6 above the mean and is not selected; B at 6.5 above and C at 6.5
        // below both are.
        assertArrayEquals(new boolean[] { false, true, true }, ticks(choices));
        assertArrayEquals(new boolean[] { false, true, true }, channel.roiSelected);
        // Without times the bands sit at 1-based frame numbers.
        assertEquals(Arrays.asList("1.0-3.0", "4.0-4.0"), domainMarkers(channel));

        for (int[] range : new int[][] { { 2, 2, 3, 3 }, { 0, 2, 3, 2 } }) {
            // The valid selection is run first with fresh boxes, so the result checked below comes
            // only from the range in this pass.
            channel.updateDeviationAutoRoiSelection(choices(3), 0, 2, 3, 3, 3);
            // Neither a one-frame baseline ending at the detection start nor a detection range
            // that ends before it begins ticks anything.
            channel.updateDeviationAutoRoiSelection(choices, range[0], range[1], range[2], range[3], 3);
            assertArrayEquals(new boolean[3], ticks(choices));
            assertFalse(channel.isRoiSelected());
        }
    }

    @Test
    public void minimumDeviationSelectionRemovesTheWorstRoiEachPass() throws Exception {
        ChannelData channel = channel("Frame,A,B,C,D", "1,10,11,12,30", "2,10,11,12,40");
        JCheckBox[] choices = choices(4);
        channel.updateMinimumTotalDeviationAutoRoiSelection(choices, 3);
        // D, far from the others, is the first to be removed.
        assertArrayEquals(new boolean[] { true, true, true, false }, ticks(choices));
        // Each frame's remaining values are 10, 11 and 12, with a sample STDEV of 1.
        assertEquals(1, channel.getMeanStdev(), 1e-9);

        // Dropping A or C gives the same STDEV; the lower index goes.
        channel.updateMinimumTotalDeviationAutoRoiSelection(choices, 2);
        assertArrayEquals(new boolean[] { false, true, true, false }, ticks(choices));

        // A count equal to the number of ROIs ticks every ROI again.
        channel.updateMinimumTotalDeviationAutoRoiSelection(choices, 4);
        assertArrayEquals(new boolean[] { true, true, true, true }, channel.roiSelected);
    }

    @Test
    public void rawMeanAndDeviationCheckTheirRanges() throws Exception {
        ChannelData channel = channel("Frame,A", "1,8", "2,10", "3,12");
        // The mean of A over indices 0 to 2 is (8 + 10 + 12) / 3 = 10.
        assertEquals(10, channel.calculateRawMean(0, 0, 2), 0);
        // The squared deviations are 4, 0 and 4, and 8 / (3 - 1) = 4, whose square root is 2.
        assertEquals(2, channel.calculateRawStandardDeviation(10, 0, 0, 2), 0);
        assertEquals(0, channel.calculateRawMean(0, 1, 1), 0);
        // A reversed range gives 0.
        assertEquals(0, channel.calculateRawStandardDeviation(10, 0, 2, 1), 0);

        // ROI indices -1 and 1 lie outside the single ROI, and frame indices -1 and 3 lie outside
        // 0 to 2; both methods reject each of them.
        for (int[] arguments : new int[][] { { -1, 0, 1 }, { 1, 0, 1 }, { 0, -1, 1 }, { 0, 3, 1 }, { 0, 0, -1 }, { 0, 0, 3 } }) {
            try {
                channel.calculateRawMean(arguments[0], arguments[1], arguments[2]);
                fail("mean " + arguments[0] + ", " + arguments[1] + ", " + arguments[2]);
            } catch (IllegalArgumentException expected) {
            }
            try {
                channel.calculateRawStandardDeviation(10, arguments[0], arguments[1], arguments[2]);
                fail("deviation " + arguments[0] + ", " + arguments[1] + ", " + arguments[2]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
