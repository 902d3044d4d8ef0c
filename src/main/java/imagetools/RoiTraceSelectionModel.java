package imagetools;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.swing.JCheckBox;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;

public class RoiTraceSelectionModel {

    /** Represents a standard deviation (STDDEV) or standard error of the mean (SEM). */
    public static enum VARIANCE_TYPE {
        STDDEV,
        SEM,
    }

    /** Colour to draw a highlighted trace with. */
    static final Color COLOUR_HIGHLIGHTED_TRACE = Color.BLUE;

    /** Colour to draw a selected trace with. */
    static final Color COLOUR_SELECTED_TRACE = Color.RED;

    /** Colour to draw an un-selected trace with. */
    static final Color COLOUR_NONSELECTED_TRACE = new Color(0f, 0f, 0f, 0.1f);

    /** The channel data from the only input file (channel 1), or the first input file specified. */
    public final ChannelData channel1;

    /** The channel data from the second input file (channel 2); {@code null} if only 1 input file was specified. */
    public ChannelData channel2;

    /**
     * Container class for trace alignment parameters, which are needed to call
     * {@link #updatePlots(TraceAlignmentParameters, int, VARIANCE_TYPE, boolean)}.
     */
    public static class TraceAlignmentParameters {
        /** Whether to align traces on their maximum values. */
        public final boolean alignYMax;
        /** If {@code alignYMax} is true: whether to find each trace's maximum value, rather than using a user-specified one. */
        public final boolean findYMax;
        /** If {@code alignYMax} is true and {@code findYMax} is false: the frame number whose value should be used as the maximum for each trace. */
        public final int yMaxFrame;
        /** If {@code alignYMax} is true: the value to align each trace's maximum on. */
        public final double yMaxValue;
        /** Whether to align traces on their minimum values. */
        public final boolean alignYMin;
        /** If {@code alignYMin} is true: whether to find each trace's minimum value, rather than using a user-specified one. */
        public final boolean findYMin;
        /** If {@code alignYMin} is true and {@code findYMin} is false: the frame number whose value should be used as the minimum for each trace. */
        public final int yMinFrame;
        /** If {@code alignYMin} is true: the value to align each trace's minimum on. */
        public final double yMinValue;

        public TraceAlignmentParameters(
                boolean alignYMax, boolean findYMax, int yMaxFrame, double yMaxValue,
                boolean alignYMin, boolean findYMin, int yMinFrame, double yMinValue) {
            this.alignYMax = alignYMax;
            this.findYMax = findYMax;
            this.yMaxFrame = yMaxFrame;
            this.yMaxValue = yMaxValue;
            this.alignYMin = alignYMin;
            this.findYMin = findYMin;
            this.yMinFrame = yMinFrame;
            this.yMinValue = yMinValue;
        }
    }

    /**
     * All the state for a displayed channel.
     */
    static class ChannelData {

        private static final NumberFormat NUMBER_FORMAT = new DecimalFormat("0.###");

        private final Color COLOUR_DEVIATION_MARKER = new Color(1f, 0f, 0f, 0.2f);
        private final Color COLOUR_BASELINE_MARKER = new Color(0f, 1f, 0f, 0.1f);
        private final Color COLOUR_DETECTION_MARKER = new Color(0f, 0f, 1f, 0.1f);
        private final Color COLOUR_SELECTION_MARKER = new Color(0f, 0f, 1f, 0.1f);
        
        private final double[] means;
        private final double[] standardDeviations;
        private final double[] standardErrors;

        /** The original observations. rawObservations[frame][roi] */
        private final double[][] rawObservations;

        /** The scaled and/or aligned observations. processedObservations[frame][roi] */
        private final double[][] processedObservations;

        /** The original observations, scaled so that the first frame is equal to 0 and the last frame is equal to 1. scaledObservations[frame][roi]*/
        private final double[][] scaledObservations;

        /** If {@link #hasTimes} is true: the time of each frame, in arbitrary units. */
        private final double[] times;

        /** If true: the original data contained information about the time each frame was acquired at. */
        final boolean hasTimes;

        /** If {@link #hasTimes} is true: the name of the column that contains the times. */
        private final String timeHeader;

        /** If not null: warnings about the imported data, to be displayed to the user. */
        public String warnings;

        public final XYPlot tracesPlot;
        public final XYPlot meanPlot;

        private XYIntervalSeriesCollection meanPlotData = new XYIntervalSeriesCollection();
        private XYSeriesCollection tracesPlotData = new XYSeriesCollection();

        private final IntervalMarker deviationMarker = new IntervalMarker(-10000, 0, COLOUR_DEVIATION_MARKER);
        private final IntervalMarker traceBaselineMarker = new IntervalMarker(1, 2, COLOUR_BASELINE_MARKER);
        private final IntervalMarker traceDetectionMarker = new IntervalMarker(1, 2, COLOUR_DETECTION_MARKER);
        private final IntervalMarker traceSelectionMarker = new IntervalMarker(1, 2, COLOUR_SELECTION_MARKER);

        /** The names of the ROIs. */
        final String[] roiNames;

        /** The number of ROIs. */
        final int roiCount;

        /** The number of frames. */
        final int frameCount;

        /** If a ROI is selected, or not. */
        boolean[] roiSelected;

        /**
         * Initialises a new instance that only contains trace data, loaded from CSV file.
         * 
         * @param inputFile the input trace data, in CSV format.
         * @throws Exception If {@code inputFile} cannot be loaded.
         */
        public ChannelData(File inputFile) throws Exception {
            this(new FileReader(inputFile));
        }

        /**
         * Initialises a new instance that contains trace data, loaded from a CSV file
         * and depends on the ROIs in a previously loaded data set.
         * 
         * @param otherChannel The other channel of ROI data.
         * @param inputFile the input trace data, in CSV format.
         * @throws Exception If {@code inputFile} cannot be loaded.
         */
        public ChannelData(ChannelData otherChannel, File inputFile) throws Exception {
            this(otherChannel, new FileReader(inputFile));
        }

        ChannelData(Reader reader) throws Exception {
            List<String[]> data;
            try {
                data = new CSVReader(reader).readAll();
            } finally {
                reader.close();
            }
            String[] roiNameRow = data.remove(0);
            // The first column holds times or frame labels, so ROI columns are counted from the
            // first data row minus one. A file with no data rows, or with only one column, gives 0
            // ROIs and 0 frames.
            roiCount = data.size() == 0 ? 0 : data.get(0).length - 1;
            frameCount = roiCount == 0 ? 0 : data.size();
            roiSelected = new boolean[roiCount];
            Arrays.fill(roiSelected, true);

            roiNames = new String[roiCount];
            rawObservations = new double[frameCount][roiCount];
            processedObservations = new double[frameCount][roiCount];
            times = new double[frameCount];
            means = new double[frameCount];
            standardDeviations = new double[frameCount];
            standardErrors = new double[frameCount];

            timeHeader = roiNameRow[0].trim();
            // The first header cell alone decides whether the first column is treated as times;
            // the match ignores case and surrounding spaces.
            hasTimes = "time".equalsIgnoreCase(timeHeader);

            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                // Store the ROI names from the header row.
                roiNames[roiIndex] = roiNameRow[roiIndex + 1].trim();
                if (roiNames[roiIndex].equals("")) {
                    throw new IllegalArgumentException("Input data does not contain valid header row.");
                }
            }

            int invalidRowCount = 0;
            int firstInvalidRow = 0;
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                String[] frameData = data.get(frameIndex);

                boolean invalidRow = false;

                // Store the frame time (or whatever was in the first column).
                try {
                    // Values are parsed as float, so they are stored with float precision even
                    // though the arrays hold doubles.
                    times[frameIndex] = Float.parseFloat(frameData[0]);
                } catch (NumberFormatException ex) {
                    // Counts each bad row once, even when several of its cells fail to parse or
                    // are missing; such cells stay 0.
                    if (!invalidRow) {
                        invalidRowCount++;
                        // 0 marks "not yet set", which is safe because reported line numbers start
                        // at 2. For example, the third data row (frameIndex 2) is reported as line
                        // 4.
                        if (firstInvalidRow == 0) {
                            firstInvalidRow = frameIndex + 2; // +1 for zero-indexing and +1 for header row
                        }
                        invalidRow = true;
                    }
                }

                for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                    try {
                        // Store the raw observed intensity at every data point.
                        rawObservations[frameIndex][roiIndex] = Float.parseFloat(frameData[roiIndex + 1]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                        if (!invalidRow) {
                            invalidRowCount++;
                            if (firstInvalidRow == 0) {
                                firstInvalidRow = frameIndex + 2; // +1 for zero-indexing and +1 for header row
                            }
                            invalidRow = true;
                        }
                    }
                }
            }

            if (invalidRowCount > 0) {
                warnings = "Input data missing values on " + invalidRowCount + " lines starting at line " + firstInvalidRow;
            }

            // Scale each trace to the first and last frames.
            scaledObservations = new double[frameCount][roiCount];
            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                double rawYStartValue = rawObservations[0][roiIndex];
                double rawYEndValue = rawObservations[frameCount - 1][roiIndex];
                double yOffset = rawYStartValue;
                // A trace with equal first and last values gives an infinite scale; a scale of 1
                // then only shifts the trace so that it starts at 0.
                double yScale = 1 / (rawYEndValue - rawYStartValue);
                if (Double.isInfinite(yScale)) {
                    yScale = 1;
                }

                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                    scaledObservations[frameIndex][roiIndex] = (rawObservations[frameIndex][roiIndex] - yOffset) * yScale;
                }
            }

            calculateMeans();

            DeviationRenderer meanRenderer = new DeviationRenderer(true, false);
            meanRenderer.setSeriesFillPaint(0, Color.RED);
            meanRenderer.setSeriesPaint(0, Color.RED);
            // Both plots must exist before updatePlots below, because it sets their datasets.
            meanPlot = new XYPlot(meanPlotData, null, new NumberAxis("Fluorescence Intensity"), meanRenderer);
            meanPlot.setOrientation(PlotOrientation.VERTICAL);

            XYItemRenderer tracesRenderer = new XYLineAndShapeRenderer(true, false);
            tracesPlot = new XYPlot(tracesPlotData, null, new NumberAxis("Fluorescence Intensity"), tracesRenderer);
            tracesPlot.setOrientation(PlotOrientation.VERTICAL);

            // No alignment and no highlighted trace, so processed values start as a copy of the
            // raw ones.
            updatePlots(false, false, 0, 0, false, false, 0, 0, -1, VARIANCE_TYPE.STDDEV, false);
        }

        /**
         * Loads trace data from a CSV file, where ROIs are in the same order as a previously loaded one.
         * 
         * @param otherChannel The other channel of ROI data.
         * @throws Exception
         */
        ChannelData(ChannelData otherChannel, Reader reader) throws Exception {
            // Loads the file before checking, so a mismatch is only detected after the whole file
            // has been read; ROI names must match in count, order and exact trimmed text.
            this(reader);

            if (!Arrays.equals(otherChannel.roiNames, roiNames)) {
                throw new IllegalArgumentException("Channels have different ROI names.");
            }
            if (otherChannel.hasTimes != hasTimes) {
                throw new IllegalArgumentException("Only 1 channel has frame times.");
            }
            if (otherChannel.frameCount != frameCount) {
                throw new IllegalArgumentException("Channels have different frame counts.");
            }

            // ROIs are now considered to be synchronised.
            roiSelected = otherChannel.roiSelected;
        }

        private void calculateMeans() {
            final int selectedRoiCount = getSelectedRoiCount();

            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                // Calculate mean.
                if (selectedRoiCount > 0) {
                    double sum = 0;
                    for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                        if (roiSelected[roiIndex]) {
                            sum += processedObservations[frameIndex][roiIndex];
                        }
                    }
                    // The mean is rounded to float precision before it is stored and used for the
                    // variance below.
                    means[frameIndex] = (float) (sum / selectedRoiCount);
                } else {
                    means[frameIndex] = 0;
                }

                // Calculate variance.
                if (selectedRoiCount > 1) {
                    double variance = 0;
                    for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                        if (roiSelected[roiIndex]) {
                            double intensity = processedObservations[frameIndex][roiIndex];
                            variance += (intensity - means[frameIndex]) * (intensity - means[frameIndex]);
                        }
                    }
                    // Sample standard deviation with an n - 1 divisor, and SEM = SD / sqrt(n). For
                    // example, selected values 1 and 3 give a mean of 2, an SD of sqrt(2) ≈ 1.414
                    // and an SEM of 1.
                    standardDeviations[frameIndex] = (float) Math.sqrt(variance / (selectedRoiCount - 1));
                    standardErrors[frameIndex] = standardDeviations[frameIndex] / Math.sqrt(selectedRoiCount);
                } else {
                    standardDeviations[frameIndex] = 0;
                    standardErrors[frameIndex] = 0;
                }
            }
        }

        public synchronized void updatePlots(boolean alignYMax, boolean findYMax, int yMaxFrame, double yMaxValue,
                boolean alignYMin, boolean findYMin, int yMinFrame, double yMinValue, int highlightedRoiIndex, VARIANCE_TYPE varianceType,
                boolean hideNonHighlightedTraces) {

            if (varianceType == null) {
                throw new NullPointerException();
            }

            // Frame numbers here are 1-based (1 to frameCount), unlike the 0-based frame indexes
            // used by the selection methods; they are only checked when the matching find flag is
            // false.
            if ((alignYMax && !findYMax && (yMaxFrame < 1 || yMaxFrame > frameCount))
                    || ((alignYMin && !findYMin) && (yMinFrame < 1 || yMinFrame > frameCount))) {
                throw new IllegalArgumentException("Invalid frame index");
            }

            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                if (alignYMax) {
                    double rawYMaxValue;
                    if (findYMax) {
                        rawYMaxValue = rawObservations[0][roiIndex];
                        for (int frameIndex = 1; frameIndex < frameCount; frameIndex++) {
                            rawYMaxValue = Math.max(rawYMaxValue, rawObservations[frameIndex][roiIndex]);
                        }
                    } else {
                        rawYMaxValue = rawObservations[yMaxFrame - 1][roiIndex];
                    }

                    // The minimum alignment is only consulted when alignYMax is true; with
                    // alignYMax false, every trace is copied unchanged whatever alignYMin holds.
                    if (alignYMin) {
                        double yScale = 1;
                        double rawYMinValue;
                        if (findYMin) {
                            rawYMinValue = rawObservations[0][roiIndex];
                            for (int frameIndex = 1; frameIndex < frameCount; frameIndex++) {
                                rawYMinValue = Math.min(rawYMinValue, rawObservations[frameIndex][roiIndex]);
                            }
                        } else {
                            rawYMinValue = rawObservations[yMinFrame - 1][roiIndex];
                        }

                        // A flat trace, or a chosen max frame equal in value to the min frame, is
                        // only shifted and not scaled, which avoids dividing by zero.
                        if (rawYMaxValue == rawYMinValue) {
                            yScale = 1;
                        } else {
                            // Maps the raw maximum onto yMaxValue and the raw minimum onto
                            // yMinValue, e.g. raw max 10, raw min 2, targets 1 and 0 give a scale
                            // of 1/8, so a raw 6 becomes (6 - 10) / 8 + 1 = 0.5.
                            yScale = (yMaxValue - yMinValue) / (rawYMaxValue - rawYMinValue);
                        }

                        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                            processedObservations[frameIndex][roiIndex] =
                                    (rawObservations[frameIndex][roiIndex] - rawYMaxValue) * yScale + yMaxValue;
                        }
                    } else {
                        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                            processedObservations[frameIndex][roiIndex] =
                                    rawObservations[frameIndex][roiIndex] - rawYMaxValue + yMaxValue;
                        }
                    }
                } else {
                    for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                        processedObservations[frameIndex][roiIndex] = rawObservations[frameIndex][roiIndex];
                    }
                }
            }

            // Must run after processedObservations is rebuilt, since both plot updates and
            // calculateMeans read it; calculateMeans must also run before updateMeanPlot.
            updateTracesPlot(highlightedRoiIndex, hideNonHighlightedTraces);

            calculateMeans();

            updateMeanPlot(varianceType);
        }

        private void updateMeanPlot(VARIANCE_TYPE varianceType) {
            // A new collection is built on each update, and the plot is then pointed at it.
            meanPlotData = new XYIntervalSeriesCollection();

            // With nothing selected the mean plot gets an empty dataset rather than a line of
            // zeros.
            if (isRoiSelected()) {
                final double[] errors = (varianceType == VARIANCE_TYPE.STDDEV) ?
                        standardDeviations : standardErrors;

                XYIntervalSeries series = new XYIntervalSeries("Mean");
                for (int frameIndex = 0; frameIndex < processedObservations.length; frameIndex++) {
                    double time = times[frameIndex];
                    double mean = means[frameIndex];
                    double error = errors[frameIndex];
                    // Each point has a zero-width x interval at its time, and a y interval of the
                    // mean plus or minus the chosen error.
                    series.add(time, time, time, mean, mean - error, mean + error);
                }

                meanPlotData.addSeries(series);
            }

            meanPlot.setDataset(meanPlotData);
        }

        private void updateTracesPlot(int highlightedRoiIndex, boolean hideNonHighlightedTraces) {
            tracesPlotData = new XYSeriesCollection();

            XYItemRenderer renderer = tracesPlot.getRenderer();
            int rendererIndex = 0;

            if (highlightedRoiIndex > -1 && highlightedRoiIndex < roiSelected.length) {
                // The highlighted trace is added first so it takes series index 0; rendererIndex
                // must advance in step with addSeries, because series paint is looked up by series
                // position.
                addTraceToPlot(renderer, highlightedRoiIndex, rendererIndex++, COLOUR_HIGHLIGHTED_TRACE);
            }

            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                // When hideNonHighlightedTraces is true only the highlighted trace is drawn, and
                // with no valid highlight the plot is left empty.
                if (roiIndex != highlightedRoiIndex && !hideNonHighlightedTraces) {
                    addTraceToPlot(renderer, roiIndex, rendererIndex++, roiSelected[roiIndex] ? COLOUR_SELECTED_TRACE : COLOUR_NONSELECTED_TRACE);
                }
            }

            tracesPlot.setDataset(tracesPlotData);
        }

        private void addTraceToPlot(XYItemRenderer renderer, int roiIndex, int rendererIndex, Color seriesColour) {
            XYSeries series = new XYSeries(roiNames[roiIndex]);
            for (int frameIndex = 0; frameIndex < processedObservations.length; frameIndex++) {
                series.add(times[frameIndex], processedObservations[frameIndex][roiIndex]);
            }

            tracesPlotData.addSeries(series);

            renderer.setSeriesPaint(rendererIndex, seriesColour);
        }

        /**
         * Warnings are only set when rows failed to parse; null means there is nothing to report.
         */
        public boolean hasWarnings() {
            if (warnings != null) {
                return true;
            }
            return false;
        }

        public String getWarnings() {
            return this.warnings;
        }

        /**
         * The x value of a frame, where its markers are placed: its time when the data has times,
         * and otherwise its 1-based frame number to match the x values.
         */
        private double frameX(int frameIndex) {
            return hasTimes ? times[frameIndex] : frameIndex + 1;
        }

        public synchronized void updatePercentChangeAutoRoiSelection(JCheckBox[] roiChoices,
                int startFrameIndex, int endFrameIndex, double minimumChange) {
            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                // Uses the 0-to-1 scaled traces, so the threshold is a fraction of each trace's
                // own first-to-last change and is not affected by the alignment settings.
                final double scaledChange = scaledObservations[endFrameIndex][roiIndex] - scaledObservations[startFrameIndex][roiIndex];

                // The sign of minimumChange sets the direction: a value of 0 or more selects rises
                // of at least that much, a negative value selects falls of at least that size. For
                // example, scaled 0.2 at the start and 0.7 at the end give a change of 0.5, which
                // a minimum of 0.3 selects.
                final boolean selected = (minimumChange >= 0) ? scaledChange >= minimumChange : scaledChange <= minimumChange;
                roiSelected[roiIndex] = selected;
                roiChoices[roiIndex].setSelected(selected);
            }

            traceSelectionMarker.setStartValue(frameX(startFrameIndex));
            traceSelectionMarker.setEndValue(frameX(endFrameIndex));

            Collection<?> existingMarkers = tracesPlot.getDomainMarkers(Layer.FOREGROUND);
            // The marker objects are reused, so adding them only when absent keeps one instance on
            // the plot across repeated calls.
            if (existingMarkers == null || !existingMarkers.contains(traceSelectionMarker)) {
                tracesPlot.addDomainMarker(traceSelectionMarker);
            }
        }

        /**
         * @param roiChoices The checkboxes controlling which ROIs should be selected.
         * @param startBaselineFrameIndex The first frame in the baseline range used for detecting stimulus response.
         * @param endBaselineFrameIndex The last frame in the baseline range used for detecting stimulus response.
         * @param startDetectionFrameIndex The first frame in the range for looking for a stimulus response.
         * @param endDetectionFrameIndex The last frame in the range for looking for a stimulus response.
         * @param minimumFactor The number of baseline standard deviations away from the mean for a data point to be considered a stimulus response.
         */
        public synchronized void updateDeviationAutoRoiSelection(JCheckBox[] roiChoices,
                int startBaselineFrameIndex, int endBaselineFrameIndex,
                int startDetectionFrameIndex, int endDetectionFrameIndex, double minimumFactor) {
            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {

                // A baseline needs at least two frames (start < end), while a detection range may
                // be a single frame; an invalid range deselects every ROI.
                if (startBaselineFrameIndex >= endBaselineFrameIndex || startDetectionFrameIndex > endDetectionFrameIndex) {
                    roiSelected[roiIndex] = false;
                    roiChoices[roiIndex].setSelected(false);
                    continue;
                }

                // Works on raw observations, so alignment and scaling never change which ROIs are
                // selected here.
                final double mean = calculateRawMean(roiIndex, startBaselineFrameIndex, endBaselineFrameIndex);
                final double standardDeviation = calculateRawStandardDeviation(mean, roiIndex, startBaselineFrameIndex, endBaselineFrameIndex);
                final double tolerance = standardDeviation * minimumFactor;

                boolean selected = false;
                for (int frameIndex = startDetectionFrameIndex; frameIndex <= endDetectionFrameIndex; frameIndex++) {
                    // A single detection frame strictly beyond the tolerance is enough to select
                    // the ROI. For example, baseline mean 10, standard deviation 2 and factor 3
                    // give a tolerance of 6, so 16.5 selects and 16 does not.
                    if (Math.abs(rawObservations[frameIndex][roiIndex] - mean) > tolerance) {
                        selected = true;
                    }
                }
                roiSelected[roiIndex] = selected;
                roiChoices[roiIndex].setSelected(selected);
            }

            traceBaselineMarker.setStartValue(frameX(startBaselineFrameIndex));
            traceBaselineMarker.setEndValue(frameX(endBaselineFrameIndex));
            traceDetectionMarker.setStartValue(frameX(startDetectionFrameIndex));
            traceDetectionMarker.setEndValue(frameX(endDetectionFrameIndex));

            Collection<?> existingMarkers = tracesPlot.getDomainMarkers(Layer.FOREGROUND);
            if (existingMarkers == null || !existingMarkers.contains(traceBaselineMarker)) {
                tracesPlot.addDomainMarker(traceBaselineMarker);
            }
            if (existingMarkers == null || !existingMarkers.contains(traceDetectionMarker)) {
                tracesPlot.addDomainMarker(traceDetectionMarker);
            }
        }

        public void updateMinimumTotalDeviationAutoRoiSelection(JCheckBox[] roiChoices, int targetRoiCount) {
            int selectedRoiCount = roiCount;

            // Starts from a full selection, so any earlier manual or automatic selection is
            // discarded.
            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                roiSelected[roiIndex] = true;
            }

            final long startTime = Calendar.getInstance().getTimeInMillis();

            // Greedy reduction: each pass removes the single ROI whose removal gives the lowest
            // mean standard deviation, until targetRoiCount remain. A target at or above roiCount
            // removes nothing and leaves every ROI selected.
            while (selectedRoiCount > targetRoiCount) {
                removeRoiAndReduceDeviation();
                selectedRoiCount--;
            }

            final long endTime = Calendar.getInstance().getTimeInMillis();
            System.out.println("Time (ms): " + (endTime - startTime) + ", ROIs skipped: " + (roiCount - selectedRoiCount));

            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                roiChoices[roiIndex].setSelected(roiSelected[roiIndex]);
            }
        }

        private void removeRoiAndReduceDeviation() {
            int candidateIndex = -1;
            double candidateStdev = Double.MAX_VALUE;
            boolean[] candidateSelections = new boolean[roiSelected.length];

            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                if (roiSelected[roiIndex]) {
                    // Each candidate is tried on a fresh copy, so roiSelected only changes once
                    // the best candidate is known; each pass costs roughly roiCount squared times
                    // frameCount operations.
                    System.arraycopy(roiSelected, 0, candidateSelections, 0, roiSelected.length);
                    candidateSelections[roiIndex] = false;
                    final double currentStdev = calculateMeanStdev(candidateSelections);
                    // A strict comparison keeps the lowest-indexed ROI when several removals give
                    // the same value.
                    if (currentStdev < candidateStdev) {
                        candidateStdev = currentStdev;
                        candidateIndex = roiIndex;
                    }
                }
            }

            roiSelected[candidateIndex] = false;
        }

        /**
         * Calculates the mean standard deviation across all frames,
         * for a provided ROI selection.
         * 
         * @param selectedRois The current ROI selection.
         * @return The mean standard deviation.
         */
        private double calculateMeanStdev(boolean[] selectedRois) {
            int selectedRoiCount = 0;
            for (boolean current : selectedRois) {
                if (current) {
                    selectedRoiCount++;
                }
            }

            if (selectedRoiCount < 2) {
                return 0;
            }

            final double[] means = new double[frameCount];
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                double sum = 0;
                for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                    if (selectedRois[roiIndex]) {
                        sum += processedObservations[frameIndex][roiIndex];
                    }
                }
                means[frameIndex] = sum / selectedRoiCount;
            }

            // Calculate the standard deviation of each frame.
            final double[] standardDeviations = new double[means.length];
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                double sum = 0;
                for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                    if (selectedRois[roiIndex]) {
                        sum += (processedObservations[frameIndex][roiIndex] - means[frameIndex])
                                * (processedObservations[frameIndex][roiIndex] - means[frameIndex]);
                    }
                }
                standardDeviations[frameIndex] = Math.sqrt(sum / (selectedRoiCount - 1));
            }

            double sum = 0;
            for (double current : standardDeviations) {
                sum += current;
            }

            return sum / frameCount;
        }

        public double getMeanStdev() {
            return calculateMeanStdev(roiSelected);
        }

        double calculateRawMean(int roiIndex, int startFrameIndex, int endFrameIndex) {
            if (roiIndex < 0 || roiIndex >= roiCount) {
                throw new IllegalArgumentException(roiIndex + "");
            }
            if (startFrameIndex < 0 || startFrameIndex >= frameCount) {
                throw new IllegalArgumentException(startFrameIndex + "");
            }
            if (endFrameIndex < 0 || endFrameIndex >= frameCount) {
                throw new IllegalArgumentException(endFrameIndex + "");
            }
            if (startFrameIndex >= endFrameIndex) {
                return 0;
            }

            double sum = 0;
            for (int frameIndex = startFrameIndex; frameIndex <= endFrameIndex; frameIndex++) {
                sum += rawObservations[frameIndex][roiIndex];
            }
            // The frame range is inclusive at both ends; a range of fewer than two frames returns
            // 0.
            return sum / (endFrameIndex - startFrameIndex + 1);
        }

        double calculateRawStandardDeviation(double mean, int roiIndex, int startFrameIndex, int endFrameIndex) {
            if (roiIndex < 0 || roiIndex >= roiCount) {
                throw new IllegalArgumentException(roiIndex + "");
            }
            if (startFrameIndex < 0 || startFrameIndex >= frameCount) {
                throw new IllegalArgumentException(startFrameIndex + "");
            }
            if (endFrameIndex < 0 || endFrameIndex >= frameCount) {
                throw new IllegalArgumentException(endFrameIndex + "");
            }
            if (startFrameIndex >= endFrameIndex) {
                return 0;
            }
            double variance = 0;
            for (int frameIndex = startFrameIndex; frameIndex <= endFrameIndex; frameIndex++) {
                final double intensity = rawObservations[frameIndex][roiIndex];
                variance += (intensity - mean) * (intensity - mean);
            }
            // Divides by the frame count minus one, e.g. frames 2 to 4 divide by 2.
            return Math.sqrt(variance / (endFrameIndex - startFrameIndex));
        }

        /**
         * Copies the checkbox states into the selection array; roiChoices must have at least
         * roiCount entries.
         */
        public synchronized void updateManualRoiSelection(JCheckBox[] roiChoices) {
            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                roiSelected[roiIndex] = roiChoices[roiIndex].isSelected();
            }
        }

        public void save(File outputFile) throws IOException {
            // A quote character of '\0' makes opencsv write values unquoted, so a ROI name
            // containing a comma shifts the columns.
            CSVWriter writer = new CSVWriter(new FileWriter(outputFile), ',', '\0');

            int observableCount = 0;
            for (boolean current : roiSelected) {
                if (current) {
                    observableCount++;
                }
            }

            String[] line = new String[observableCount + 1];

            // Header row.
            int outIndex = 0;
            // Only selected ROIs are written, and the header's first cell is empty; the first
            // column holds 1-based frame numbers rather than times.
            line[outIndex++] = "";
            for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                if (roiSelected[roiIndex]) {
                    line[outIndex++] = roiNames[roiIndex];
                }
            }
            writer.writeNext(line);

            // ROI data.
            for (int frameIndex = 0; frameIndex < processedObservations.length; frameIndex++) {
                // The same line array is reused for every row; it is sized for the selected ROIs
                // plus the frame column.
                outIndex = 0;

                line[outIndex++] = (frameIndex + 1) + "";

                for (int roiIndex = 0; roiIndex < roiCount; roiIndex++) {
                    if (roiSelected[roiIndex]) {
                        // Processed (aligned) values are written with up to three decimals, e.g.
                        // 1.23456 becomes 1.235.
                        line[outIndex++] = NUMBER_FORMAT.format(processedObservations[frameIndex][roiIndex]);
                    }
                }
                writer.writeNext(line);
            }
            writer.close();
        }

        public void updateDeviationMarker(int roiIndex, int startBaselineFrameIndex,
                int endBaselineFrameIndex, double minimumFactor) {

            // Removing before re-adding keeps at most one deviation band on the plot; a negative
            // roiIndex just hides it.
            tracesPlot.removeRangeMarker(deviationMarker);

            if (roiIndex > -1) {
                // Uses processed values, so the band lines up with the traces as drawn on the y
                // axis.
                final double mean = calculateProcessedMean(roiIndex, startBaselineFrameIndex, endBaselineFrameIndex);
                final double standardDeviation = calculateProcessedStandardDeviation(mean, roiIndex, startBaselineFrameIndex, endBaselineFrameIndex);
                final double tolerance = standardDeviation * minimumFactor;

                deviationMarker.setStartValue(mean - tolerance);
                deviationMarker.setEndValue(mean + tolerance);

                tracesPlot.addRangeMarker(deviationMarker);
            }
        }

        private double calculateProcessedMean(int roiIndex, int startFrameIndex, int endFrameIndex) {
            // Same range rules as calculateRawMean, but without bounds checks.
            if (startFrameIndex >= endFrameIndex) {
                return 0;
            }

            double sum = 0;
            for (int frameIndex = startFrameIndex; frameIndex <= endFrameIndex; frameIndex++) {
                sum += processedObservations[frameIndex][roiIndex];
            }
            return sum / (endFrameIndex - startFrameIndex + 1);
        }

        private double calculateProcessedStandardDeviation(double mean, int roiIndex, int startFrameIndex, int endFrameIndex) {
            if (startFrameIndex >= endFrameIndex) {
                return 0;
            }
            double variance = 0;
            for (int frameIndex = startFrameIndex; frameIndex <= endFrameIndex; frameIndex++) {
                final double intensity = processedObservations[frameIndex][roiIndex];
                variance += (intensity - mean) * (intensity - mean);
            }
            return Math.sqrt(variance / (endFrameIndex - startFrameIndex));
        }

        void removeMarkers() {
            tracesPlot.removeDomainMarker(traceBaselineMarker);
            tracesPlot.removeDomainMarker(traceDetectionMarker);
            tracesPlot.removeDomainMarker(traceSelectionMarker);
            tracesPlot.removeRangeMarker(deviationMarker);
        }

        public void clearMarkers() {
            // Removes every marker on the traces plot, including ones not owned by this class,
            // whereas removeMarkers only takes off this channel's own four.
            tracesPlot.clearDomainMarkers();
            tracesPlot.clearRangeMarkers();
        }

        public int getSelectedRoiCount() {
            int selectedRoiCount = 0;
            for (boolean current : roiSelected) {
                if (current) {
                    selectedRoiCount++;
                }
            }
            return selectedRoiCount;
        }

        public boolean isRoiSelected() {
            for (boolean current : roiSelected) {
                if (current) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Initialises a new instance that only contains 1 channel of trace data, loaded from a CSV file.
     * @param inputFile the input trace data, in CSV format.
     * @throws Exception
     */
    public RoiTraceSelectionModel(File inputFile) throws Exception {
        channel1 = new ChannelData(inputFile);
    }

    /**
     * The same alignment and highlight settings are applied to both channels; frame numbers stay
     * valid for both, because channel 2 must have the same frame count.
     */
    public void updatePlots(TraceAlignmentParameters alignmentParameters, int highlightedRoiIndex,
            VARIANCE_TYPE varianceType, boolean hideNonHighlightedTraces) {

        channel1.updatePlots(alignmentParameters.alignYMax, alignmentParameters.findYMax,
                alignmentParameters.yMaxFrame, alignmentParameters.yMaxValue, alignmentParameters.alignYMin,
                alignmentParameters.findYMin, alignmentParameters.yMinFrame, alignmentParameters.yMinValue,
                highlightedRoiIndex, varianceType, hideNonHighlightedTraces);

        if (channel2 != null) {
            channel2.updatePlots(alignmentParameters.alignYMax, alignmentParameters.findYMax,
                    alignmentParameters.yMaxFrame, alignmentParameters.yMaxValue, alignmentParameters.alignYMin,
                    alignmentParameters.findYMin, alignmentParameters.yMinFrame, alignmentParameters.yMinValue,
                    highlightedRoiIndex, varianceType, hideNonHighlightedTraces);
        }
    }

    /**
     * Reading the count from channel 1 also covers channel 2, since the two share one selection
     * array.
     */
    public int getSelectedRoiCount() {
        return channel1.getSelectedRoiCount();
    }

    public boolean isRoiSelected() {
        return channel1.isRoiSelected();
    }

    public int getFrameCount() {
        return channel1.frameCount;
    }

    public int getRoiCount() {
        return channel1.roiCount;
    }

    public boolean hasTimes() {
        return channel1.hasTimes;
    }

    public String[] getRoiNames() {
        return channel1.roiNames;
    }

    public void removeMarkers() {
        channel1.removeMarkers();
        if (channel2 != null) {
            channel2.removeMarkers();
        }
    }

    public void clearMarkers() {
        channel1.clearMarkers();
        if (channel2 != null) {
            channel2.clearMarkers();
        }
    }
}
