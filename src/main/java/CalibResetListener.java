/*
 * Forwards each button action to the given SqCalib by calling its reset method.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CalibResetListener implements ActionListener
{
  private SqCalib calib;

  CalibResetListener(SqCalib sc)
  {calib = sc;}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{calib.reset();}
}
