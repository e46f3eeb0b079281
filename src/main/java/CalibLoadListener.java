/*
 * Forwards each button action to the given SqCalib by calling loadCalibration with true.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CalibLoadListener implements ActionListener
{
  private SqCalib calib;

  CalibLoadListener(SqCalib sc)
  {calib = sc;}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{calib.loadCalibration(true);}
}
