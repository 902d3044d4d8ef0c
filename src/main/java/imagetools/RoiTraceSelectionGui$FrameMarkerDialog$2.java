package imagetools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RoiTraceSelectionGui$FrameMarkerDialog$2 implements ActionListener
{

    RoiTraceSelectionGui$FrameMarkerDialog$2(RoiTraceSelectionGui.FrameMarkerDialog framemarkerdialog)
    {
        dialog = framemarkerdialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        // This button records 0 before hiding, so callers can tell it apart from the other
        // button's 2.
        dialog.result = 0;
        dialog.setVisible(false);
    }

    final RoiTraceSelectionGui.FrameMarkerDialog dialog;
}
