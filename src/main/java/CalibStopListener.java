/*
 * Forwards each button action to the given SqCalib by calling stopCalibration with true.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CalibStopListener implements ActionListener
{
  private SqCalib calib;

  CalibStopListener(SqCalib sc)
  {calib = sc;}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{calib.stopCalibration(true);}
}
