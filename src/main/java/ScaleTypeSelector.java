/*
 * Builds a small panel for choosing linear or logarithmic scaling of one axis: a title label
 * followed by Linear and Log radio buttons in one ButtonGroup, so choosing one deselects the
 * other. Instances come only from the X-axis and Y-axis factories, which pass the title, and
 * Linear starts selected. After cleanup the buttons are gone, so the enabling and selecting
 * methods must not be called.
 */
import java.awt.GridBagConstraints;

import javax.swing.ButtonGroup;

final class ScaleTypeSelector extends LogWindowBase {
    private ButtonGroup group;
    private RadioOption linearButton;
    RadioOption logButton;
    private StyledLabel titleLabel;
    
    private ScaleTypeSelector(String title) {
        this.setFill(GridBagConstraints.HORIZONTAL);
        this.setAnchor(GridBagConstraints.CENTER);
        this.setWeight(0.1,0.1);
        this.setInsets(standardInsets);
        this.group = new ButtonGroup();
        titleLabel = new StyledLabel(title);
        this.addComponentAtPositionAndWidth(titleLabel, 0,0,1);
        String separator = " ";
        // With the title "X-Axis" the buttons get the second texts "Linear X-Axis" and "Log
        // X-Axis".
        linearButton = new RadioOption("Linear", "Linear"+separator+title, true, group);
        this.addComponentAtPositionAndWidth(this.linearButton, 1, 0, 1);
        logButton = new RadioOption("Log", "Log"+separator+title, false,  group);
        this.addComponentAtPositionAndWidth(this.logButton, 2, 0, 1);
    }
    
    public final void setButtonsEnabled(boolean enabled) {
        linearButton.setEnabled(enabled);
        logButton.setEnabled(enabled);
    }    
    
    @Override
    public final void setToolTipText(String tip) {
       titleLabel.setToolTipText(tip);
    }
    
    public static ScaleTypeSelector createXAxis() {
        return new ScaleTypeSelector("X-Axis");
    }
    
    public static ScaleTypeSelector createYAxis() {
        return new ScaleTypeSelector("Y-Axis");
    }
    
    public final void selectLinear() {
        this.linearButton.setSelected(true);
    }
    
    public final void selectLog() {
        this.logButton.setSelected(true);
    }
    
   @Override
   public final void notifyParent() {
   }
   
   @Override
   public final void cleanup() {
       // The inherited notified flag makes repeated cleanup calls return at once.
       if(notified)
           return;
       notified = true;
       linearButton = null;
       logButton = null;
       group = null;
   }
    
}
