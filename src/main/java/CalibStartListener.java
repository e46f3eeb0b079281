/*
 * Forwards each button action to the given SqCalib by calling startCalibration with true.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CalibStartListener implements ActionListener
{
  private SqCalib calib;

  CalibStartListener(SqCalib sc)
  {calib = sc;}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{calib.startCalibration(true);}
}
