import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Provides the base for one step in a chain of wizard dialogs; each step is a panel inside its own
 * DataWindow, linked to the previous step by parentWizard and to the next by childWizard. Request
 * flags for back, next, cancel and finish are consumed in checkFlags, which then recurses into the
 * child. Cancel and finish travel along the links, and each step ends in cleanup, which runs once
 * and detaches listeners and references.
 */
public abstract class SqWizard extends FramePanel implements ActionListener, FocusListener, MouseListener 
{
	private TooltipButton backButton,
				   finishButton;

	protected TooltipButton cancelButton, 
				   nextButton;

	protected DataWindow frame;

	protected boolean backRequested = false,
				   cancelRequested = false,
				   nextRequested = false,
				   finishRequested = false;

	private SqWizard parentWizard;

	protected SqWizard childWizard;

	protected GridPanel contentPanel;

	private GridPanel buttonPanel;

	private boolean isFinalStep;

	private ActionListener backListener, cancelListener, finishListener,
					   nextListener;

	protected WizardFactory settings;
	protected SqCalib calibration;

	public SqWizard(){}	// must only call initialize after

	public SqWizard(dataFrame theFrame,SqWizard theParent, boolean isFinal)
		{ initialize(theFrame,theParent,isFinal);	
		}

	public void initialize(dataFrame theFrame,SqWizard theParent, boolean isFinal)
		{ owner = theFrame;
		  this.parentWizard = theParent;
		  isFinalStep = isFinal;
		} 

	public void initialize(dataFrame theFrame,SqWizard theParent, boolean isFinal,
					  SqCalib theCalibration, WizardFactory s)
		{ initialize(theFrame,theParent, isFinal);
		  calibration = theCalibration;
		  settings = s;
		}

	/**
	 * The registration dialog is accepted but not kept; only the three common values are stored.
	 */
	public void initialize(dataFrame theFrame,SqWizard theParent, boolean isFinal,
				RegistrationDialog reg)
		{ initialize(theFrame,theParent,isFinal);
		}

	/**
	 * initContent runs before the panel is laid out. contentPanel must exist before addControls,
	 * because addLabel and addNumberField place their components into it.
	 */
	protected final void buildWindow()
		{ frame  = new DataWindow(getDialogTitle(),	
			WindowLayout.minimalLocation, WindowLayout.minimalSize,
				 0, true, "none", owner, true, false);
		 
		  frame.setLocation(owner.getWizardFrameLocation());
		  frame.addComponentListener(new WizardMoveListener(this));
		  
		  initContent();
		  frame.addWindowListener(new WizardCloseListener(this));
		  frame.getGlassPane().addMouseListener(this);
		 
		  int w = frame.getBounds().width, h = frame.getBounds().height; 
		  // Makes the panel smaller than the frame: by 60 pixels off a Mac and by 2 on a Mac, so a
		  // 400-pixel-high frame gives a 340-pixel panel elsewhere.
		  if(!owner.isMac())h -= 60;
		  else h -= 2;
		  this.setBounds(0,0,w,h);
		  setAnchor(18);
		  setWeight(0.3,0.3);

// UPPER TILE: CONTENT		  
		  setInsets(new Insets(1,1,1,1));
		  contentPanel = new GridPanel(1.0,0.1,1,10);
		  addControls();
		  addComponentAtPositionAndWidth(contentPanel,0,0,3);
		 
//LOWER TILE: BUTTONS
		  buttonPanel = new GridPanel(1.0,0.1,1,10);
		  backButton = new TooltipButton("Back","Return to previous item"); 
		  // A root step has nowhere to return to, so Back starts disabled.
		  if(parentWizard == null)backButton.setEnabled(false);
		  buttonPanel.addComponentAtPosition(backButton,0,0);
		  backListener = new WizardOkListener(this);
		  backButton.addActionListener(backListener);

		  cancelButton = new TooltipButton("Cancel","Abort wizard");
		  buttonPanel.addComponentAtPosition(cancelButton,1,0);
		  cancelListener = new WizardAFlagListener(this);
		  cancelButton.addActionListener(cancelListener);

		  // A step shows either Finish in column 2 or Next in column 3, never both, so one of
		  // finishButton and nextButton stays null and cleanup checks each.
		  if(isFinalStep)
			{ finishButton = new TooltipButton("Finish","Conclude actions");
			  buttonPanel.addComponentAtPosition(finishButton,2,0);
		   	  finishListener = new WizardDFlagListener(this);
			  finishButton.addActionListener(finishListener);
			}
		  else { nextButton = new TooltipButton("Next","Next item");
			 buttonPanel.addComponentAtPosition(nextButton,3,0);
		   	 nextListener = new WizardCFlagListener(this);
			 nextButton.addActionListener(nextListener);
			}
		  addComponentAtPositionAndWidth(buttonPanel,0,1,3); 
	      	  addSpaceAtBottom();	
		  frame.getContentPane().add(this);
	     
		  showWindow();
		}

	public abstract void localNotifyReturned();
	
	/**
	 * Called on the parent when its child goes back: the parent's window reappears, its hook runs,
	 * and the child link is dropped.
	 */
	public void notifyReturned()
		{ showWindow();
		  localNotifyReturned();
		  childWizard = null;
		}

	protected abstract String getDialogTitle();

	protected abstract void addControls();

	public abstract void localExecuteFinishedAction();

	/**
	 * Local finish actions run from this step upward through every ancestor, while cleanup runs as
	 * the calls unwind, root first.
	 */
	public void executeFinishedAction()
		{ localExecuteFinishedAction();
		  SqWizard theParent = this;
		  frame.hideWindow();
		  if(parentWizard!=null) parentWizard.executeFinishedAction();
		  cleanup();
		}

	protected abstract void onNext();

	protected abstract void initContent();

	protected abstract void handleAction(Object object);

	public void actionPerformed(ActionEvent event)
		{ handleAction(event.getSource());
		}

	public void focusGained(FocusEvent theFocusEvent) {}

	/**
	 * Losing focus is treated like an action, so an edit in a number field reaches handleAction
	 * even without Enter.
	 */
	public void focusLost(FocusEvent theFocusEvent)
		{ handleAction(theFocusEvent.getSource());
		}

	public void reGainFocus()
		{ localReGainFocus();
		  if(childWizard != null) childWizard.reGainFocus();
		}

	public abstract void localReGainFocus();

	public String getTitle()
		{ return frame.getTitle();}

	/**
	 * A click on the glass pane tells the owner that this wizard's frame, identified by its title,
	 * was selected.
	 */
	public void mouseClicked(MouseEvent e) 
		{  if(e == null) return;
		   if(e.getSource() == frame.getGlassPane()) owner.notifyFrameSelected(getTitle()); 
		}

	public void mousePressed(MouseEvent e) 
		{  if(e == null) return;
		   if(e.getSource() == frame.getGlassPane()) owner.notifyFrameSelected(getTitle()); 
		}
	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}	
	
	protected abstract void pollUpdates();
	
	private void showWindow()
		{ frame.setVisible(true);
	      owner.implementNewWindow(getTitle(),frame);
	      owner.notifyFrameSelected(getTitle(),false);
		}

	/**
	 * Walks down to the deepest open step before closing anything.
	 */
	public void notifyCancelled()
		{ if(childWizard != null)
		    { childWizard.notifyCancelled();
			  return;
			}
		  parentNotifyCancelled(); // closes from bottom up
		}

	/**
	 * Windows are hidden from this step up to the root, and cleanup runs as the calls unwind, root
	 * first.
	 */
	public void parentNotifyCancelled()
		{ localNotifyCancelled();
		  SqWizard theParent = this; 
		  frame.hideWindow();
		  if(parentWizard!=null) parentWizard.parentNotifyCancelled();
		  childWizard = null;
		  cleanup();
		}

	public abstract void localNotifyCancelled();

	public abstract void localBackButtonAction();

	/**
	 * Does nothing once cleanup has set notified. Any pending request resets the owner's timer.
	 * Cancel takes precedence over back, which takes precedence over next and finish, and each
	 * flag is cleared before it is acted on, so a repeated call does not act twice.
	 */
	public void checkFlags()
		{ if(notified == true) return;
		  if(cancelRequested ||backRequested || nextRequested || finishRequested) 
		  	owner.resetTimer();

	 	  if(cancelRequested)
			{ cancelRequested = false;
			  notifyCancelled();
			  return;
			}

		  if(backRequested)
			{ backRequested = false;
			  localBackButtonAction();
			  SqWizard theParent = this; 
			  // Going back cleans this step up for good; the parent reappears through
			  // notifyReturned.
			  frame.hideWindow();
			  if(parentWizard!=null) parentWizard.notifyReturned();
			  cleanup();
			  return;
			}

		  if(nextRequested||finishRequested)
			{ if(nextRequested)
				{ nextRequested = false;
				  SqWizard theParent = this; 
				  SqWizard theChild = this; 
				  // Next only hides this step without cleaning it up, so it can reappear later
				  // through notifyReturned.
				  frame.hideWindow();
				  onNext();
				}
			  if(finishRequested)
				{ finishRequested = false;
				  executeFinishedAction();
				}
			}
			
		  pollUpdates();	
		  if(childWizard != null) childWizard.checkFlags();
		}
	

	public abstract void notifyParent();

	protected abstract void releaseResources();

	public void sqReset()
		{ localSqReset();
		  if(childWizard != null)childWizard.sqReset();
		}

	protected abstract void localSqReset();

	protected final StyledLabel addLabel(String theText,int theX,int theY, int theWidth)
		{ StyledLabel theLabel = new StyledLabel(theText);
		  theLabel.setFont(FontSet.plainFontMedium);
		  contentPanel.addComponentAtPositionAndWidth(theLabel,theX,theY,theWidth);
		  return theLabel;
		}

	protected final StyledLabel addLabelWithTip(String theText,String theTip,int theX,int theY, int theWidth)
		{ StyledLabel theLabel = addLabel(theText, theX, theY, theWidth);
		  theLabel.setToolTipText(theTip);
		  return theLabel;
		}

	/**
	 * Pins the field's maximum size to its preferred size. This wizard listens for both Enter and
	 * focus loss, so either one commits through handleAction.
	 */
	protected final FormattedNumberField addNumberField(double theValue,String theDisplayFormat,int theX,int theY)
		{ FormattedNumberField theField = new FormattedNumberField(theValue,5,theDisplayFormat,"1.5418e+00");
	  	  theField.setMaximumSize(theField.getPreferredSize());
		  theField.addActionListener(this);
		  theField.addFocusListener(this);
		  contentPanel.addComponentAtPosition(theField,theX,theY); 
		  return theField;
		}

	/**
	 * Runs at most once, guarded by notified. It needs frame, contentPanel and buttonPanel from
	 * buildWindow, and it calls releaseResources before listeners and links are dropped.
	 */
	public void cleanup()
		{ if(notified == true) return ;
		  notified = true;
		  disposed = true;
		  SqWizard theParent = this;
		  frame.hideWindow();
		  releaseResources();
		  frame.getGlassPane().removeMouseListener(this);
		  if(backButton != null) backButton.removeActionListener(backListener);
		  if(cancelButton != null) cancelButton.removeActionListener(cancelListener);
		  if(finishButton != null) finishButton.removeActionListener(finishListener);
		  if(nextButton != null) nextButton.removeActionListener(nextListener);
		  backButton = null;
		  cancelButton = null;
		  finishButton = null;
		  nextButton = null;
		  owner = null;
		  parentWizard = null;
		  childWizard = null;
		  settings = null;
		  calibration = null;
		  contentPanel.removeAll();
		  contentPanel = null;
		  buttonPanel.removeAll();
		  buttonPanel = null;
		  removeAll();
		}
}
