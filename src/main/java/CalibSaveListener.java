/*
 * Forwards each button action to the given SqCalib by calling saveCalibration with true.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CalibSaveListener implements ActionListener
{
  private SqCalib calib;

  CalibSaveListener(SqCalib sc)
  {calib = sc;}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{calib.saveCalibration(true);}
}
