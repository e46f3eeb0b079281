/*
 * A progress window with a message line, a percentage bar and an Abort button. Work code calls
 * initCloseKey once per finished step to advance the bar, calls setMessage to show status, and
 * polls the aborted flag, which the button sets. The window also gets a WindowClosingIgnorer
 * listener.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextArea;

public final class ProgressDialog extends DataWindow implements ActionListener {
    ProgressBar progressBar;
    private int totalSteps;
    private int completedSteps;
    private int lastPercent;
    JTextArea messageArea;
    TooltipButton abortButton;
    boolean aborted = false;

    public ProgressDialog(dataFrame frame, String title,
                           int steps) {
        super(title, WindowLayout.aboutLocation, WindowLayout.aboutSize, 0,
              true,
              "Abort", frame, false, false);
        // Clamping to at least one step stops the percentage in initCloseKey from dividing by
        // zero.
        totalSteps = steps;
        if (totalSteps <= 0) {
            totalSteps = 1;
        }
        this.addWindowListener(new WindowClosingIgnorer(this));

        GridPanel gridPanel = new GridPanel();
        gridPanel.setBounds(0, 0, this.getSize().width, this.getSize().height);
        gridPanel.setFill(GridBagConstraints.HORIZONTAL);
        gridPanel.setWeight(1, .1);
        gridPanel.setInsets(new Insets(2, 2, 2, 2));
        // Spacer labels in columns 0 and 3 frame the two middle columns that hold the message, the
        // bar and the button.
        gridPanel.addComponentAtPositionAndWidth(GridPanel.createSpacer(), 0, 0, 1);
        gridPanel.addComponentAtPositionAndWidth(GridPanel.createSpacer(), 3, 0, 1);

        messageArea = new JTextArea();
        messageArea.setEditable(false);
        messageArea.setFont(FontSet.plainFontMedium);
        messageArea.setText("         ");
        Dimension dimension = new Dimension(500, 25);
        messageArea.setPreferredSize(dimension);
        messageArea.setMinimumSize(dimension);
        gridPanel.addComponentAtPositionAndWidth(messageArea, 1, 0, 2);

        progressBar = new ProgressBar();
        progressBar.setValue(0);
        completedSteps = 0;
        lastPercent = 0;
        // Added without a width, so it takes the width of 2 left in the shared constraints by the
        // message area and spans both middle columns.
        gridPanel.addComponentAtPosition(progressBar, 1, 1);

        abortButton = new TooltipButton("Abort", "Cancel action");
        abortButton.addActionListener(this);
        abortButton.setMaximumSize(abortButton.getMinimumSize());
        gridPanel.addComponentAtPositionAndWidth(abortButton, 1, 2, 1);
        gridPanel.addComponentAtPositionAndWidth(GridPanel.createSpacer(), 2, 2, 1);

        gridPanel.addSpaceAtBottom();

        getContentPane().add(gridPanel);
        implementThisWindow(false);
        setVisible(true);
    }

    public final void initCloseKey() {
        completedSteps++;
        // Integer percent: with 3 steps it goes 33, 66, 100. With 400 steps the bar changes only
        // every fourth step.
        int currentPercent = ((100 * completedSteps) / totalSteps);
        if (currentPercent > lastPercent) {
            lastPercent = currentPercent;
            progressBar.setValue(lastPercent);
        }
    }

    public final void setMessage(String message) {
        messageArea.setText(message);
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        if (source==abortButton) {
            // This only records the request; the running work must check aborted and stop on its
            // own.
            aborted = true;
        }
    }
}
