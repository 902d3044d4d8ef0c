package imagetools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RoiTraceSelectionGui$FrameMarkerDialog$1 implements ActionListener
{

    RoiTraceSelectionGui$FrameMarkerDialog$1(RoiTraceSelectionGui.FrameMarkerDialog framemarkerdialog)
    {
        dialog = framemarkerdialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Result is stored before hiding, so anything reading it once the dialog closes sees 2.
        dialog.result = 2;
        dialog.setVisible(false);
    }

    final RoiTraceSelectionGui.FrameMarkerDialog dialog;
}
