/*
 * Offers three buttons that request horizontal, vertical or inversion symmetrization of the loaded
 * data. A click only sets a pending flag, and only when data is loaded. The work happens later in
 * resetConstraints, which runs each pending operation on the session and logs its result. If any
 * operation ran, it then restarts the frame timer, tells the image panel the data changed and
 * notifies the parent. The buttons start disabled until setControlsEnabled(true) is called.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SymmetryPanel extends LogWindowBase implements ActionListener, ItemListener
{
	private TooltipButton symmetrizeButton;
    private TooltipButton verticalButton;
    private TooltipButton inversionButton;
    private boolean verticalPending   = false;
    private boolean horizontalPending = false;
    private boolean inversionPending  = false;

    public SymmetryPanel(dataFrame F, InfoPopupMenu S)
	{
		frame = F;

		setFill(13);
		setWeight(0.3, 1.0);
		String SYMMETRIZE = "Symmetrize";

		String TIP = "Average data so left and right sides are the same";
		String HORIZONTALLY = "Horizontally";
		// Labels share their row's tooltip and pass mouse events to the popup menu S.
		StyledLabel Z = new StyledLabel(SYMMETRIZE, TIP);
		Z.addMouseListener(S);
		StyledLabel C = new StyledLabel(HORIZONTALLY, TIP);
		C.addMouseListener(S);
		addComponentAtPosition(Z, 0, 0);
		addComponentAtPosition(C, 0, 1);

		// Despite its name, this is the horizontal button: its clicks set horizontalPending.
		symmetrizeButton = new TooltipButton(SYMMETRIZE, TIP);
		symmetrizeButton.addActionListener(this);
		addComponentAtPosition(symmetrizeButton, 0, 2);

		String TIP2 = "Average data so top and bottom are the same";
		String VERTICALLY = "Vertically";
		StyledLabel A1 = new StyledLabel(SYMMETRIZE, TIP2);
		A1.addMouseListener(S);
		StyledLabel A2 = new StyledLabel(VERTICALLY, TIP2);
		A2.addMouseListener(S);
		addComponentAtPosition(A1, 1, 0);
		addComponentAtPosition(A2, 1, 1);

		verticalButton = new TooltipButton(SYMMETRIZE, TIP2);
		verticalButton.addActionListener(this);
		addComponentAtPosition(verticalButton, 1, 2);

		String TIP3 = "Average data so the image has inversion symmetry";
		String S1 = "Impose";
		String S2 = "Inversion Symmetry";
		StyledLabel B1 = new StyledLabel(S1, TIP3);
		B1.addMouseListener(S);
		StyledLabel B2 = new StyledLabel(S2, TIP3);
		B2.addMouseListener(S);
		addComponentAtPosition(B1, 2, 0);
		addComponentAtPosition(B2, 2, 1);
		// All three buttons carry the same caption, so actionPerformed tells them apart by object
		// identity.
		inversionButton = new TooltipButton(SYMMETRIZE, TIP3);
		inversionButton.addActionListener(this);
		addComponentAtPosition(inversionButton, 2, 2);

		setControlsEnabled(false);
	}

    public void setControlsEnabled(boolean x)
	{
		symmetrizeButton.setEnabled(x);
		verticalButton.setEnabled(x);
		inversionButton.setEnabled(x);
	}

    public void resetConstraints()
	{
		ImagePanel ip = frame.getImagePanel();
		WaxsSession sqData = frame.getSqData();

		// Each flag is cleared before its operation runs, so one request runs once. When several
		// are pending, they run in the order horizontal, vertical, inversion.
		boolean update = false;
		if (horizontalPending)
		{
			horizontalPending = false;
			sqData.syncSettings = false;
			frame.showLog(sqData.symmetrizeHorizontal());
			update = true;
		}

		if (verticalPending)
		{
			verticalPending = false;
			sqData.syncSettings = false;
			frame.showLog(sqData.symmetrizeVertical());
			update = true;
		}

		if (inversionPending)
		{
			inversionPending = false;
			sqData.syncSettings = false;
			frame.showLog(sqData.symmetrizeInversion());
			update = true;
		}

		// The follow-up refresh happens once, however many operations ran.
		if (update)
		{
			frame.resetTimer();
			ip.dataSizeChanged();
			notifyParent();
		}
	}

    @Override
    public void actionPerformed(ActionEvent E)
	{
		Object S = E.getSource();

		ImagePanel ip = frame.getImagePanel();
		// Without loaded data the click is refused with a log message, and no flag is set.
		if (!ip.isDataLoaded())
		{
			frame.showLog("No data loaded!");
			return;
		}

		if (S == symmetrizeButton)
			horizontalPending = true;
		else if (S == verticalButton)
			verticalPending = true;
		else if (S == inversionButton)
			inversionPending = true;
	}

	@Override
	public void itemStateChanged(ItemEvent E)
	{}

	@Override
	public void notifyParent()
	{
		frame.notifyParent();
	}

    @Override
    public void cleanup()
	{
		// The notified flag makes cleanup run only once, even when it is called again from
		// finalize.
		if (notified) return;
		else
			notified = true;

		symmetrizeButton.removeActionListener(this);
		removeAll();
		frame = null;
	}

    @Override
    protected void finalize()
	{
		cleanup();
	}
}
