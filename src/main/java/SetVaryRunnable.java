final class SetVaryRunnable implements Runnable {
    /** Construct runnable object.
     * @param fP fitParameter object to have varyCheckbox initialized.
     */
    SetVaryRunnable(fitParameter fP) {
        super();
        parameter = fP;
    }

    /** Implement run method.
     * Set the selection state of the allowToVary check box
     * to the value stored in the relevant parameter.
     */
    @Override
    public final void run() {
        // The flag is read when the task runs, not when it is constructed.
        parameter.varyCheckBox.setSelected(parameter.isAllowedToVary);
    }
    /** The parameter this runnable is acting on. */
    private fitParameter parameter;
}
