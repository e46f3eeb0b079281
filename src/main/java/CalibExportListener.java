/*
 * Forwards each button action to the given SqCalib by calling exportCalibration with true.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CalibExportListener implements ActionListener
{
  private SqCalib calib;

  CalibExportListener(SqCalib sc)
  {calib = sc;}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{calib.exportCalibration(true);}
}
