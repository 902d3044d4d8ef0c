/*
 * Runs a Swing window that loads ROI fluorescence traces from one or two CSV files, lets the user
 * choose which ROIs to keep, and saves each channel's result. The constructor puts the chart in
 * the centre, option and selection tabs on the west and the ROI checkbox list on the east, then
 * opens an optional first file. Every inner panel reads the shared outer model field. openChannel1
 * and openChannel2 replace the model or its second channel, reset the affected panels through
 * their setModel methods, then call chooseCharts to rebuild the plot and redrawCharts to refresh
 * it. Turning on any of the four selection panels turns the other three off.
 */
package imagetools;

import imagetools.RoiTraceSelectionModel.ChannelData;
import imagetools.RoiTraceSelectionModel.TraceAlignmentParameters;
import imagetools.RoiTraceSelectionModel.VARIANCE_TYPE;
import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CrosshairLabelGenerator;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.Plot;
import org.jfree.experimental.chart.plot.CombinedXYPlot;

/**
 * Each sub-panel is built on demand by its getter, so the layout builders and the panels that call
 * each other in setActive all share one instance, whichever of them runs first.
 */
public class RoiTraceSelectionGui {

	/**
	 * The first save button shows this label with one channel loaded and SAVE_AS_DUAL_CHANNEL once
	 * a second channel is open. openChannel1 and openChannel2 switch between the two.
	 */
	private static final String SAVE_AS_SINGLE_CHANNEL = "Save As...";
	private static final String SAVE_AS_DUAL_CHANNEL = "Save Channel 1 As...";
	private static final String VERSION = "v0.11";
	/**
	 * Every title change appends either the opened file's path or "[No file]" to this prefix.
	 */
	protected static final String WINDOW_TITLE = "ROI Trace Selection " + VERSION + " - ";

	/**
	 * F and P are TableLayout sizes. A FILL column or row shares out the space left over, and a
	 * PREFERRED one takes its component's preferred size; plain numbers are fixed pixel gaps.
	 */
	private static final double F = TableLayout.FILL;
	private static final double P = TableLayout.PREFERRED;

	/**
	 * Names which of a DualChannelSelectionPanel's two checkboxes a setActive call concerns; a
	 * null id there means both.
	 */
	private static enum ChannelId {
		CHANNEL1, CHANNEL2
	}

	private static final Font CONTROL_TITLE_FONT = new Font(
			Font.SANS_SERIF, Font.BOLD, 16);

	/**
	 * Background shared by the control area, its sub-panels and their checkboxes and radio
	 * buttons, so that those controls draw on the same colour as the panel behind them.
	 */
	static final Color COLOUR_CONTROL_BG = new Color(0xCCDDFF);

	/**
	 * openChannel1 and openChannel2 overwrite the title on every open, including failed ones.
	 */
	JFrame frame = new JFrame(WINDOW_TITLE + "[No file]");

	/**
	 * chooseCharts installs a new chart in this panel each time the channel layout or view mode
	 * changes; the panel itself is created once in getChartsPanel.
	 */
	private ChartPanel combinedChartPanel;
	/**
	 * Null until a file loads, and again after a failed open or an open with no file; every panel
	 * checks for null before reading it.
	 */
	RoiTraceSelectionModel model;

	private JButton openChannel2Button;
	private JButton saveChannel1Button;

	private JButton saveChannel2Button;

	/**
	 * Set to the parent folder of the last file opened. Each file chooser starts there, and it
	 * stays null until an open succeeds, so choosers then use their default folder.
	 */
	File currentDirectory;

	/**
	 * One overlay holds the frame-marker crosshairs; FrameMarkerPanel clears and refills it from
	 * its list.
	 */
	private CrosshairOverlay frameMarkerOverlay;

	private TraceAlignmentPanel traceAlignmentPanel;

	private AutoRoiPercentChangeSelectionPanel autoRoiPercentChangeSelectionPanel;

	private AutoRoiDeviationSelectionPanel autoRoiDeviationSelectionPanel;

	private AutoRoiMinimumTotalDeviationSelectionPanel autoRoiMinimumTotalDeviationSelectionPanel;

	private ManualRoiSelectionPanel manualRoiSelectionPanel;

	private MeanDisplayOptionsPanel meanDisplayOptionsPanel;

	private FrameMarkerPanel frameMarkerPanel;

	private RoiChoicePanel roiChoicePanel;

	private TraceDisplayOptionsPanel traceDisplayOptionsPanel;

	private ChannelViewPanel channelViewPanel;

	/**
	 * Opens the window with no file; openChannel1(null) leaves the model null and the controls
	 * disabled.
	 */
	public RoiTraceSelectionGui() throws Exception {
		this(null);
	}

	/**
	 * The chart and control panels must exist before openChannel1 runs: it enables the open and
	 * save buttons that getControlPanel creates, and chooseCharts draws into the
	 * combinedChartPanel that getChartsPanel creates. A failed load shows an error and leaves the
	 * window open with no model.
	 */
	public RoiTraceSelectionGui(File inputFile) throws Exception {
		this.frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.frame.getContentPane().setLayout(new BorderLayout());
		this.frame.getContentPane().add(getChartsPanel(), BorderLayout.CENTER);
		this.frame.getContentPane().add(getControlPanel(), BorderLayout.WEST);
		this.frame.getContentPane().add(getRoiChoicePanel(), BorderLayout.EAST);
		this.frame.setMinimumSize(new Dimension(800, 650));
		this.frame.pack();
		this.frame.setVisible(true);
		openChannel1(inputFile);
	}

	/**
	 * Lays out Input and Output side by side in row 1 and the tabbed options below them;
	 * constraint "1,3,3,3" spans the tabs from column 1 to column 3 of row 3.
	 */
	private JPanel getControlPanel() {
		JPanel controlPanel = new JPanel();
		controlPanel.setBackground(COLOUR_CONTROL_BG);
		controlPanel.setLayout(new TableLayout(new double[][] {
				{10, F, 5, F, 10},
				{10, P, 10, F, 10} }));
		controlPanel.add(getInputPanel(), "1,1");
		controlPanel.add(getOutputPanel(), "3,1");

		final JTabbedPane tabbedPane = new JTabbedPane();
		// Vertical scrolling only, so each tab's content keeps the tab's width and scrolls when
		// the sub-panels are taller than the window.
		JScrollPane scrollPane = new JScrollPane(getDisplayPanel(),
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		tabbedPane.add("Display Options", scrollPane);
		scrollPane = new JScrollPane(getSelectionPanel(),
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		tabbedPane.add("ROI Selection", scrollPane);
		
		controlPanel.add(tabbedPane, "1,3,3,3");
		return controlPanel;
	}

	private JPanel getDisplayPanel() {
		JPanel displayPanel = new JPanel();
		// Five stacked sub-panels sit in the PREFERRED rows with 10-pixel gaps between them; the
		// last FILL row takes the spare height so the sub-panels stay at the top.
		displayPanel.setLayout(new TableLayout(new double[][] { 
				{ 5, F, 5 },
				{ 10, P, 10, P, 10, P, 10, P, 10, P, 10, F } }));
		displayPanel.setBackground(COLOUR_CONTROL_BG);
		displayPanel.add(getTraceDisplayOptionsPanel(), "1,1");
		displayPanel.add(getMeanDisplayOptionsPanel(), "1,3");
		displayPanel.add(getFrameMarkerPanel(), "1,5");
		displayPanel.add(getTraceAlignmentPanel(), "1,7");
		displayPanel.add(getChannelViewPanel(), "1,9");
		return displayPanel;
	}

	private JPanel getSelectionPanel() {
		JPanel selectionPanel = new JPanel();
		// Same stacking as the display tab, here with the four selection panels.
		selectionPanel.setLayout(new TableLayout(new double[][] { 
				{ 5, F, 5 },
				{ 10, P, 10, P, 10, P, 10, P, 10, F } }));
		selectionPanel.setBackground(COLOUR_CONTROL_BG);
		selectionPanel.add(getManualRoiSelectionPanel(), "1,1");
		selectionPanel.add(getAutoRoiPercentChangeSelectionPanel(), "1,3");
		selectionPanel.add(getAutoRoiDeviationSelectionPanel(), "1,5");
		selectionPanel.add(getAutoRoiMinimumTotalDeviationSelectionPanel(), "1,7");
		return selectionPanel;
	}

	/**
	 * Created on first call; the constructor places this panel on the east side, and the selection
	 * panels ask it for the checkbox array and the highlighted row.
	 */
	RoiChoicePanel getRoiChoicePanel() {
		if (this.roiChoicePanel == null) {
			this.roiChoicePanel = new RoiChoicePanel();
		}
		return this.roiChoicePanel;
	}

	/**
	 * Plain JPanel with the shared titled border, for the input and output groups, which need no
	 * enabled-state handling.
	 */
	private static JPanel getControlSubPanel(String title) {
		JPanel panel = new JPanel();
		initControlSubPanel(panel, title);
		panel.setBackground(COLOUR_CONTROL_BG);
		return panel;
	}

	/**
	 * Installs the TitledBorder that ControlSubPanel.setEnabled later casts to recolour the title;
	 * a panel set up any other way would fail that cast.
	 */
	public static void initControlSubPanel(JPanel panel, String title) {
		panel.setBackground(COLOUR_CONTROL_BG);
		TitledBorder border = BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), title);
		border.setTitleFont(CONTROL_TITLE_FONT);
		border.setTitleJustification(TitledBorder.CENTER);
		panel.setBorder(border);
	}

	/**
	 * Chooses the plot layout. With no model the plot is empty; with one channel it combines
	 * channel 1's traces and mean plots; with two channels it stacks both channels' trace plots or
	 * both mean plots, following ChannelViewPanel. This must run whenever the model, the second
	 * channel or the view choice changes, because redrawCharts never replaces the plot.
	 */
	void chooseCharts() {
		// The x axis reads seconds when the loaded file carries times and frame numbers otherwise;
		// with no model it reads "Frame".
		final String xAxisLabel = (model != null && model.hasTimes()) ? "Time (s)" : "Frame";
		Plot combinedPlot;
		if (this.model != null) {
			// (re)create the combined plot
			if (this.model.channel2 == null) {
				combinedPlot = new CombinedXYPlot(new NumberAxis(
						xAxisLabel), new NumberAxis("Fluorescence Intensity"));
				((CombinedXYPlot) combinedPlot)
						.add(this.model.channel1.tracesPlot);
				((CombinedXYPlot) combinedPlot)
						.add(this.model.channel1.meanPlot);
			} else {
				// Two-channel mode shows either both channels' traces or both channels' means,
				// never a mix.
				if (getChannelViewPanel().showIndividualTraces()) {
					combinedPlot = new CombinedDomainXYPlot(
							new NumberAxis(xAxisLabel));
					((CombinedDomainXYPlot) combinedPlot)
							.add(this.model.channel1.tracesPlot);
					((CombinedDomainXYPlot) combinedPlot)
							.add(this.model.channel2.tracesPlot);
				} else {
					combinedPlot = new CombinedDomainXYPlot(
							new NumberAxis(xAxisLabel));
					((CombinedDomainXYPlot) combinedPlot)
							.add(this.model.channel1.meanPlot);
					((CombinedDomainXYPlot) combinedPlot)
							.add(this.model.channel2.meanPlot);
				}
			}
		}
		else {
			combinedPlot = new CombinedXYPlot(new NumberAxis(
					xAxisLabel), new NumberAxis("Fluorescence Intensity"));
		}
		// No title and no legend; the boolean argument of this JFreeChart constructor turns the
		// legend off.
		this.combinedChartPanel.setChart(new JFreeChart(null, null, combinedPlot, false));
	}

	/**
	 * Reads the current view options and passes them to model.updatePlots, then enables the save
	 * buttons only while the model reports a selected ROI, and the channel 2 button only if that
	 * channel exists. With no model it returns before touching the buttons.
	 */
	void redrawCharts() {
		if (model == null) {
			return;
		}
		VARIANCE_TYPE varianceType = getMeanDisplayOptionsPanel()
				.getVarianceType();
		// -1 when no row of the ROI list is highlighted.
		int currentRoiIndex = getRoiChoicePanel().getSelectedRoiIndex();
		boolean singleRoiDisplay = getTraceDisplayOptionsPanel()
				.isDisplaySelectedRoiOnly();
		model.updatePlots(getTraceAlignmentPanel().getParameters(),
				currentRoiIndex, varianceType, singleRoiDisplay);
		saveChannel1Button.setEnabled(model.isRoiSelected());
		saveChannel2Button.setEnabled(model.channel2 != null
				&& model.isRoiSelected());
		// Goes through RoiChoicePanel.repaint, which also rewrites the "selected of total" count
		// label.
		getRoiChoicePanel().repaint();
	}

	/**
	 * Like the other panel getters below, this builds the panel on first use and returns the same
	 * instance afterwards.
	 */
	ManualRoiSelectionPanel getManualRoiSelectionPanel() {
		if (this.manualRoiSelectionPanel == null) {
			this.manualRoiSelectionPanel = new ManualRoiSelectionPanel();
		}
		return this.manualRoiSelectionPanel;
	}

	FrameMarkerPanel getFrameMarkerPanel() {
		if (this.frameMarkerPanel == null) {
			this.frameMarkerPanel = new FrameMarkerPanel();
		}
		return this.frameMarkerPanel;
	}

	MeanDisplayOptionsPanel getMeanDisplayOptionsPanel() {
		if (this.meanDisplayOptionsPanel == null) {
			this.meanDisplayOptionsPanel = new MeanDisplayOptionsPanel();
		}
		return this.meanDisplayOptionsPanel;
	}

	AutoRoiPercentChangeSelectionPanel getAutoRoiPercentChangeSelectionPanel() {
		if (this.autoRoiPercentChangeSelectionPanel == null) {
			this.autoRoiPercentChangeSelectionPanel = new AutoRoiPercentChangeSelectionPanel();
		}
		return this.autoRoiPercentChangeSelectionPanel;
	}

	AutoRoiDeviationSelectionPanel getAutoRoiDeviationSelectionPanel() {
		if (this.autoRoiDeviationSelectionPanel == null) {
			this.autoRoiDeviationSelectionPanel = new AutoRoiDeviationSelectionPanel();
		}
		return this.autoRoiDeviationSelectionPanel;
	}

	AutoRoiMinimumTotalDeviationSelectionPanel getAutoRoiMinimumTotalDeviationSelectionPanel() {
		if (this.autoRoiMinimumTotalDeviationSelectionPanel == null) {
			this.autoRoiMinimumTotalDeviationSelectionPanel = new AutoRoiMinimumTotalDeviationSelectionPanel();
		}
		return this.autoRoiMinimumTotalDeviationSelectionPanel;
	}

	private TraceDisplayOptionsPanel getTraceDisplayOptionsPanel() {
		if (this.traceDisplayOptionsPanel == null) {
			this.traceDisplayOptionsPanel = new TraceDisplayOptionsPanel();
		}
		return this.traceDisplayOptionsPanel;
	}

	private TraceAlignmentPanel getTraceAlignmentPanel() {
		if (this.traceAlignmentPanel == null) {
			this.traceAlignmentPanel = new TraceAlignmentPanel();
		}
		return this.traceAlignmentPanel;
	}

	private ChannelViewPanel getChannelViewPanel() {
		if (this.channelViewPanel == null) {
			this.channelViewPanel = new ChannelViewPanel();
		}
		return this.channelViewPanel;
	}
	
	/**
	 * Builds the Input group: the channel 1 open button in row 1 and the channel 2 open button
	 * below it.
	 */
	private JPanel getInputPanel() {
		JPanel inputPanel = getControlSubPanel("Input");
		inputPanel.setLayout(new TableLayout(new double[][] {
				{ F, 10, P, 10, F },
				{ 10, P, 5, P, 10} }));

		// open button
		JButton openChannel1Button = new JButton("Open...");
		openChannel1Button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A fresh chooser each time, starting in the last opened folder and filtered to
				// .csv files; cancelling leaves the current model unchanged.
				JFileChooser fileChooser = new JFileChooser();
				if (currentDirectory != null) {
					fileChooser.setCurrentDirectory(currentDirectory);
				}
				fileChooser.setFileFilter(new FileNameExtensionFilter(
						"CSV file", "csv"));
				if (fileChooser.showOpenDialog(RoiTraceSelectionGui.this.frame) == JFileChooser.APPROVE_OPTION) {
					openChannel1(fileChooser.getSelectedFile());
				}
			}
		});
		inputPanel.add(openChannel1Button, "2,1");

		// open button
		this.openChannel2Button = new JButton("Open Channel 2...");
		this.openChannel2Button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser fileChooser = new JFileChooser();
				if (currentDirectory != null) {
					fileChooser.setCurrentDirectory(currentDirectory);
				}
				fileChooser.setFileFilter(new FileNameExtensionFilter(
						"CSV file", "csv"));
				if (fileChooser.showOpenDialog(RoiTraceSelectionGui.this.frame) == JFileChooser.APPROVE_OPTION) {
					openChannel2(fileChooser.getSelectedFile());
				}
			}
		});
		// Stays disabled until openChannel1 succeeds, because openChannel2 reads model.channel1.
		this.openChannel2Button.setEnabled(false);
		inputPanel.add(this.openChannel2Button, "2,3");

		return inputPanel;
	}

	/**
	 * Builds the Output group, one save button per channel.
	 */
	private JPanel getOutputPanel() {
		JPanel outputPanel = getControlSubPanel("Output");
		outputPanel.setLayout(new TableLayout(new double[][] {
				{ F, 10, P, 10, F },
				{ 10, P, 5, P, 10} }));

		// save button
		this.saveChannel1Button = new JButton(SAVE_AS_SINGLE_CHANNEL);
		this.saveChannel1Button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser fileChooser = new JFileChooser();
				if (currentDirectory != null) {
					fileChooser.setCurrentDirectory(currentDirectory);
				}
				fileChooser.setFileFilter(new FileNameExtensionFilter(
						"CSV file", "csv"));
				if (fileChooser.showSaveDialog(RoiTraceSelectionGui.this.frame) == JFileChooser.APPROVE_OPTION) {
					saveChannel1(fileChooser.getSelectedFile());
				}
			}
		});
		// Both save buttons start disabled; redrawCharts enables them once a model has a selected
		// ROI.
		this.saveChannel1Button.setEnabled(false);
		outputPanel.add(this.saveChannel1Button, "2,1");

		// save button
		this.saveChannel2Button = new JButton("Save Channel 2 As...");
		this.saveChannel2Button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser fileChooser = new JFileChooser();
				if (currentDirectory != null) {
					fileChooser.setCurrentDirectory(currentDirectory);
				}
				fileChooser.setFileFilter(new FileNameExtensionFilter(
						"CSV file", "csv"));
				if (fileChooser.showSaveDialog(RoiTraceSelectionGui.this.frame) == JFileChooser.APPROVE_OPTION) {
					saveChannel2(fileChooser.getSelectedFile());
				}
			}
		});
		this.saveChannel2Button.setEnabled(false);
		outputPanel.add(this.saveChannel2Button, "2,3");

		return outputPanel;
	}

	/**
	 * Writes channel 2 to the chosen file and shows any IOException in an error dialog. The button
	 * calling this is enabled only while channel 2 exists.
	 */
	protected void saveChannel2(File outputFile) {
		try {
			this.model.channel2.save(outputFile);
		} catch(IOException e) {
			handleException(e);
		}
	}

	/**
	 * Writes channel 1 to the chosen file; an IOException is shown in an error dialog and the
	 * model is kept.
	 */
	void saveChannel1(File outputFile) {
		try {
			model.channel1.save(outputFile);
		} catch (IOException e) {
			handleException(e);
		}
	}

	/**
	 * Replaces the whole model, including any second channel, with one loaded from inputFile, or
	 * clears it when inputFile is null or loading fails. It then retitles the window, resets the
	 * buttons, gives each panel the new model, rebuilds and redraws the chart, and finally shows
	 * any load warnings from channel 1.
	 */
	void openChannel1(File inputFile) {
		// clear old markers
		if (model != null) {
			// Markers belong to the old model, which is about to be dropped.
			model.clearMarkers();
		}
		
		String inputName = "[No file]";
		if (inputFile == null) {
			model = null;
		} else {
			try {
				model = new RoiTraceSelectionModel(inputFile);
				inputName = inputFile.getPath();
				currentDirectory = inputFile.getParentFile();
			} catch (Exception ex) {
				handleException(ex);
				model = null;
			}
			
		}
		frame.setTitle(WINDOW_TITLE + inputName);

		// True only when a model is loaded; drives the buttons and the panels that only need
		// enabling.
		boolean enableUi = model != null;

		this.openChannel2Button.setEnabled(enableUi);
		this.saveChannel1Button.setEnabled(enableUi);
		// Channel 2 saving starts off; redrawCharts enables it only when channel 2 exists and an
		// ROI is selected.
		this.saveChannel2Button.setEnabled(false);

		this.saveChannel1Button.setText(SAVE_AS_SINGLE_CHANNEL);

		// Each panel's setModel reads the newly assigned model. They must run before chooseCharts
		// and redrawCharts, which read the panels' spinners, ROI highlight and view choice. The
		// alignment frames come first, so a redraw fired by the other panels finds them within
		// the new file.
		getTraceAlignmentPanel().setModel();
		getRoiChoicePanel().setModel();
		getManualRoiSelectionPanel().setModel();
		getAutoRoiPercentChangeSelectionPanel().setModel();
		getAutoRoiDeviationSelectionPanel().setModel();
		getAutoRoiMinimumTotalDeviationSelectionPanel().setModel();
		getChannelViewPanel().setModel();
		// These three panels hold no per-file state, so they are only enabled or disabled.
		getMeanDisplayOptionsPanel().setEnabled(enableUi);
		getTraceDisplayOptionsPanel().setEnabled(enableUi);
		getFrameMarkerPanel().setEnabled(enableUi);
		// setModel only ticks the manual checkbox, and its listener fires only on a change, so
		// this call applies the active state even when the box was already ticked. With a model it
		// switches the auto panels off and makes the ROI list editable; without one the list
		// becomes read-only.
		getManualRoiSelectionPanel().setActive(model != null);
		
		chooseCharts();
		redrawCharts();
		
		// Warnings are shown after the charts are drawn, so the window already shows the new data
		// behind the dialog.
		if (model != null && model.channel1.hasWarnings()) {
			showWarning(model.channel1.warnings);
		}
	}

	/**
	 * Loads or clears the second channel of the current model, building it from channel 1 and the
	 * file. Only the panels that depend on channel 2 are reset: the ROI list and manual selection
	 * keep their state. A failure leaves channel 2 null and shows an error dialog.
	 */
	void openChannel2(File inputFile) {
		// clear old markers
		if (model.channel2 != null) {
			// Clears only channel 2's markers, since channel 1 stays loaded.
			model.channel2.clearMarkers();
		}

		String inputName = "[No file]";
		if (inputFile == null) {
			model.channel2 = null;
		} else {
			try {
				model.channel2 = new RoiTraceSelectionModel.ChannelData(model.channel1, inputFile);
				inputName = inputFile.getPath();
				currentDirectory = inputFile.getParentFile();
			} catch (Exception ex) {
				handleException(ex);
				model.channel2 = null;
			}
		}
		frame.setTitle(WINDOW_TITLE + inputName);

		boolean enableUi = model.channel2 != null;

		this.saveChannel2Button.setEnabled(enableUi);
		// The first save button is relabelled "Channel 1" only while a second channel is loaded.
		this.saveChannel1Button
				.setText(enableUi ? SAVE_AS_DUAL_CHANNEL : SAVE_AS_SINGLE_CHANNEL);

		// Resets the alignment frames, the three auto-selection panels (unticking and hiding or
		// showing their channel 2 checkbox) and the view radios, since all of them depend on
		// whether channel 2 exists.
		getTraceAlignmentPanel().setModel();
		getAutoRoiPercentChangeSelectionPanel().setModel();
		getAutoRoiDeviationSelectionPanel().setModel();
		getAutoRoiMinimumTotalDeviationSelectionPanel().setModel();
		getChannelViewPanel().setModel();

		chooseCharts();
		redrawCharts();
		
		if (model.channel2 != null && model.channel2.hasWarnings()) {
			showWarning(model.channel2.warnings);
		}
	}

	/**
	 * Prints the stack trace and shows the exception message under a fixed heading in a modal
	 * error dialog.
	 */
	private void handleException(Exception ex) {
		ex.printStackTrace();
		String message = "There was a problem: \n" + ex.getMessage();
		JOptionPane.showMessageDialog(this.frame, message, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The warnings string is shown as is, in a modal dialog over the main frame.
	 */
	private void showWarning(String warnings) {
		JOptionPane.showMessageDialog(this.frame, warnings, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Starts with an empty plot and a "Frame" axis; chooseCharts replaces the chart once
	 * openChannel1 runs.
	 */
	private JPanel getChartsPanel() {
		JPanel chartsPanel = new JPanel();
		chartsPanel.setLayout(new BoxLayout(chartsPanel, BoxLayout.Y_AXIS));
		chartsPanel.setBorder(BorderFactory.createEtchedBorder());
		CombinedDomainXYPlot combinedPlot = new CombinedDomainXYPlot(new NumberAxis("Frame"));
		this.combinedChartPanel = new ChartPanel(new JFreeChart(null, null, combinedPlot, false));
		// The overlay is attached to the ChartPanel rather than to a chart, so frame markers stay
		// visible when chooseCharts swaps in a new chart.
		this.combinedChartPanel.addOverlay(getFrameMarkerOverlay());
		chartsPanel.add(this.combinedChartPanel);
		return chartsPanel;
	}

	/**
	 * Shared by getChartsPanel, which attaches it, and FrameMarkerPanel, which fills it.
	 */
	CrosshairOverlay getFrameMarkerOverlay() {
		if (this.frameMarkerOverlay == null) {
			this.frameMarkerOverlay = new CrosshairOverlay();
		}
		return this.frameMarkerOverlay;
	}

	/**
	 * Manual checkbox states are written into channel 1 only. The deviation marker then moves to
	 * the highlighted ROI index (-1 if none) before the charts are redrawn. Does nothing without a
	 * model, as when a failed open clears the list.
	 */
	void updateRoiSelectionFromChoiceList(int selectedRoiIndex) {
		if (model == null) {
			return;
		}
		// Passes the same checkbox array the list displays, so the model takes its manual
		// selection from their ticked states.
		model.channel1.updateManualRoiSelection(getRoiChoicePanel().getRoiChoices());
		getAutoRoiDeviationSelectionPanel().updateSelectedRoi(selectedRoiIndex);
		redrawCharts();
	}

	/**
	 * Exactly one argument is taken as the path of a CSV file to open; any other number of
	 * arguments opens an empty window.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 1) {
			new RoiTraceSelectionGui(new File(args[0]));
		} else {
			new RoiTraceSelectionGui();
		}
	}

	/**
	 * Vertical crosshair placed at a frame number on the chart's domain axis, with a fixed label
	 * drawn beside it.
	 */
	public static class FrameMarker extends Crosshair {
		private static final long serialVersionUID = 1L;

		private final String label;

		/**
		 * Kept separately from the crosshair value so toString can print the frame as an int.
		 */
		private final int value;

		public FrameMarker(final String label, int frameNumber) {
			super(frameNumber);
			this.label = label;
			this.value = frameNumber;
			// Label generator that always returns the fixed label it was created with.
			setLabelGenerator(new CrosshairLabelGenerator() {
				public String generateLabel(Crosshair crosshair) {
					return label;
				}
			});
			setLabelVisible(true);
		}

		@Override
		public String toString() {
			return value + " : " + label;
		}
	}

	/**
	 * Modal dialog asking for a marker's label and frame. Because it is modal, setVisible(true)
	 * blocks until a button hides it, after which getResult and getMarker are read.
	 */
	private static class FrameMarkerDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		
		int result;
		private SpinnerNumberModel frameNumberText;
		private JSpinner frameNumberSpinner;
		private JTextField labelText;

		public FrameMarkerDialog(JFrame frame) {
			super(frame, "Frame Marker", true);
			// Hiding instead of disposing lets FrameMarkerPanel reuse one dialog, which then opens
			// with the last label and frame entered.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			JPanel frameMarkerPanel = new JPanel();
			frameMarkerPanel.setBackground(COLOUR_CONTROL_BG);
			frameMarkerPanel.setLayout(new TableLayout(new double[][] {
					{ 10, P, 5, P, F, 10 },
					{ 10, P, 5, P, 10, P, 10} }));
			labelText = new JTextField("Marker");
			frameMarkerPanel.add(new JLabel("Label:"), "1,1");
			frameMarkerPanel.add(labelText, "3,1,4,1");
			// Defaults to frame 5 and accepts 0 to 9999 in steps of 1; the range does not follow
			// the loaded file's frame count.
			frameNumberText = new SpinnerNumberModel(5, 0, 9999, 1);
			frameNumberSpinner = new JSpinner(frameNumberText);
			frameMarkerPanel.add(new JLabel("Frame:"), "1,3");
			frameMarkerPanel.add(frameNumberSpinner, "3,3");
			
			JPanel optionsPanel = new JPanel();
			optionsPanel.setBackground(COLOUR_CONTROL_BG);
			optionsPanel.setLayout(new TableLayout(new double[][] {
					{ F, 10, F },
					{ P } }));
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Result is stored before hiding, so anything reading it once the dialog closes sees CANCEL_OPTION.
					result = JOptionPane.CANCEL_OPTION;
					setVisible(false);
				}
			});
			optionsPanel.add(cancelButton, "0,0");
			JButton okButton = new JButton("Ok");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// This button records OK_OPTION before hiding, so callers can tell it apart from
					// Cancel.
					result = JOptionPane.OK_OPTION;
					setVisible(false);
				}
			});
			optionsPanel.add(okButton, "2,0");
			frameMarkerPanel.add(optionsPanel, "1,5,4,5");
			getContentPane().add(frameMarkerPanel);
			pack();
			setLocationRelativeTo(frame);
		}

		public int getResult() {
			return this.result;
		}

		/**
		 * Builds a new marker from the dialog's current fields, with the label trimmed of
		 * surrounding spaces.
		 */
		public FrameMarker getMarker() {
			int frameNumber = frameNumberText.getNumber().intValue();
			String label = labelText.getText().trim();
			return new FrameMarker(label, frameNumber);
		}
	}
	
	/**
	 * JList whose elements are the JCheckBox objects themselves. A click on a row or the space bar
	 * flips that checkbox and pushes the change to the model, and changing the highlighted row
	 * also updates the model and redraws.
	 */
	private class CheckBoxList extends JList {
		private static final long serialVersionUID = 1L;

		/**
		 * One-pixel empty border for rows that are not highlighted.
		 */
		protected Border noFocusBorder;

		/**
		 * When false, clicks and space no longer flip checkboxes, but rows can still be
		 * highlighted; ManualRoiSelectionPanel sets this to whether manual selection is active.
		 */
		private boolean modifiable = true;

	    /**
	     * Flips the checkbox and then calls updateRoiSelectionFromChoiceList, which copies all
	     * ticked states into channel 1 and redraws.
	     */
	    void clickCheckbox(int index) {
	    	// index is -1 when no list entry applies
	    	if (index == -1 || !this.modifiable) {
	    		return;
	    	}
			JCheckBox cb = (JCheckBox) getModel().getElementAt(index);
			cb.setSelected(!cb.isSelected());
			updateRoiSelectionFromChoiceList(index);
		}
	    
		public CheckBoxList() {
			super();
			this.noFocusBorder = new EmptyBorder(1, 1, 1, 1);
			setCellRenderer(new CellRenderer());

			// A click toggles the checkbox of the row under the pointer. locationToIndex gives the
			// nearest row, so a click outside every row, or in an empty list, gives -1.
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					int index = locationToIndex(e.getPoint());
					// locationToIndex returns the nearest row even when the click lands below the
					// last one, so the cell bounds check turns such clicks into -1.
					if (index != -1 && !getCellBounds(index, index).contains(e.getPoint())) {
						index = -1;
					}
					clickCheckbox(index);
				}
			});

			// Only the space key acts, and it flips the highlighted row; with no highlighted row
			// getSelectedIndex gives -1, which clickCheckbox ignores.
			addKeyListener(new KeyListener() {

				public void keyTyped(KeyEvent event) {
				}

				public void keyReleased(KeyEvent event) {
				}

				public void keyPressed(KeyEvent event) {
					if (KeyEvent.VK_SPACE == event.getKeyCode()) {
						clickCheckbox(getSelectedIndex());
					}
				}
			});
			// Runs once per settled change of the highlighted row, skipping the adjusting events
			// of a drag, so that current-ROI displays and the deviation marker follow the
			// highlight.
			addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting()) {
						updateRoiSelectionFromChoiceList(getSelectedIndex());
					}
				}
			});
			// One highlighted row at a time, which is the single current ROI that redrawCharts and
			// the deviation marker use.
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		public void setModifiable(boolean modifiable) {
			this.modifiable = modifiable;
		}

		/**
		 * Returns the element checkbox itself, restyled for the row's state, so the ticks drawn
		 * are the checkboxes' own selected states.
		 */
		protected class CellRenderer implements ListCellRenderer {
			public Component getListCellRendererComponent(JList list,
					Object value, // value to display
					int index, // cell index
					boolean isSelected, // is the cell selected
					boolean cellHasFocus) // does the cell have focus
			{
				JCheckBox checkbox = (JCheckBox) value;
				checkbox
						.setBackground(isSelected ? getSelectionBackground()
								: getBackground());
				checkbox
						.setForeground(isSelected ? getSelectionForeground()
								: getForeground());
				// Greys every row while the list is disabled, e.g. when no model is loaded.
				checkbox.setEnabled(isEnabled());
				checkbox.setFont(getFont());
				checkbox.setFocusPainted(false);
				checkbox.setBorderPainted(true);
				checkbox.setBorder(isSelected ? UIManager
						.getBorder("List.focusCellHighlightBorder")
						: noFocusBorder);
				return checkbox;
			}
		}
	}
	
	/**
	 * Base for titled sub-panels: disabling it also greys the border title. Subclasses override
	 * setEnabled to pass the state to their own controls.
	 */
	private abstract class ControlSubPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		public ControlSubPanel(String title) {
			initControlSubPanel(this, title);
		}
		
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			((TitledBorder)getBorder()).setTitleColor(enabled ? Color.BLACK : Color.GRAY);
		}
	}
	
	/**
	 * Trace alignment options: maximum alignment, optionally followed by minimum alignment. Each
	 * control change redraws, and redrawCharts reads the settings through getParameters.
	 */
	private class TraceAlignmentPanel extends ControlSubPanel {
		private static final long serialVersionUID = 1L;
		private SpinnerNumberModel fluorescenceMaxText;
		private SpinnerNumberModel fluorescenceMaxFrameText;
		private JSpinner fluorescenceMaxSpinner;
		private JSpinner fluorescenceMaxFrameSpinner;
		private JCheckBox enableYMaxAlignmentCheckbox;
		private JCheckBox alignToYMaxCheckbox;
		private JLabel fluorescenceMaxFrameLabel;
		private JLabel fluorescenceMaxLabel;
		private JLabel alignToYMaxLabel;
		private SpinnerNumberModel fluorescenceMinText;
		private SpinnerNumberModel fluorescenceMinFrameText;
		private JSpinner fluorescenceMinSpinner;
		private JSpinner fluorescenceMinFrameSpinner;
		private JCheckBox enableYMinAlignmentCheckbox;
		private JLabel enableYMaxAlignmentLabel;
		private JLabel enableYMinAlignmentLabel;
		private JCheckBox alignToYMinCheckbox;
		private JLabel fluorescenceMinFrameLabel;
		private JLabel fluorescenceMinLabel;
		private JLabel alignToYMinLabel;
		/**
		 * True while setModel adjusts the spinners, so their change events skip the redraw.
		 */
		private boolean updatingModel;
		
		public TraceAlignmentPanel() {
			super("Trace Alignment");
			setLayout(new TableLayout(new double[][] {
					{ F, 10, P, 5, P, 10, F },
					{ 10, P, 5, P, 5, P, 5, P, 20, P, 5, P, 5, P, 5, P, 10} }));
			// Checkbox changes refresh which controls are enabled before redrawing. setModel
			// changes the checkboxes only when the model is null, and redrawCharts then returns at
			// once.
			ItemListener itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					updateAlignmentPanel();
					redrawCharts();
				}
			};
			// Maximum alignment starts on and minimum alignment off.
			this.enableYMaxAlignmentCheckbox = new JCheckBox((String) null, true);
			this.enableYMaxAlignmentCheckbox.addItemListener(itemListener);
			this.enableYMaxAlignmentCheckbox.setBackground(COLOUR_CONTROL_BG);
			this.alignToYMaxCheckbox = new JCheckBox((String) null, false);
			this.alignToYMaxCheckbox.addItemListener(itemListener);
			this.alignToYMaxCheckbox.setBackground(COLOUR_CONTROL_BG);
			this.enableYMinAlignmentCheckbox = new JCheckBox((String) null, false);
			this.enableYMinAlignmentCheckbox.addItemListener(itemListener);
			this.enableYMinAlignmentCheckbox.setBackground(COLOUR_CONTROL_BG);
			this.alignToYMinCheckbox = new JCheckBox((String) null, false);
			this.alignToYMinCheckbox.addItemListener(itemListener);
			this.alignToYMinCheckbox.setBackground(COLOUR_CONTROL_BG);
			// Spinner changes made by setModel don't redraw; its callers redraw once it is done.
			ChangeListener changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (!updatingModel) {
						redrawCharts();
					}
				};
			}; 
			this.enableYMaxAlignmentLabel = new JLabel("Align trace fluorescence maxima");
			// Frame spinners count from 1 and start with the range 1 to 1; setModel widens the
			// maximum to the file's frame count.
			this.fluorescenceMaxFrameText = new SpinnerNumberModel(1, 1, 1, 1);
			// Fluorescence targets are unbounded doubles, starting at 200 for the maximum and 0
			// for the minimum.
			this.fluorescenceMaxText = new SpinnerNumberModel(200, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1);
			this.fluorescenceMaxFrameSpinner = new JSpinner(this.fluorescenceMaxFrameText);
			this.fluorescenceMaxFrameSpinner.addChangeListener(changeListener);
			this.fluorescenceMaxSpinner = new JSpinner(this.fluorescenceMaxText);
			this.fluorescenceMaxSpinner.addChangeListener(changeListener);
			this.fluorescenceMaxFrameLabel = new JLabel("Maximum fluorescence frame");
			this.fluorescenceMaxLabel = new JLabel("Maximum fluorescence value");
			this.alignToYMaxLabel = new JLabel("Align to maximum fluorescence");
			this.enableYMinAlignmentLabel = new JLabel("Align trace fluorescence minima");
			this.fluorescenceMinFrameText = new SpinnerNumberModel(1, 1, 1, 1);
			this.fluorescenceMinText = new SpinnerNumberModel(0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1);
			this.fluorescenceMinFrameSpinner = new JSpinner(this.fluorescenceMinFrameText);
			this.fluorescenceMinFrameSpinner.addChangeListener(changeListener);
			this.fluorescenceMinSpinner = new JSpinner(this.fluorescenceMinText);
			this.fluorescenceMinSpinner.addChangeListener(changeListener);
			this.fluorescenceMinFrameLabel = new JLabel("Minimum fluorescence frame");
			this.fluorescenceMinLabel = new JLabel("Minimum fluorescence value");
			this.alignToYMinLabel = new JLabel("Align to minimum fluorescence");
			// Each label/control pair goes in column 2 and 4 of row i*2+1, so the eight pairs fill
			// rows 1 to 15. The 20-pixel row 8 falls between the fourth pair (row 7) and the fifth
			// (row 9), separating the maximum group from the minimum group.
			JComponent[][] layoutEntries = {
					{ this.enableYMaxAlignmentLabel, this.enableYMaxAlignmentCheckbox },
					{ this.alignToYMaxLabel, this.alignToYMaxCheckbox },
					{ this.fluorescenceMaxLabel, this.fluorescenceMaxSpinner },
					{ this.fluorescenceMaxFrameLabel, this.fluorescenceMaxFrameSpinner },
					{ this.enableYMinAlignmentLabel, this.enableYMinAlignmentCheckbox },
					{ this.alignToYMinLabel, this.alignToYMinCheckbox },
					{ this.fluorescenceMinLabel, this.fluorescenceMinSpinner },
					{ this.fluorescenceMinFrameLabel, this.fluorescenceMinFrameSpinner } };
			for (int i = 0; i < layoutEntries.length; i++) {
				((JLabel)layoutEntries[i][0]).setLabelFor(layoutEntries[i][1]);
				add(layoutEntries[i][0], "2," + (i * 2 + 1));
				add(layoutEntries[i][1], "4," + (i * 2 + 1));
			}
			// Sets the enabled states to match the default checkboxes before any model exists.
			updateAlignmentPanel();
		}
		
		/**
		 * With a model, the frame spinners range from 1 to the frame count, the maximum frame
		 * keeps its value within that range and the minimum frame defaults to the last frame.
		 * Without one, both alignments are switched off.
		 */
		public void setModel(){
			// Guards the spinner changes below; the flag is cleared at the end, so callers' later
			// edits redraw again.
			this.updatingModel = true;
			this.setEnabled(model != null);
			if (model == null) {
				this.enableYMaxAlignmentCheckbox.setSelected(false);
				this.enableYMinAlignmentCheckbox.setSelected(false);
				this.fluorescenceMaxFrameText.setMaximum(1);
				this.fluorescenceMinFrameText.setMaximum(1);
				this.fluorescenceMinFrameText.setValue(1);
			}
			else {
				this.fluorescenceMaxFrameText.setMaximum(model.getFrameCount());
				// Keeps the chosen maximum frame where it still fits, e.g. frame 300 becomes 120
				// for a 120-frame file, while frame 50 stays 50.
				this.fluorescenceMaxFrameText.setValue(Math.min(this.fluorescenceMaxFrameText.getNumber().intValue(), model.getFrameCount()));
				this.fluorescenceMinFrameText.setMaximum(model.getFrameCount());
				this.fluorescenceMinFrameText.setValue(model.getFrameCount());
			}
			this.updatingModel = false;
		}
		
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.enableYMaxAlignmentCheckbox.setEnabled(enabled);
			this.enableYMaxAlignmentLabel.setEnabled(enabled);
			// As in updateAlignmentPanel, minimum alignment needs maximum alignment on.
			this.enableYMinAlignmentCheckbox.setEnabled(enabled && this.enableYMaxAlignmentCheckbox.isSelected());
			this.enableYMinAlignmentLabel.setEnabled(enabled && this.enableYMaxAlignmentCheckbox.isSelected());
		}
		
		/**
		 * Applies the chain of dependencies: the maximum checkbox enables its value, its "align
		 * to" box and the minimum checkbox; each frame spinner is enabled only while its "align
		 * to" box is unticked; the whole minimum group also needs the minimum checkbox. E.g.
		 * maximum on, align-to-maximum ticked, minimum off gives an enabled maximum value and a
		 * disabled maximum frame and minimum group.
		 */
		void updateAlignmentPanel() {
			boolean enabled = this.enableYMaxAlignmentCheckbox.isSelected();
			this.alignToYMaxCheckbox.setEnabled(enabled);
			this.alignToYMaxLabel.setEnabled(enabled);
			this.fluorescenceMaxSpinner.setEnabled(enabled);
			this.fluorescenceMaxLabel.setEnabled(enabled);
			this.enableYMinAlignmentCheckbox.setEnabled(enabled);
			this.enableYMinAlignmentLabel.setEnabled(enabled);
			this.fluorescenceMaxFrameSpinner.setEnabled(enabled && !alignToYMaxCheckbox.isSelected());
			this.fluorescenceMaxFrameLabel.setEnabled(enabled && !alignToYMaxCheckbox.isSelected());
			enabled = enabled && this.enableYMinAlignmentCheckbox.isSelected();
			this.alignToYMinCheckbox.setEnabled(enabled);
			this.alignToYMinLabel.setEnabled(enabled);
			this.fluorescenceMinSpinner.setEnabled(enabled);
			this.fluorescenceMinLabel.setEnabled(enabled);
			this.fluorescenceMinFrameSpinner.setEnabled(enabled && !alignToYMinCheckbox.isSelected());
			this.fluorescenceMinFrameLabel.setEnabled(enabled && !alignToYMinCheckbox.isSelected());
		}
		
		/**
		 * Frame numbers are passed as the spinners show them, starting at 1, without the minus one
		 * the selection panels apply.
		 */
		public TraceAlignmentParameters getParameters() {
			return new TraceAlignmentParameters(
					this.enableYMaxAlignmentCheckbox.isSelected(),
					this.alignToYMaxCheckbox.isSelected(),
					this.fluorescenceMaxFrameText.getNumber().intValue(),
					this.fluorescenceMaxText.getNumber().doubleValue(),
					this.enableYMinAlignmentCheckbox.isSelected(),
					this.alignToYMinCheckbox.isSelected(),
					this.fluorescenceMinFrameText.getNumber().intValue(),
					this.fluorescenceMinText.getNumber().doubleValue() );
		}
	}

	/**
	 * Chooses between both channels' trace plots and both channels' mean plots; enabled only while
	 * two channels are loaded.
	 */
	private class ChannelViewPanel extends ControlSubPanel {
		private static final long serialVersionUID = 1L;
		private JRadioButton showIndividualRadio;
		private JRadioButton showMeanRadio;

		public ChannelViewPanel() {
			super("Dual Channel View");
			setLayout(new TableLayout(new double[][] {
					{ F, 10, P, 10, P, 10, F },
					{ 10, P, 10} }));
			this.showIndividualRadio = new JRadioButton("Show individual traces");
			this.showMeanRadio = new JRadioButton("Show means");
			this.showIndividualRadio.setBackground(COLOUR_CONTROL_BG);
			this.showMeanRadio.setBackground(COLOUR_CONTROL_BG);
			final ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(this.showIndividualRadio);
			buttonGroup.add(this.showMeanRadio);
			this.showIndividualRadio.setSelected(true);
			
			// A change here swaps which plots chooseCharts puts in the chart, so the plot is
			// rebuilt before the redraw.
			final ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chooseCharts();
					redrawCharts();
				}
			};
			this.showIndividualRadio.addActionListener(actionListener);
			this.showMeanRadio.addActionListener(actionListener);
			add(this.showIndividualRadio, "2,1");
			add(this.showMeanRadio, "4,1");
			
			this.showIndividualRadio.setEnabled(true);
			this.showMeanRadio.setEnabled(false);
		}
		
		public boolean showIndividualTraces() {
			return this.showIndividualRadio.isSelected();
		}
		
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.showIndividualRadio.setEnabled(enabled);
			this.showMeanRadio.setEnabled(enabled);
		}

		/**
		 * Returns to individual traces. setSelected fires no ActionEvent, so the action listener
		 * is not run and the caller's own chooseCharts call picks up the change.
		 */
		public void setModel(){
			setEnabled(model != null && model.channel2 != null);
			this.showIndividualRadio.setSelected(true);
		}
	}

	/**
	 * Selection panel with one checkbox per channel, of which setActive leaves at most one ticked;
	 * getSelectedChannel tells subclasses which channel to apply their selection to. Subclasses
	 * override setActive to enable their own spinners and switch the other selection panels off.
	 */
	private abstract class DualChannelSelectionPanel extends ControlSubPanel {
		private static final long serialVersionUID = 1L;
		final JCheckBox enableChannel1SelectionCheckbox;
		final JCheckBox enableChannel2SelectionCheckbox;
		private final JLabel enableSelectionLabel;
		protected final JPanel contentPanel;

		public DualChannelSelectionPanel(String title, String definition) {
			super(title);
			setLayout(new TableLayout(new double[][] {
					{ F, 10, P, 5, P, 10, F },
					{ 10, P, P, 5, P, 10} }));
			this.enableSelectionLabel = new JLabel("Enable " + definition);
			this.enableChannel1SelectionCheckbox = new JCheckBox((String) null, false);
			// Each checkbox reports its new state to setActive for its own channel, so ticking one
			// channel unticks the other through setActive.
			this.enableChannel1SelectionCheckbox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					setActive(enableChannel1SelectionCheckbox.isSelected(), ChannelId.CHANNEL1);
				}
			});
			this.enableChannel1SelectionCheckbox.setBackground(COLOUR_CONTROL_BG);
			this.enableChannel2SelectionCheckbox = new JCheckBox("Channel 2", false);
			this.enableChannel2SelectionCheckbox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					setActive(enableChannel2SelectionCheckbox.isSelected(), ChannelId.CHANNEL2);
				}
			});
			this.enableChannel2SelectionCheckbox.setBackground(COLOUR_CONTROL_BG);
			// Hidden until setModel finds a second channel; with one channel the first checkbox
			// has no text.
			this.enableChannel2SelectionCheckbox.setVisible(false);
			this.contentPanel = new JPanel();
			this.contentPanel.setBackground(COLOUR_CONTROL_BG);
			this.enableSelectionLabel.setLabelFor(enableChannel1SelectionCheckbox);
			this.add(this.enableSelectionLabel, "2,1");
			this.add(this.enableChannel1SelectionCheckbox, "4,1");
			this.add(this.enableChannel2SelectionCheckbox, "4,2");
			// Subclasses put their parameter controls in contentPanel, which spans columns 2 to 4
			// of row 4.
			this.add(this.contentPanel, "2,4,4,4");
		}

		/**
		 * Removes the model's markers and unticks both channels; unticking a ticked box fires its
		 * listener, so the subclass's setActive(false) also disables its spinners. The first
		 * checkbox is labelled "Channel 1" only when channel 2 exists.
		 */
		public void setModel() {
			if (model != null) {
				model.removeMarkers();
			}
			this.enableChannel1SelectionCheckbox.setSelected(false);
			this.enableChannel2SelectionCheckbox.setSelected(false);
			if (model == null) {
				this.setEnabled(false);
			}
			else {
				this.setEnabled(true);
				if (model.channel2 != null) {
					this.enableChannel1SelectionCheckbox.setText("Channel 1");
					this.enableChannel2SelectionCheckbox.setVisible(true);
				}
				else {
					this.enableChannel1SelectionCheckbox.setText(null);
					this.enableChannel2SelectionCheckbox.setVisible(false);
				}
			}
		}

		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.enableChannel1SelectionCheckbox.setEnabled(enabled);
			this.enableChannel2SelectionCheckbox.setEnabled(enabled);
			this.enableSelectionLabel.setEnabled(enabled);
		}

		/**
		 * Active with CHANNEL1 or null ticks channel 1 and unticks channel 2; active with CHANNEL2
		 * does the reverse; inactive unticks the named channel, or both for null. Each setSelected
		 * fires the checkbox listener, which re-enters a subclass's setActive. E.g. ticking
		 * channel 2 while channel 1 is ticked unticks channel 1 inside this call, running
		 * setActive(false, CHANNEL1) first. The subclass code after super.setActive then runs with
		 * active true, so the panel ends enabled for channel 2.
		 */
		protected void setActive(boolean active, ChannelId activeChannelId) {
			if (active) {
				if (activeChannelId == null || activeChannelId == ChannelId.CHANNEL1) {
					if(!this.enableChannel1SelectionCheckbox.isSelected()) {
						this.enableChannel1SelectionCheckbox.setSelected(true);
					}
					if (this.enableChannel2SelectionCheckbox.isSelected()) {
						this.enableChannel2SelectionCheckbox.setSelected(false);
					}
				}
				else {
					if (this.enableChannel1SelectionCheckbox.isSelected()) {
						this.enableChannel1SelectionCheckbox.setSelected(false);
					}
					if(!this.enableChannel2SelectionCheckbox.isSelected()) {
						this.enableChannel2SelectionCheckbox.setSelected(true);
					}
				}
			}
			else {
				if (this.enableChannel1SelectionCheckbox.isSelected() && (activeChannelId == null || activeChannelId == ChannelId.CHANNEL1)) {
					this.enableChannel1SelectionCheckbox.setSelected(false);
				}
				if (this.enableChannel2SelectionCheckbox.isSelected() && (activeChannelId == null || activeChannelId == ChannelId.CHANNEL2)) {
					this.enableChannel2SelectionCheckbox.setSelected(false);
				}
			}
		}

		/**
		 * Channel 1 is checked first. Null without a model or with neither box ticked; callers
		 * then skip the selection update and only redraw.
		 */
		protected final ChannelData getSelectedChannel() {
			if (model == null) {
				return null;
			}
			if (this.enableChannel1SelectionCheckbox.isSelected()) {
				return model.channel1;
			}
			else if (this.enableChannel2SelectionCheckbox.isSelected()) {
				return model.channel2;
			}
			return null;
		}
}

	/**
	 * Selects ROIs by their change between a start frame and an end frame against a minimum
	 * percentage of the total change, on the channel ticked in the base panel.
	 */
	private class AutoRoiPercentChangeSelectionPanel extends DualChannelSelectionPanel {
		private static final long serialVersionUID = 1L;
		private SpinnerNumberModel startFrameText;
		private SpinnerNumberModel endFrameText;
		private SpinnerNumberModel minimumChangeText;
		private JSpinner startFrameSpinner;
		private JSpinner endFrameSpinner;
		private JSpinner minimumChangeSpinner;
		private JLabel startFrameLabel;
		private JLabel minimumChangeLabel;
		private JLabel endFrameLabel;

		public AutoRoiPercentChangeSelectionPanel() {
			super("% Change Selection", "% change selection");
			this.contentPanel.setLayout(new TableLayout(new double[][] {
					{ F, P, 5, P, F },
					{ P, 5, P, 5, P  } }));
			final ChangeListener changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateSelectionParameters();
				};
			};
			this.startFrameText = new SpinnerNumberModel(1,1,1,1);
			this.endFrameText = new SpinnerNumberModel(1,1,1,1);
			this.minimumChangeText = new SpinnerNumberModel(0,-100,100,1);  // minimum % change as an integer
			this.startFrameSpinner = new JSpinner(this.startFrameText);
			this.startFrameSpinner.addChangeListener(changeListener);
			this.endFrameSpinner = new JSpinner(this.endFrameText);
			this.endFrameSpinner.addChangeListener(changeListener);
			this.minimumChangeSpinner = new JSpinner(this.minimumChangeText);
			this.minimumChangeSpinner.addChangeListener(changeListener);
			this.startFrameLabel = new JLabel("Start value frame");
			this.endFrameLabel = new JLabel("End value frame");
			this.minimumChangeLabel = new JLabel("% of total change");
			// Every spinner gets a fixed 50-pixel width at the spinner's own preferred height, so
			// the column does not resize with the numbers.
			Dimension numberInputSize = new Dimension(50, this.startFrameSpinner.getPreferredSize().height);
			this.startFrameSpinner.setPreferredSize(numberInputSize);
			this.endFrameSpinner.setPreferredSize(numberInputSize);
			this.minimumChangeSpinner.setPreferredSize(numberInputSize);
			this.startFrameSpinner.setEnabled(false);
			this.endFrameSpinner.setEnabled(false);
			this.minimumChangeSpinner.setEnabled(false);
			this.startFrameLabel.setEnabled(false);
			this.endFrameLabel.setEnabled(false);
			this.minimumChangeLabel.setEnabled(false);
			JComponent[][] layoutEntries = {
					{ this.startFrameLabel, this.startFrameSpinner },
					{ this.endFrameLabel, this.endFrameSpinner },
					{ this.minimumChangeLabel, this.minimumChangeSpinner } };
			for (int i = 0; i < layoutEntries.length; i++) {
				((JLabel)layoutEntries[i][0]).setLabelFor(layoutEntries[i][1]);
				this.contentPanel.add(layoutEntries[i][0], "1," + (i * 2));
				this.contentPanel.add(layoutEntries[i][1], "3," + (i * 2));
			}
		}

		/**
		 * The base setModel runs first and unticks the channels, so the value changes below reach
		 * updateSelectionParameters with no channel selected and only redraw. The start frame is
		 * kept within the new frame count and the end frame moves to the last frame.
		 */
		public void setModel(){			
			super.setModel();
			if (model == null) {
				this.startFrameText.setMaximum(1);
				this.endFrameText.setMaximum(1);
				this.endFrameText.setValue(1);
			}
			else {
				this.startFrameText.setMaximum(model.getFrameCount());
				this.startFrameText.setValue(Math.min(this.startFrameText.getNumber().intValue(), model.getFrameCount()));
				this.endFrameText.setMaximum(model.getFrameCount());
				this.endFrameText.setValue(model.getFrameCount());
			}
		}

		/**
		 * Activating switches the other three selection panels off, then enables this panel's
		 * controls and applies the current parameters; deactivating disables them and removes the
		 * model's markers.
		 */
		protected void setActive(boolean active, ChannelId activeChannelId) {
			super.setActive(active, activeChannelId);
			if (active) {
				getAutoRoiDeviationSelectionPanel().setActive(false, null);
				getManualRoiSelectionPanel().setActive(false);
				getAutoRoiMinimumTotalDeviationSelectionPanel().setActive(false, null);
			}
			this.startFrameSpinner.setEnabled(active);
			this.endFrameSpinner.setEnabled(active);
			this.minimumChangeSpinner.setEnabled(active);
			this.startFrameLabel.setEnabled(active);
			this.endFrameLabel.setEnabled(active);
			this.minimumChangeLabel.setEnabled(active);
			if (active) {
				updateSelectionParameters();
			}
			else if (model != null) {
				model.removeMarkers();
			}
		}

		/**
		 * Converts the spinners' 1-based frames to 0-based indexes and the whole percentage to a
		 * fraction. E.g. start 1, end 50 and 25 give 0, 49 and 0.25. The redraw runs even when no
		 * channel is ticked.
		 */
		synchronized void updateSelectionParameters() {
			ChannelData selectedChannel = getSelectedChannel();
			if (selectedChannel != null) {
				int startFrame = this.startFrameText.getNumber().intValue() - 1;
				int endFrame = this.endFrameText.getNumber().intValue() - 1;
				selectedChannel.updatePercentChangeAutoRoiSelection(getRoiChoicePanel().getRoiChoices(), startFrame, endFrame, this.minimumChangeText.getNumber().doubleValue() / 100);
			}
			redrawCharts();
		}
	}

	/**
	 * Manual ROI selection: while active, the ROI list's checkboxes can be flipped by the user and
	 * "Select All" is enabled.
	 */
	private class ManualRoiSelectionPanel extends ControlSubPanel {
		private static final long serialVersionUID = 1L;
		JCheckBox enableSelectionCheckbox;
		private JLabel enableSelectionLabel;
		private JCheckBox roiSelectAllCheckBox;
		private boolean updatingModel;

		public ManualRoiSelectionPanel() {
			super("Manual Selection");
			setLayout(new TableLayout(new double[][] {
					{ F, 10, P, 5, P, 10, F },
					{ 10, P, 5, P, 10} }));
			this.enableSelectionLabel = new JLabel("Enable manual selection");
			this.enableSelectionCheckbox = new JCheckBox((String) null, false);
			enableSelectionCheckbox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					setActive(enableSelectionCheckbox.isSelected());
				}
			});
			this.enableSelectionCheckbox.setBackground(COLOUR_CONTROL_BG);
			this.enableSelectionLabel.setLabelFor(enableSelectionCheckbox);
			this.add(this.enableSelectionLabel, "2,1");
			this.add(this.enableSelectionCheckbox, "4,1");

			// Starts ticked, like the checkboxes RoiChoicePanel creates for each file; each change
			// ticks or unticks every ROI.
			roiSelectAllCheckBox = new JCheckBox("Select All", true);
			roiSelectAllCheckBox.setBackground(COLOUR_CONTROL_BG);
			roiSelectAllCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					selectAllRois();
				}
			});
			// Spans columns 2 to 4 of row 3, centred horizontally and filling the row's height.
			add(roiSelectAllCheckBox, "2,3,4,3,c,f");
			roiSelectAllCheckBox.setEnabled(false);
		}
		/**
		 * Ticking the enable box runs setActive(true) through its listener only when the box was
		 * unticked; openChannel1 calls setActive itself afterwards for the other case.
		 */
		public void setModel() {
			this.enableSelectionCheckbox.setSelected(true);
			this.setEnabled(model != null);
		}
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.enableSelectionCheckbox.setEnabled(enabled);
			this.enableSelectionLabel.setEnabled(enabled);
		}
		/**
		 * Switches the auto panels off before syncing the checkbox. Setting the checkbox re-enters
		 * this method through its listener with the same value, where the comparison stops any
		 * further change.
		 */
		public void setActive(boolean active) {
			if (active) {
				getAutoRoiPercentChangeSelectionPanel().setActive(false, null);
				getAutoRoiDeviationSelectionPanel().setActive(false, null);
				getAutoRoiMinimumTotalDeviationSelectionPanel().setActive(false, null);
			}
			if (this.enableSelectionCheckbox.isSelected() != active) {
				this.enableSelectionCheckbox.setSelected(active);
			}
			this.roiSelectAllCheckBox.setEnabled(active);
			// The list is editable only in manual mode; in auto modes the ticks come from the
			// channel update calls, which receive the same checkbox array.
			getRoiChoicePanel().setModifiable(active);
		}
		/**
		 * Sets every ROI checkbox to the Select All state, then pushes the result to the model
		 * once.
		 */
		void selectAllRois() {
			if (this.updatingModel) {
				return;
			}
			boolean selected = roiSelectAllCheckBox.isSelected();
			getRoiChoicePanel().selectAllRois(selected);
		}
	}

	/**
	 * Selects ROIs whose values in a detection frame range deviate from a baseline frame range by
	 * at least a multiple of the standard deviation, and marks that threshold for the highlighted
	 * ROI.
	 */
	private class AutoRoiDeviationSelectionPanel extends DualChannelSelectionPanel {
		private static final long serialVersionUID = 1L;

		private final SpinnerNumberModel startBaselineFrameText;
		private final SpinnerNumberModel endBaselineFrameText;
		private final SpinnerNumberModel startDetectionFrameText;
		private final SpinnerNumberModel endDetectionFrameText;
		private final SpinnerNumberModel minimumFactorText;

		private final JSpinner startBaselineFrameSpinner;
		private final JSpinner endBaselineFrameSpinner;
		private final JSpinner startDetectionFrameSpinner;
		private final JSpinner endDetectionFrameSpinner;
		private final JSpinner minimumFactorSpinner;

		private final JLabel startBaselineFrameLabel;
		private final JLabel endBaselineFrameLabel;
		private final JLabel startDetectionFrameLabel;
		private final JLabel endDetectionFrameLabel;
		private final JLabel minimumFactorLabel;

		public AutoRoiDeviationSelectionPanel() {
			super("STDEV Selection", "STDEV selection");
			this.contentPanel.setLayout(new TableLayout(new double[][] {
					{ F, P, 5, P, F },
					{ P, 5, P, 5, P, 5,P, 5, P } }));

			ChangeListener changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateSelectionParameters();
				};
			}; 

			this.startBaselineFrameText = new SpinnerNumberModel(1, 1, 1, 1);
			this.endBaselineFrameText = new SpinnerNumberModel(1, 1, 1, 1);
			this.startDetectionFrameText = new SpinnerNumberModel(1, 1, 1, 1);
			this.endDetectionFrameText = new SpinnerNumberModel(1, 1, 1, 1);
			// Multiple of the standard deviation, from 0 to 9 in steps of 0.1, starting at 1.0.
			this.minimumFactorText = new SpinnerNumberModel(1.0, 0, 9, 0.1);
			this.startBaselineFrameSpinner = new JSpinner(this.startBaselineFrameText);
			this.startBaselineFrameSpinner.addChangeListener(changeListener);
			this.endBaselineFrameSpinner = new JSpinner(this.endBaselineFrameText);
			this.endBaselineFrameSpinner.addChangeListener(changeListener);
			this.startDetectionFrameSpinner = new JSpinner(this.startDetectionFrameText);
			this.startDetectionFrameSpinner.addChangeListener(changeListener);
			this.endDetectionFrameSpinner = new JSpinner(this.endDetectionFrameText);
			this.endDetectionFrameSpinner.addChangeListener(changeListener);
			this.minimumFactorSpinner = new JSpinner(this.minimumFactorText);
			this.minimumFactorSpinner.addChangeListener(changeListener);
			this.startBaselineFrameLabel = new JLabel("Start baseline frame");
			this.endBaselineFrameLabel = new JLabel("End baseline frame");
			this.startDetectionFrameLabel = new JLabel("Start detection frame");
			this.endDetectionFrameLabel = new JLabel("End detection frame");
			this.minimumFactorLabel = new JLabel("STDEV minimum multiple");
			Dimension numberInputSize = new Dimension(50, this.startBaselineFrameSpinner.getPreferredSize().height);
			this.startBaselineFrameSpinner.setPreferredSize(numberInputSize);
			this.endBaselineFrameSpinner.setPreferredSize(numberInputSize);
			this.startDetectionFrameSpinner.setPreferredSize(numberInputSize);
			this.endDetectionFrameSpinner.setPreferredSize(numberInputSize);
			this.minimumFactorSpinner.setPreferredSize(numberInputSize);
			this.startBaselineFrameSpinner.setEnabled(false);
			this.endBaselineFrameSpinner.setEnabled(false);
			this.startDetectionFrameSpinner.setEnabled(false);
			this.endDetectionFrameSpinner.setEnabled(false);
			this.minimumFactorSpinner.setEnabled(false);
			this.startBaselineFrameLabel.setEnabled(false);
			this.endBaselineFrameLabel.setEnabled(false);
			this.startDetectionFrameLabel.setEnabled(false);
			this.endDetectionFrameLabel.setEnabled(false);
			this.minimumFactorLabel.setEnabled(false);
			
			JComponent[][] layoutEntries = {
					{ this.startBaselineFrameLabel, this.startBaselineFrameSpinner },
					{ this.endBaselineFrameLabel, this.endBaselineFrameSpinner },
					{ this.startDetectionFrameLabel, this.startDetectionFrameSpinner },
					{ this.endDetectionFrameLabel, this.endDetectionFrameSpinner },
					{ this.minimumFactorLabel, this.minimumFactorSpinner } };
			for (int i = 0; i < layoutEntries.length; i++) {
				((JLabel)layoutEntries[i][0]).setLabelFor(layoutEntries[i][1]);
				this.contentPanel.add(layoutEntries[i][0], "1," + (i * 2));
				this.contentPanel.add(layoutEntries[i][1], "3," + (i * 2));
			}
		}

		/**
		 * Start frames are kept within the new frame count and both end frames move to the last
		 * frame, so by default both ranges cover the whole file.
		 */
		public void setModel(){
			super.setModel();
			if (model == null) {
				this.startBaselineFrameText.setMaximum(1);
				this.endBaselineFrameText.setMaximum(1);
				this.endBaselineFrameText.setValue(1);
				this.startDetectionFrameText.setMaximum(1);
				this.endDetectionFrameText.setMaximum(1);
				this.endDetectionFrameText.setValue(1);
			}
			else {
				final int frameCount = model.getFrameCount();
				this.startBaselineFrameText.setMaximum(frameCount);
				this.startBaselineFrameText.setValue(Math.min(this.startBaselineFrameText.getNumber().intValue(), frameCount));
				this.endBaselineFrameText.setMaximum(frameCount);
				this.endBaselineFrameText.setValue(frameCount);
				this.startDetectionFrameText.setMaximum(frameCount);
				this.startDetectionFrameText.setValue(Math.min(this.startDetectionFrameText.getNumber().intValue(), frameCount));
				this.endDetectionFrameText.setMaximum(frameCount);
				this.endDetectionFrameText.setValue(frameCount);
			}
		}

		/**
		 * Same order as the percent-change panel: switch the other panels off, set this panel's
		 * controls, then either apply the parameters or remove the model's markers.
		 */
		public void setActive(boolean active, ChannelId activeChannelId) {
			super.setActive(active, activeChannelId);
			if (active) {
				getAutoRoiPercentChangeSelectionPanel().setActive(false, null);
				getManualRoiSelectionPanel().setActive(false);
				getAutoRoiMinimumTotalDeviationSelectionPanel().setActive(false, null);
			}
			this.startBaselineFrameSpinner.setEnabled(active);
			this.endBaselineFrameSpinner.setEnabled(active);
			this.startDetectionFrameSpinner.setEnabled(active);
			this.endDetectionFrameSpinner.setEnabled(active);
			this.minimumFactorSpinner.setEnabled(active);
			this.startBaselineFrameLabel.setEnabled(active);
			this.endBaselineFrameLabel.setEnabled(active);
			this.startDetectionFrameLabel.setEnabled(active);
			this.endDetectionFrameLabel.setEnabled(active);
			this.minimumFactorLabel.setEnabled(active);
			if (active) {
				updateSelectionParameters();
			}
			else if (model != null) {
				model.removeMarkers();
			}
		}

		/**
		 * All four frames become 0-based indexes, e.g. baseline 1 to 10 and detection 11 to 40
		 * become 0 to 9 and 10 to 39. The selection is updated first, then the marker for the
		 * highlighted ROI, which may be -1, before the redraw.
		 */
		synchronized void updateSelectionParameters() {
			ChannelData selectedChannel = getSelectedChannel();
			if (selectedChannel != null) {
				int startBaselineFrame = this.startBaselineFrameText.getNumber().intValue() - 1;
				int endBaselineFrame = this.endBaselineFrameText.getNumber().intValue() - 1;
				int startDetectionFrame = this.startDetectionFrameText.getNumber().intValue() - 1;
				int endDetectionFrame = this.endDetectionFrameText.getNumber().intValue() - 1;
				double multiple = this.minimumFactorText.getNumber().doubleValue();
				int currentRoiIndex = getRoiChoicePanel().getSelectedRoiIndex();
				selectedChannel.updateDeviationAutoRoiSelection(getRoiChoicePanel().getRoiChoices(), startBaselineFrame, endBaselineFrame, startDetectionFrame, endDetectionFrame,  multiple);
				selectedChannel.updateDeviationMarker(currentRoiIndex, startBaselineFrame, endBaselineFrame, multiple);
			}
			redrawCharts();
		}

		/**
		 * Moves only the deviation marker to the newly highlighted ROI, using the current baseline
		 * frames and multiple; the selection is not recomputed and the caller redraws.
		 */
		public void updateSelectedRoi(int currentRoiIndex) {
			ChannelData selectedChannel = getSelectedChannel();
			if (selectedChannel != null) {
				int startBaselineFrame = this.startBaselineFrameText.getNumber().intValue() - 1;
				int endBaselineFrame = this.endBaselineFrameText.getNumber().intValue() - 1;
				double multiple = this.minimumFactorText.getNumber().doubleValue();
				selectedChannel.updateDeviationMarker(currentRoiIndex, startBaselineFrame, endBaselineFrame, multiple);
			}
		}
	}
	
	/**
	 * Selects a chosen number of ROIs through the channel's minimum-total-deviation method, and
	 * shows the selected channel's mean standard deviation afterwards.
	 */
	private class AutoRoiMinimumTotalDeviationSelectionPanel extends DualChannelSelectionPanel {
		private static final long serialVersionUID = 1L;

		private final SpinnerNumberModel roiCountText;
		/**
		 * Written by updateSelectionParameters and not read back; no listener is attached to its
		 * spinner.
		 */
		private final SpinnerNumberModel stdevText;

		private final JSpinner roiCountSpinner;
		private final JSpinner stdevSpinner;

		private final JLabel roiCountLabel;
		private final JLabel stdevLabel;

		public AutoRoiMinimumTotalDeviationSelectionPanel() {
			super("Minimum STDEV Selection", "min STDEV selection");
			this.contentPanel.setLayout(new TableLayout(new double[][] {
					{ F, P, 5, P, F },
					{ P, 5, P } }));

			ChangeListener changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateSelectionParameters();
				};
			}; 

			// Placeholder range of 0 to 1 until setModel sets the maximum to the file's ROI count.
			this.roiCountText = new SpinnerNumberModel(0, 0, 1, 1);
			this.stdevText = new SpinnerNumberModel(0.0, 0, 1, 0.1);
			this.roiCountSpinner = new JSpinner(this.roiCountText);
			this.roiCountSpinner.addChangeListener(changeListener);
			this.stdevSpinner = new JSpinner(this.stdevText);
			this.roiCountLabel = new JLabel("Selected ROI count");
			this.stdevLabel = new JLabel("Current selected STDEV");
			Dimension numberInputSize = new Dimension(50, this.roiCountSpinner.getPreferredSize().height);
			this.roiCountSpinner.setPreferredSize(numberInputSize);
			this.stdevSpinner.setPreferredSize(numberInputSize);
			this.roiCountSpinner.setEnabled(false);
			this.stdevSpinner.setEnabled(false);
			this.roiCountLabel.setEnabled(false);
			this.stdevLabel.setEnabled(false);
			
			JComponent[][] layoutEntries = {
					{ this.roiCountLabel, this.roiCountSpinner },
					{ this.stdevLabel, this.stdevSpinner } };
			for (int i = 0; i < layoutEntries.length; i++) {
				((JLabel)layoutEntries[i][0]).setLabelFor(layoutEntries[i][1]);
				this.contentPanel.add(layoutEntries[i][0], "1," + (i * 2));
				this.contentPanel.add(layoutEntries[i][1], "3," + (i * 2));
			}
		}

		/**
		 * Sets the count to all ROIs and the standard deviation display to channel 1's mean value.
		 * These changes reach updateSelectionParameters while both channel boxes are unticked, so
		 * they only redraw.
		 */
		public void setModel(){
			super.setModel();
			if (model == null) {
				this.roiCountText.setMaximum(0);
				this.roiCountText.setValue(0);
				this.stdevText.setMaximum(0);
				this.stdevText.setValue(0);
			}
			else {
				this.roiCountText.setMaximum(model.getRoiCount());
				this.roiCountText.setValue(model.getRoiCount());
				final double maximum = model.channel1.getMeanStdev();
				this.stdevText.setMaximum(maximum);
				this.stdevText.setValue(maximum);
			}
		}

		/**
		 * Activating switches the other selection panels off and applies the current count;
		 * deactivating only disables the controls and leaves the model's markers as they are.
		 */
		public void setActive(boolean active, ChannelId activeChannelId) {
			super.setActive(active, activeChannelId);
			if (active) {
				getAutoRoiPercentChangeSelectionPanel().setActive(false, null);
				getManualRoiSelectionPanel().setActive(false);
				getAutoRoiDeviationSelectionPanel().setActive(false, null);
			}
			this.roiCountSpinner.setEnabled(active);
			this.stdevSpinner.setEnabled(active);
			this.roiCountLabel.setEnabled(active);
			this.stdevLabel.setEnabled(active);
			if (active) {
				updateSelectionParameters();
			}
		}

		/**
		 * E.g. a count of 10 out of 40 ROIs passes 10 to the selected channel, then shows that
		 * channel's new mean standard deviation. Setting that spinner fires no update, since it
		 * has no listener.
		 */
		synchronized void updateSelectionParameters() {
			ChannelData selectedChannel = getSelectedChannel();
			if (selectedChannel != null) {
				final int roiCount = this.roiCountText.getNumber().intValue();
				selectedChannel.updateMinimumTotalDeviationAutoRoiSelection(getRoiChoicePanel().getRoiChoices(), roiCount);
				this.stdevText.setValue(selectedChannel.getMeanStdev());
			}
			redrawCharts();
		}
	}

	/**
	 * Chooses whether the mean plot's error is drawn as SEM or as sample standard deviation; SEM
	 * is the default.
	 */
	private class MeanDisplayOptionsPanel extends ControlSubPanel {
		private static final long serialVersionUID = 1L;
		private JLabel errorLabel;
		private JRadioButton errorStddevRadio;
		private JRadioButton errorSemRadio;

		public MeanDisplayOptionsPanel() {
			super("Mean View");
			setLayout(new TableLayout(new double[][] {
					{ F, 10, P, 10, P, 10, F },
					{ 10, P, 5, P, 10} }));
			this.errorSemRadio = new JRadioButton("SEM");
			this.errorStddevRadio = new JRadioButton("Sample STDEV");
			this.errorSemRadio.setBackground(COLOUR_CONTROL_BG);
			this.errorStddevRadio.setBackground(COLOUR_CONTROL_BG);
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(this.errorSemRadio);
			buttonGroup.add(this.errorStddevRadio);
			this.errorSemRadio.setSelected(true);
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					redrawCharts();
				}
			};
			this.errorSemRadio.addActionListener(actionListener);
			this.errorStddevRadio.addActionListener(actionListener);
			this.errorLabel = new JLabel("Display error as:");
			add(this.errorLabel, "2,1,4,1");
			add(this.errorSemRadio, "2,3");
			add(this.errorStddevRadio, "4,3");
			this.errorLabel.setEnabled(false);
			this.errorSemRadio.setEnabled(false);
			this.errorStddevRadio.setEnabled(false);
		}
		
		public VARIANCE_TYPE getVarianceType() {
			return this.errorStddevRadio.isSelected() ?
					VARIANCE_TYPE.STDDEV :VARIANCE_TYPE.SEM;
		}
		
		/**
		 * The radio buttons and label follow whether a model is loaded, not the argument;
		 * openChannel1 passes that same condition.
		 */
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.errorLabel.setEnabled(model != null);
			this.errorSemRadio.setEnabled(model != null);
			this.errorStddevRadio.setEnabled(model != null);
		}
	}

	/**
	 * Keeps the user's frame markers in a list and, after each add or remove, rebuilds the chart
	 * overlay from that list.
	 */
	private class FrameMarkerPanel extends ControlSubPanel {
		private static final long serialVersionUID = 1L;
		JList frameMarkerList;
		DefaultListModel frameMarkerListModel;
		private JButton addFrameMarkerButton;
		JButton removeFrameMarkerButton;
		private FrameMarkerDialog frameMarkerDialog;

		public FrameMarkerPanel() {
			super("Frame Markers");
			setLayout(new TableLayout(new double[][] {
					{ F, 10, P },
					{ P, 5, P, F } }));

			// markers
			this.frameMarkerListModel = new DefaultListModel();
			this.frameMarkerList = new JList(this.frameMarkerListModel);
			this.frameMarkerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.frameMarkerList.addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent event) {
						// Remove is enabled only while a marker is highlighted.
						removeFrameMarkerButton.setEnabled(!frameMarkerList.isSelectionEmpty());
					}
				});
			JScrollPane scrollPane = new JScrollPane(this.frameMarkerList);
			add(scrollPane, "0,0,0,3");

			// add button
			this.addFrameMarkerButton = new JButton("+");
			// Opens the dialog, adds a marker only on OK, then rebuilds the overlay either way.
			this.addFrameMarkerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					addFrameMarker();
					updateFrameMarkers();
				}
			});
			add(this.addFrameMarkerButton, "2,0");

			// remove button
			this.removeFrameMarkerButton = new JButton("-");
			this.removeFrameMarkerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Removes the highlighted marker; with none highlighted the overlay is only
					// rebuilt.
					Object marker = frameMarkerList.getSelectedValue();
					if (marker != null) {
						frameMarkerListModel.removeElement(marker);
					}
					updateFrameMarkers();
				};
			});
			add(this.removeFrameMarkerButton, "2,2");
		}

		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.frameMarkerList.setEnabled(enabled);
			this.addFrameMarkerButton.setEnabled(enabled);
			this.removeFrameMarkerButton.setEnabled(enabled && !this.frameMarkerList.isSelectionEmpty());
		}

		/**
		 * Blocks on the modal dialog. Markers with the same frame or label are all kept.
		 */
		void addFrameMarker() {
			getFrameMarkerDialog().setVisible(true);
			if (getFrameMarkerDialog().getResult() == JOptionPane.OK_OPTION) {
				this.frameMarkerListModel.addElement(getFrameMarkerDialog().getMarker());
			}
		}

		private FrameMarkerDialog getFrameMarkerDialog() {
			if (this.frameMarkerDialog == null) {
				this.frameMarkerDialog = new FrameMarkerDialog(frame);
			}
			return this.frameMarkerDialog;
		}

		/**
		 * Clears and refills the overlay so it holds exactly the list's markers, then redraws the
		 * chart.
		 */
		void updateFrameMarkers() {
			getFrameMarkerOverlay().clearDomainCrosshairs();
			for (Object frameMarker: this.frameMarkerListModel.toArray()) {
				getFrameMarkerOverlay().addDomainCrosshair((FrameMarker) frameMarker);
			}
			redrawCharts();
		}
	}

	/**
	 * Shows one checkbox per ROI. The ticked states are the manual selection, and the highlighted
	 * row is the current ROI used by single-ROI display and the deviation marker. The checkbox
	 * array is shared with the selection panels.
	 */
	private class RoiChoicePanel extends ControlSubPanel {
		private static final long serialVersionUID = 1L;
		CheckBoxList roiChoiceList;
		/**
		 * Empty rather than null before any file loads, so getRoiChoices and selectAllRois work
		 * with no model.
		 */
		JCheckBox[] roiChoices = new JCheckBox[0];
		JLabel roiSelectionCountLabel;

		public RoiChoicePanel() {
			super("ROI Selection");
			// The list column is a fixed 120 pixels, with the count label above it.
			setLayout(new TableLayout(new double[][] {
					{ 10, 120, 10 },
					{ 10, P, 10, F, 10 } }));
			this.roiSelectionCountLabel = new JLabel("0 of 0");
			add(this.roiSelectionCountLabel, "1,1,1,1,C,F");
			this.roiChoiceList = new CheckBoxList();
			JScrollPane scrollPane = new JScrollPane(this.roiChoiceList);
			add(scrollPane, "1,3");
		}

		/**
		 * Highlighting row 0 fires the list's selection listener, which updates the model and
		 * redraws.
		 */
		public void selectFirstRoi() {
			this.roiChoiceList.setSelectedIndex(0);
		}

		public boolean isRoiSelected() {
			return !this.roiChoiceList.isSelectionEmpty();
		}

		public void selectAllRois(boolean selected) {
			for (JCheckBox checkBox: this.roiChoices) {
				checkBox.setSelected(selected);
				if (selected != checkBox.isSelected()) {
					System.out.println("Selection change not holding");
				}
			}
			// One model update and redraw after all the checkboxes have changed.
			updateRoiSelectionFromChoiceList(getSelectedRoiIndex());
		}

		public int getSelectedRoiIndex() {
			return this.roiChoiceList.getSelectedIndex();
		}

		public void setModifiable(boolean modifiable) {
			this.roiChoiceList.setModifiable(modifiable);
		}

		/**
		 * repaint can run from the base constructor, when setting the border and background,
		 * before these fields are assigned, hence the null checks. The count label reads e.g. "12
		 * of 40".
		 */
		public void repaint() {
			super.repaint();
			if (this.roiSelectionCountLabel != null && model != null) {
				this.roiSelectionCountLabel.setText(model.getSelectedRoiCount() + " of " + model.getRoiCount());
			}
			if (this.roiChoiceList != null) {
				this.roiChoiceList.repaint();
			}
		}

		/**
		 * Builds a new ticked checkbox for each ROI name, or an empty array without a model.
		 * setListData installs a new list model, which clears the highlighted row.
		 */
		public void setModel() {
			this.setEnabled(model != null);
			this.roiChoices = new JCheckBox[0];
			if (model != null) {
				this.roiChoices = new JCheckBox[model.getRoiCount()];
				String[] roiNames = model.getRoiNames();
				for (int i = 0; i < this.roiChoices.length; i++) {
					this.roiChoices[i] = new JCheckBox(roiNames[i], true);
				}
			}
			this.roiChoiceList.setListData(this.roiChoices);
		}

		public JCheckBox[] getRoiChoices() {
			return this.roiChoices;
		}

		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.roiChoiceList.setEnabled(enabled);
			this.roiSelectionCountLabel.setEnabled(enabled);
		}
	}

	/**
	 * Option to draw only the current ROI; ticking it with no row highlighted highlights the first
	 * ROI so there is a trace to show.
	 */
	private class TraceDisplayOptionsPanel extends ControlSubPanel {
		private static final long serialVersionUID = 1L;
		JCheckBox roiDisplayCurrentOnlyCheckBox;

		public TraceDisplayOptionsPanel() {
			super("Trace View");
			setLayout(new TableLayout(new double[][] {
					{ F,10, P, 10, F },
					{ 10, P, 10 } }));
			this.roiDisplayCurrentOnlyCheckBox = new JCheckBox("Show only current ROI", false);
			this.roiDisplayCurrentOnlyCheckBox.setBackground(COLOUR_CONTROL_BG);
			this.roiDisplayCurrentOnlyCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					if (roiDisplayCurrentOnlyCheckBox.isSelected()) {
						if (!getRoiChoicePanel().isRoiSelected()) {
							getRoiChoicePanel().selectFirstRoi();
						}
					}
					redrawCharts();
				}
			});
			add(this.roiDisplayCurrentOnlyCheckBox, "2,1");
		}

		public boolean isDisplaySelectedRoiOnly() {
			return this.roiDisplayCurrentOnlyCheckBox.isSelected();
		}

		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.roiDisplayCurrentOnlyCheckBox.setEnabled(enabled);
		}
	}
}
