/**
* fitModel is the base abstract class used to derive specific models
* for the fitting algorithms.
*/

public abstract class fitModel {

  /**
   * Number of entries in parameters that are in use; index checks use this count, not the array
   * length.
   */
  protected int parameterCount = 0;
  protected fitParameter parameters[];
  public fitParameter amplitudeParameter;
  public fitParameter widthParameter;
  public fitParameter sharpnessParameter;
  protected String modelName;
  protected String shortName;
  public boolean intensitySharpnessMode = false;
  public boolean useQForIndependent = false;

  /**
   * Computes the model value at one fit point; subclasses decide what IO_ONLY changes.
   */
  abstract double model(FitPoint fp, boolean IO_ONLY);
  abstract void calcIntIntensity();
  abstract void calcIntEb(double ssq);
  /**
   * Subclasses report when the chosen set of varied parameters cannot be fitted together.
   */
  abstract boolean badSimultaneousVariedParameters();
  abstract String getSimultaneousParameterExplanation();
    
  /**
  * Get the number of parameters in this model.
  *
  * @return the number of parameters in this model
  */
  public int getNmax() {
    return parameterCount;
  }

  /**
  * Retrieve the fitParameter for the Nth parameter
  *
  * @param n the index of parameter to retrieve
  * @return the fitParameter object for that parameter, null if error
  */
  public fitParameter getFpN (int n) {
    // Returns null for a bad index instead of throwing.
    if (!isValidIndex(n)) return null;
    try { return parameters[n]; } catch (IndexOutOfBoundsException e) { return null; }
  }

  public fitParameter[] getFpArray () {
    if (parameters == null) return null;
    // Returns the internal array itself, so callers can change the model's parameters.
    return parameters;
  }


  /**
  * Sets the value of the Nth parameter
  * @param n index
  * @param value value of chosen parameter
  *
  */
  public void setParmValue (int n, double value) {
    if (!isValidIndex(n)) return;
    try {
      parameters[n].setValue(value);
    } catch (IndexOutOfBoundsException e) {}
  }

  /**
  * Sets whether the Nth parameter is varied
  * @param n index
  * @param value true if the chosen parameter is varied
  *
  */
  public void setParmVaried (int n, boolean value) {
    if (!isValidIndex(n)) return;
    try {
      parameters[n].setVarySelected(value);
    } catch (IndexOutOfBoundsException e) {}
  }

  /**
  * Gets whether the Nth parameter is varied
  * @param n index
  * @return true if the chosen parameter is varied
  *
  */
  public boolean getParmVaried (int n) {
    if (!isValidIndex(n)) return false;
    // Unlike the other accessors this has no catch, so it relies on the parameterCount check
    // alone.
    return parameters[n].getVarySelected();
  }
  
  /**
  * Retrieve the value of the Nth parameter
  *
  * @param n the index of parameter to retrieve
  * @return the value of the Nth parameter
  */
  public double getParmValue (int n) {
    // A bad index returns 0.0, which looks the same as a real zero value.
    if (!isValidIndex(n)) return 0.0;
    // Returns the raw pb field.
    try { return parameters[n].pb; } catch (IndexOutOfBoundsException e) { return 0.0; }
  }


  /**
   * Pull contents from the fields into fitParameter values.
   */
  public void getValuesFromFields () {
    // All loops cover parameterCount entries and expect each to be non-null.
    for (int n=0; n<parameterCount; n++) {
      parameters[n].getValuesFromFields();
    }
  }

  /**
   * Get the previous values of all parameters from their fields.
   */
  public void getPreviousValuesFromFields () {
    for (int n=0; n<parameterCount; n++) {
      parameters[n].getPreviousValuesFromFields();
    }
  }

  /**
  * Back up all parameter values.
  */
  public void backupParameter () {
    for (int n=0; n<parameterCount; n++) {
      parameters[n].backupParameter();
    }
  }

  /**
   * Undoes backupParameter for every parameter.
   */
  public void restoreParameter () {
    for (int n=0; n<parameterCount; n++) {
      parameters[n].restoreParameter();
    }
  }

  public String getModelName() {
    return modelName;
  }

  public String getShortModelName() {
    return shortName;
  }


  abstract boolean getRequiresRadial();

  // ----------------------- private methods

  /**
  * True if the parameter index is within the bounds of the parameters array.
  *
  * @param n the index
  * @return true if the given index is valid
  */
  private boolean isValidIndex (int n) {
    if (parameters == null) return false;
    // An index is valid only when it is from 0 to parameterCount - 1.
    if (n<0 || n>=parameterCount) return false;
    return true;
  }

  public void setUseQ(boolean useQ) {
    useQForIndependent = useQ;
  }

}//end fitModel class
