/*
 * A panel of three buttons that rotate the loaded image or flip it about either axis. A click only
 * records a request, and only when the image panel has data; resetConstraints carries out pending
 * requests on the session data, then refreshes the image and notifies the parent frame once.
 * cleanup detaches the panel and runs at most once, whether called directly or from finalize.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The TransformPanel class provides buttons to rotate the image
 * and to flip it horizontally or vertically.
 */
final class TransformPanel extends LogWindowBase 
  implements ActionListener, ItemListener
{
  private TooltipButton rotateButton;
  private TooltipButton flipHorizontalButton;
  private TooltipButton flipVerticalButton;

  /**
   * Set by actionPerformed; resetConstraints clears each one as it runs its operation.
   */
  private boolean rotateRequested = false;
  private boolean flipHorizontalRequested = false;
  private boolean flipVerticalRequested = false;
  /** The owning frame; the same object as LogWindowBase.frame. */
  private dataFrame parentFrame;

  public TransformPanel(dataFrame frame)
  {
    this.frame = parentFrame = frame;
    setFill(13);
    setWeight(0.3,1.0);

    rotateButton = new TooltipButton("Rotate", "Rotate 90 degrees counterclockwise");
    rotateButton.addActionListener(this);
    addComponentAtPosition(rotateButton,0,0);

    flipHorizontalButton = new TooltipButton("Flip Horizontal", "Reflect the image about a vertical axis");
    flipHorizontalButton.addActionListener(this);
    addComponentAtPosition(flipHorizontalButton,1,0);

    flipVerticalButton = new TooltipButton("Flip Vertical", "Reflect the image about a horizontal axis");
    flipVerticalButton.addActionListener(this);
    addComponentAtPosition(flipVerticalButton,2,0);

    // The buttons start disabled and stay so until setButtonsEnabled(true) is called.
    setButtonsEnabled(false);
  }

  public final void setButtonsEnabled(boolean enabled)
  {
    rotateButton.setEnabled(enabled);
    flipHorizontalButton.setEnabled(enabled);
    flipVerticalButton.setEnabled(enabled);
  }

  /**
   * Handle button events.
   */
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    ImagePanel imagePanel = parentFrame.getImagePanel();

    Object o = e.getSource();

    // The data check comes first, so a click with no data only logs a message and records nothing.
    if( ! imagePanel.hasData())
    {
      parentFrame.showLog("No data loaded!");
      return;
    }

    if(o == rotateButton) rotateRequested = true;
    else if(o == flipHorizontalButton) flipHorizontalRequested = true;
    else if(o == flipVerticalButton) flipVerticalRequested = true;
  }

  /**
   * Handle checkbox state change events.
   */
  @Override
  public final void itemStateChanged(ItemEvent e)
  {
  }
 
  /**
   * resetConstraints
   */
  public final void resetConstraints()
  {
    ImagePanel imagePanel = parentFrame.getImagePanel();
    WaxsSession sqData = parentFrame.getSqData();

    boolean needNewData = false;

    // Requests run rotate first, then horizontal, then vertical flip; the order matters when
    // several are pending, since rotating and flipping do not commute.
    if(rotateRequested)
    {
      rotateRequested = false;
      // Each operation clears syncSettings and logs the message the session returns.
      sqData.syncSettings = false;
      parentFrame.showLog(sqData.rotate());
      needNewData = true;
    }

    if(flipHorizontalRequested)
    {
      flipHorizontalRequested = false;
      sqData.syncSettings = false;
      parentFrame.showLog(sqData.flipHorizontal());
      needNewData = true;
    }

    if(flipVerticalRequested)
    {
      flipVerticalRequested = false;
      sqData.syncSettings = false;
      parentFrame.showLog(sqData.flipVertical());
      needNewData = true;
    }

    // One refresh and one notification cover any number of operations done in this pass.
    if(needNewData)
    {
      parentFrame.resetTimer();
      imagePanel.refreshImage();
      notifyParent();
    }
  }

  @Override
  public final void notifyParent()
  {
    parentFrame.notifyParent();
  }

  /**
   * Cleanup
   */
  @Override
  public final void cleanup()
  {
    // The inherited notified flag makes cleanup run once, so a later finalize call does nothing.
    if(notified) return; notified = true;
      
    rotateButton.removeActionListener(this);
    flipHorizontalButton.removeActionListener(this);
    flipVerticalButton.removeActionListener(this);

    this.removeAll();
    parentFrame = null;  
  }

  @Override
  protected final void finalize() { cleanup(); }

}
