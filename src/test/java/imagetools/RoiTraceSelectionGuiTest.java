/*
 * Each test writes a small CSV to a temporary folder, opens it in RoiTraceSelectionGui on the
 * Swing event thread, and then works the window's own buttons, spinners, check boxes and lists. It
 * checks the chart's subplots, the ROI tick states, the "N of M" count label and the lines written
 * by the save methods. Spinners and check boxes are found through the JLabel registered for them,
 * and the other controls by a depth-first walk of the frame's components. A modal dialog blocks
 * the event-thread call that opens it, so a waiting thread is started before that call to close
 * the dialog and read its message. After each test every open frame is disposed, so no window
 * carries over into the next test.
 */
package imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window through its own controls, one test a job.
 */
public class RoiTraceSelectionGuiTest {

    /**
     * A header and two frames for the four ROIs A to D, so an open window shows "4 of 4".
     */
    private static final String[] FOUR_ROIS = { "Frame,A,B,C,D", "1,10,10,10,10", "2,11,13,12,12" };

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so CSV and output files
     * never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by open() on the event thread; the helpers read its frame and model after each onEdt
     * call has returned.
     */
    private RoiTraceSelectionGui gui;

    /**
     * Unlike Runnable, this may throw checked exceptions, so file I/O and the GUI's open and save
     * calls can run inside onEdt lambdas.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action on the event thread and waits for it; an Exception thrown there is stored in
     * the one-slot array, which a lambda can write to, and then rethrown on the test thread, while
     * Errors such as AssertionError surface through invokeAndWait itself.
     */
    private static void onEdt(final Action action) throws Exception {
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @After
    public void disposeWindows() throws Exception {
        // Frames opened by main() are disposed as well as the gui under test, so shownFrame() in a
        // later test cannot find a stale window.
        onEdt(() -> {
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
        });
    }

    private File csv(String... rows) throws Exception {
        File file = folder.newFile();
        // Rows are joined with "\n" and no trailing newline, so the last row given is the file's
        // last line.
        Files.write(file.toPath(), String.join("\n", rows).getBytes("UTF-8"));
        return file;
    }

    private void open(File file) throws Exception {
        onEdt(() -> gui = new RoiTraceSelectionGui(file));
    }

    /**
     * Depth-first search that excludes the root itself and goes into every container, including
     * Swing components, so matches come in component order; for example, the frame-marker JList is
     * found before the ROI list.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : root.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Matches the exact button text, and the first match in component order wins; a missing button
     * fails the test with an AssertionError.
     */
    private static AbstractButton button(Container root, String text) {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private AbstractButton button(String text) {
        return button(gui.frame, text);
    }

    /**
     * Goes by the label's setLabelFor link rather than by layout position, so the control can be
     * found by its visible caption; it returns null if the label is linked to nothing.
     */
    private Component labelled(String text) {
        for (JLabel label : find(gui.frame, JLabel.class)) {
            if (text.equals(label.getText())) {
                return label.getLabelFor();
            }
        }
        throw new AssertionError("no label " + text);
    }

    private void set(String spinnerLabel, Object value) throws Exception {
        // setValue fires the spinner's change listeners, so the GUI recomputes just as it would
        // after an edit; the value must suit the spinner's model, for example an int for a frame
        // or a double for a fluorescence value.
        onEdt(() -> ((JSpinner) labelled(spinnerLabel)).setValue(value));
    }

    private void click(String text) throws Exception {
        onEdt(() -> button(text).doClick());
    }

    private void tick(String label) throws Exception {
        // doClick both toggles the box and fires its action listeners, which a plain setSelected
        // would not do.
        onEdt(() -> ((JCheckBox) labelled(label)).doClick());
    }

    private static String countLabel(Container root) {
        for (JLabel label : find(root, JLabel.class)) {
            // Matches text such as "3 of 4", telling the count label apart from every captioned
            // label.
            if (label.getText() != null && label.getText().matches("\\d+ of \\d+")) {
                return label.getText();
            }
        }
        throw new AssertionError("no ROI count label");
    }

    private JList roiList() {
        for (JList list : find(gui.frame, JList.class)) {
            // Matched by simple class name because the frame also holds the frame-marker JList.
            if (list.getClass().getSimpleName().equals("CheckBoxList")) {
                return list;
            }
        }
        throw new AssertionError("no ROI list");
    }

    private boolean[] ticks() {
        boolean[] ticks = new boolean[gui.model.getRoiCount()];
        for (int i = 0; i < ticks.length; i++) {
            // Each element of the list model is the JCheckBox drawn for that ROI, so its selected
            // state is the tick the user sees.
            ticks[i] = ((JCheckBox) roiList().getModel().getElementAt(i)).isSelected();
        }
        return ticks;
    }

    private List<XYPlot> chartPlots() {
        // The first ChartPanel's plot is cast to CombinedDomainXYPlot; its subplots come back top
        // to bottom, which the tests compare with the model's plots.
        return ((CombinedDomainXYPlot) find(gui.frame, ChartPanel.class).get(0).getChart().getPlot()).getSubplots();
    }

    private List<String> save(boolean channel2) throws Exception {
        File output = folder.newFile();
        // The save runs on the event thread; the file is read back only after onEdt returns, once
        // writing has finished.
        onEdt(() -> {
            if (channel2) {
                gui.saveChannel2(output);
            } else {
                gui.saveChannel1(output);
            }
        });
        return Files.readAllLines(output.toPath());
    }

    /**
     * Waits on another thread for the modal dialog with this title, closes it with the named
     * button (or hides it), and gives the message of its option pane.
     */
    private static Future<String> answer(String title, String buttonText) {
        FutureTask<String> task = new FutureTask<String>(() -> {
            // 200 polls 50 ms apart give about ten seconds, which matches the limit in answered().
            for (int i = 0; i < 200; i++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                        JDialog dialog = (JDialog) window;
                        // The option pane is looked up before the dialog is closed, so its message
                        // can still be read.
                        List<JOptionPane> panes = find(dialog, JOptionPane.class);
                        // Posted to the event thread, because this polling thread must not touch
                        // Swing components directly; a null buttonText hides the dialog instead.
                        SwingUtilities.invokeLater(() -> {
                            if (buttonText == null) {
                                dialog.setVisible(false);
                            } else {
                                button(dialog, buttonText).doClick();
                            }
                        });
                        // Null when the dialog has no JOptionPane, for example a custom Frame
                        // Marker dialog.
                        return panes.isEmpty() ? null : String.valueOf(panes.get(0).getMessage());
                    }
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no dialog " + title);
        });
        // The task must be started before the action that shows the dialog, because that action
        // stays blocked inside invokeAndWait until the dialog closes.
        new Thread(task).start();
        return task;
    }

    private static String answered(Future<String> answer) throws Exception {
        // A dialog that never appears makes get throw an ExecutionException wrapping the task's
        // AssertionError, or a TimeoutException after ten seconds.
        return answer.get(10, TimeUnit.SECONDS);
    }

    private static JFrame shownFrame() {
        for (Frame frame : Frame.getFrames()) {
            // main() builds its own window, which the test holds no reference to, so it is found
            // by title prefix among the showing frames.
            if (frame.isShowing() && frame.getTitle().startsWith("ROI Trace Selection v0.11 - ")) {
                return (JFrame) frame;
            }
        }
        throw new AssertionError("no window");
    }

    @Test
    public void mainOpensTheGivenFileOrNone() throws Exception {
        File file = csv(FOUR_ROIS);
        // With a path argument, main opens that file as channel 1, and the title ends with that
        // path.
        RoiTraceSelectionGui.main(new String[] { file.getPath() });
        JFrame frame = shownFrame();
        assertEquals("ROI Trace Selection v0.11 - " + file.getPath(), frame.getTitle());
        assertEquals("4 of 4", countLabel(frame));
        // The first window is disposed, so the next shownFrame() call can only return the window
        // from the argument-less call.
        onEdt(() -> frame.dispose());

        RoiTraceSelectionGui.main(new String[0]);
        JFrame empty = shownFrame();
        assertEquals("ROI Trace Selection v0.11 - [No file]", empty.getTitle());
        assertFalse(button(empty, "Open Channel 2...").isEnabled());
    }

    @Test
    public void openShowsTracesOverMeanAndReportsBadFiles() throws Exception {
        open(csv(FOUR_ROIS));
        // With one channel, the combined plot stacks the traces plot above the mean plot.
        assertEquals(Arrays.asList(gui.model.channel1.tracesPlot, gui.model.channel1.meanPlot), chartPlots());
        assertEquals(4, gui.model.channel1.tracesPlot.getDataset().getSeriesCount());

        // The waiter starts before open() because the modal warning would block the constructor's
        // event-thread call.
        Future<String> warning = answer("Warning", null);
        open(csv("Frame,A,B", "1,1,2", "2,3,4", "3,x,6"));
        assertEquals("Input data missing values on 1 lines starting at line 4", answered(warning));

        // A failed open while a row is highlighted clears the list without the model.
        onEdt(() -> roiList().setSelectedIndex(1));
        Future<String> error = answer("Error", null);
        File bad = csv("Frame,A,", "1,1,2");
        // The header's third name is empty, so the file is rejected as a whole and the open fails.
        onEdt(() -> gui.openChannel1(bad));
        assertTrue(answered(error).endsWith("Input data does not contain valid header row."));
        // After the failure the gui has no model and goes back to its no-file state.
        assertNull(gui.model);
        assertEquals("ROI Trace Selection v0.11 - [No file]", gui.frame.getTitle());
        assertFalse(button("Open Channel 2...").isEnabled());
    }

    @Test
    public void secondChannelNeedsTheSameRoiNames() throws Exception {
        open(csv(FOUR_ROIS));
        File second = csv(FOUR_ROIS);
        // A second file with the same ROI names is accepted, and both save buttons become enabled.
        onEdt(() -> gui.openChannel2(second));
        assertTrue(button("Save Channel 1 As...").isEnabled());
        assertTrue(button("Save Channel 2 As...").isEnabled());

        Future<String> error = answer("Error", null);
        // The last name differs (E instead of D), so channel 2 is refused.
        File other = csv("Frame,A,B,C,E", "1,1,1,1,1", "2,2,2,2,2");
        onEdt(() -> gui.openChannel2(other));
        assertTrue(answered(error).endsWith("Channels have different ROI names."));
        assertNull(gui.model.channel2);
        assertFalse(button("Save Channel 2 As...").isEnabled());
    }

    @Test
    public void saveWritesTheTickedRoisAlignedByFrameNumber() throws Exception {
        // Channel 1 numbers its frames 5 and 7 and channel 2 numbers them 1 and 2; the saved rows
        // are numbered 1 and 2 by position in both cases.
        open(csv("Frame,A,B,C", "5,10,10,10", "7,10.1234,11,12"));
        File second = csv("Frame,A,B,C", "1,1,1,1", "2,2,3,4");
        onEdt(() -> {
            gui.openChannel2(second);
            ((JCheckBox) roiList().getModel().getElementAt(1)).setSelected(false);
            gui.updateRoiSelectionFromChoiceList(1);
        });
        // By default each trace's frame 1 is aligned to 200.
        assertEquals(Arrays.asList(",A,C", "1,200,200", "2,200.123,202"), save(false));
        // For channel 2, A goes from 1 and 2 to 200 and 201, and C from 1 and 4 to 200 and 203.
        assertEquals(Arrays.asList(",A,C", "1,200,200", "2,201,203"), save(true));
    }

    @Test
    public void alignmentToMaximaThenMinimaChangesTheSavedValues() throws Exception {
        open(csv("Frame,A,B", "1,10,20", "2,14,30", "3,12,25"));
        set("Maximum fluorescence frame", 2);
        set("Maximum fluorescence value", 100.0);
        // Frame 2 is moved onto 100: A is shifted by 86, giving 96, 100, 98, and B by 70, giving
        // 90, 100, 95.
        assertEquals(Arrays.asList(",A,B", "1,96,90", "2,100,100", "3,98,95"), save(false));

        // Frame 3 (the default minimum frame) goes to 0.
        tick("Align trace fluorescence minima");
        // A's range from frame 3 to frame 2 is 12 to 14, which becomes 0 to 100, a scale of 50, so
        // frame 1's 10 maps to (10 - 12) * 50 = -100; B's 25 to 30 scales by 20 and gives the same
        // -100.
        assertEquals(Arrays.asList(",A,B", "1,-100,-100", "2,100,100", "3,0,0"), save(false));

        // A shorter file brings the maximum frame down to its last frame, where the minimum is too.
        set("Maximum fluorescence frame", 3);
        onEdt(() -> roiList().setSelectedIndex(0));
        File shorter = csv("Frame,A,B", "1,10,20", "2,14,30");
        onEdt(() -> gui.openChannel1(shorter));
        // Only the shift to 100 remains here, with the same values as the first save.
        assertEquals(Arrays.asList(",A,B", "1,96,90", "2,100,100"), save(false));
    }

    @Test
    public void meanViewBandIsSemOrSampleStdev() throws Exception {
        // Aligned frame 2 values are 201, 203 and 202: mean 202, sample STDEV 1.
        open(csv("Frame,A,B,C", "1,10,10,10", "2,11,13,12"));
        XYIntervalSeriesCollection mean = (XYIntervalSeriesCollection) gui.model.channel1.meanPlot.getDataset();
        // Item 1 is frame 2.
        assertEquals(202, mean.getYValue(0, 1), 1e-4);
        // SEM is the sample STDEV of 1 divided by the square root of three ROIs.
        assertEquals(202 - 1 / Math.sqrt(3), mean.getStartYValue(0, 1), 1e-4);
        assertEquals(202 + 1 / Math.sqrt(3), mean.getEndYValue(0, 1), 1e-4);

        click("Sample STDEV");
        // The dataset is fetched again after the click, and the band is now the sample STDEV
        // itself: 202 plus or minus 1.
        mean = (XYIntervalSeriesCollection) gui.model.channel1.meanPlot.getDataset();
        assertEquals(201, mean.getStartYValue(0, 1), 1e-4);
        assertEquals(203, mean.getEndYValue(0, 1), 1e-4);
    }

    @Test
    public void traceViewCanShowOnlyTheCurrentRoi() throws Exception {
        open(csv(FOUR_ROIS));
        click("Show only current ROI");
        // Only one series is shown, for the highlighted row, which is row 0 (A) just after
        // opening.
        assertEquals(1, gui.model.channel1.tracesPlot.getDataset().getSeriesCount());
        assertEquals("A", gui.model.channel1.tracesPlot.getDataset().getSeriesKey(0));
        onEdt(() -> roiList().setSelectedIndex(2));
        // Highlighting row 2 switches the single series to C.
        assertEquals("C", gui.model.channel1.tracesPlot.getDataset().getSeriesKey(0));
    }

    @Test
    public void frameMarkersAreAddedOnOkAndRemoved() throws Exception {
        open(csv(FOUR_ROIS));
        // Pressing "+" opens a modal dialog, so the waiter presses its Ok button from another
        // thread.
        Future<String> ok = answer("Frame Marker", "Ok");
        click("+");
        answered(ok);
        // The first JList in component order is the marker list.
        JList markers = find(gui.frame, JList.class).get(0);
        assertEquals("5 : Marker", markers.getModel().getElementAt(0).toString());
        // Each marker in the list has one domain crosshair on the overlay.
        assertEquals(1, gui.getFrameMarkerOverlay().getDomainCrosshairs().size());

        Future<String> cancel = answer("Frame Marker", "Cancel");
        click("+");
        answered(cancel);
        // Cancel adds nothing.
        assertEquals(1, markers.getModel().getSize());

        onEdt(() -> markers.setSelectedIndex(0));
        click("-");
        assertEquals(0, markers.getModel().getSize());
        // Removing the selected marker also removes its crosshair.
        assertTrue(gui.getFrameMarkerOverlay().getDomainCrosshairs().isEmpty());
    }

    @Test
    public void dualChannelViewShowsMeansOrTraces() throws Exception {
        open(csv(FOUR_ROIS));
        File second = csv(FOUR_ROIS);
        onEdt(() -> gui.openChannel2(second));
        RoiTraceSelectionModel model = gui.model;
        click("Show means");
        // With two channels, "Show means" stacks the channel 1 mean plot above the channel 2 mean
        // plot.
        assertEquals(Arrays.asList(model.channel1.meanPlot, model.channel2.meanPlot), chartPlots());
        click("Show individual traces");
        // "Show individual traces" stacks the two traces plots in the same order.
        assertEquals(Arrays.asList(model.channel1.tracesPlot, model.channel2.tracesPlot), chartPlots());
    }

    @Test
    public void manualSelectionTogglesRowsAndSelectAll() throws Exception {
        open(csv(FOUR_ROIS));
        onEdt(() -> {
            JList list = roiList();
            Rectangle cell = list.getCellBounds(1, 1);
            // A single click 5 pixels inside row 1's cell is dispatched to the list, as a user's
            // click would be.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 5, cell.y + 5, 1, false));
        });
        // Only the clicked row changes; the other three stay ticked.
        assertEquals("[true, false, true, true]", Arrays.toString(ticks()));
        assertEquals("3 of 4", countLabel(gui.frame));

        click("Select All");
        // With three of the four ROIs ticked, "Select All" leaves none ticked, and with nothing
        // selected "Save As..." is disabled.
        assertEquals("[false, false, false, false]", Arrays.toString(ticks()));
        assertEquals("0 of 4", countLabel(gui.frame));
        assertFalse(button("Save As...").isEnabled());
    }

    @Test
    public void percentChangeSelectionUsesTheThreshold() throws Exception {
        // Scaled changes from frame 1 to frame 2: A 0.5, B -0.5, C 0.2, D 0.9.
        open(csv("Frame,A,B,C,D", "1,0,0,10,0", "2,5,-5,8,9", "3,10,10,0,10"));
        tick("Enable % change selection");
        set("End value frame", 2);
        set("% of total change", 40);
        // A's 0.5 and D's 0.9 reach 40 %; C's 0.2 does not, and B's change is negative.
        assertEquals("[true, false, false, true]", Arrays.toString(ticks()));
        // The list's ticks and the model's roiSelected array agree.
        assertEquals("[true, false, false, true]", Arrays.toString(gui.model.channel1.roiSelected));
        assertEquals("2 of 4", countLabel(gui.frame));

        set("Start value frame", 3);
        File shorter = csv("Frame,A,B", "1,0,0", "2,5,-5");
        onEdt(() -> gui.openChannel1(shorter));
        // Selection is enabled again on the two-frame file, whose frames stop short of start frame
        // 3, and no ROI is ticked.
        tick("Enable % change selection");
        assertEquals("[false, false]", Arrays.toString(ticks()));
    }

    @Test
    public void deviationSelectionPicksResponsesAndBandsFollowTime() throws Exception {
        // Baseline frames 1-3: mean 10, STDEV 2; a multiple of 3 allows 6, which A only reaches.
        open(csv("Time,A,B,C", "0,8,8,8", "0.5,10,10,10", "1,12,12,12", "1.5,16,16.5,3.5", "2,10,10,10"));
        tick("Enable STDEV selection");
        set("End baseline frame", 3);
        set("Start detection frame", 4);
        set("STDEV minimum multiple", 3.0);
        // A's 16 lies exactly 6 above the baseline mean and is not selected, while B (6.5 above)
        // and C (6.5 below) are selected.
        assertEquals("[false, true, true]", Arrays.toString(ticks()));
        // With a Time column the bands are drawn at times: frames 1-3 at 0.0-1.0 and frames 4-5 at
        // 1.5-2.0.
        assertEquals(Arrays.asList("0.0-1.0", "1.5-2.0"), RoiTraceSelectionModelTest.domainMarkers(gui.model.channel1));

        File shorter = csv("Time,A", "0,8", "0.5,12");
        onEdt(() -> gui.openChannel1(shorter));
        tick("Enable STDEV selection");
        // The two-row file has times 0 and 0.5, and its bands sit at 0.0-0.5 and 0.5-0.5.
        assertEquals(Arrays.asList("0.0-0.5", "0.5-0.5"), RoiTraceSelectionModelTest.domainMarkers(gui.model.channel1));
    }

    @Test
    public void minimumDeviationSelectionKeepsTheRoiCount() throws Exception {
        // Aligned frame 2 values are 200, 201, 202 and 220.
        open(csv("Frame,A,B,C,D", "1,10,10,10,10", "2,10,11,12,30"));
        tick("Enable min STDEV selection");
        set("Selected ROI count", 3);
        // Dropping D's 220 leaves the three ROIs that lie closest together.
        assertEquals("[true, true, true, false]", Arrays.toString(ticks()));
        assertEquals("3 of 4", countLabel(gui.frame));
        // Frame 1's values are all 200 (STDEV 0) and frame 2's are 200, 201, 202 (STDEV 1), so the
        // mean STDEV over the two frames is 0.5.
        assertEquals(0.5, ((Number) ((JSpinner) labelled("Current selected STDEV")).getValue()).doubleValue(), 1e-6);
    }
}
