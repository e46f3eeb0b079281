/*
 * Menu action that asks the owning menu bar's frame to show its calculator; it keeps no state of
 * its own.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the calculator.
 */

final class ShowCalculatorListener implements ActionListener {
    private DataFrameMenuBar owner;

    ShowCalculatorListener( DataFrameMenuBar mb ) {
        this.owner = mb;
    }

    @Override
    public final void actionPerformed( ActionEvent ae ) {
    	this.owner.frame.showCalculator();
    }
}
