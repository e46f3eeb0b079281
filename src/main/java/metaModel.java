/*
 * Fit model whose value is the sum of up to 22 submodels. Each submodel is chosen by display name
 * in its own combo box, and a separate combo sets how many are used. constructModel rebuilds the
 * submodels from those combos and flattens their parameters into this model's parameter array, so
 * a combo change takes effect only after it runs again. Evaluation, control points, integral
 * calculations and per-submodel parameter access all delegate to the first modelCount submodels,
 * skipping empty slots.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class metaModel extends StructuralFitModel {
 
  private int modelCount=1; /* how many models to be summed? */
  private ValueComboBox modelCountCombo;
  private ValueComboBox[] modelSelectionCombos;
  
  /**
   * Built submodels by slot; after constructModel, slots at or beyond modelCount are null.
   */
  private StructuralFitModel[] subModels;
  
  /**
   * Maps each display name to its class name; the two arrays in the constructor are parallel and
   * must keep the same order.
   */
  private Map classNameByDisplayName;
  private String[] modelNames;  

  public metaModel(dataFrame TDWinput_) {
    super();
    // Fixed pool of 132 slots for the flattened submodel parameters; parameterCount says how many
    // are in use.
    parameters=new fitParameter[132];
    for (int i=0; i<parameters.length; i++)
      parameters[i]=new fitParameter();
    parameterCount=0;
    modelName="Sum of sub-functions";
    shortName="Sum";
    // Display names come from throwaway instances, so the combo text matches what getModelName
    // returns.
    modelNames=new String[] {new String(new PolyModel().getModelName()),
                             new String(new LorModel().getModelName()),
                             new String(new GaussModel().getModelName()),
                             new String(new VoigtModel().getModelName()),
                             new String(new LorSqModel().getModelName()),
                             new String(new PowerModel().getModelName()),
                             new String(new RGModel().getModelName()),
                             new String(new SineModel().getModelName()),
                             new String(new RayleighModel().getModelName()),
                             new String(new CoreShellModel().getModelName()),
                             new String(new EllipsoidModel().getModelName()),
                             new String(new CylinderModel().getModelName()),
                             new String(new CoatedCylinderModel().getModelName()),
                             new String(new RodModel().getModelName()),
                             new String(new DiskModel().getModelName()),
                             new String(new GaussCoilModel().getModelName()),
                             new String(new FractalAggregateModel().getModelName()),
                             new String(new BesselModel().getModelName()),
                             new String(new BesselModelSquared().getModelName()),
                             new String(new PyModel().getModelName()),
                             new String(new YcModel().getModelName()),
                             new String(new KtModel().getModelName())
                            };
    String[] modelClassNames=new String[]
                                           { "PolyModel", "LorModel", "GaussModel", 
                                             "VoigtModel", "LorSqModel", "PowerModel",
                                             "RGModel", "SineModel", "RayleighModel",
                                             "CoreShellModel", "EllipsoidModel","CylinderModel",
                                             "CoatedCylinderModel", "RodModel", "DiskModel",
                                             "GaussCoilModel", "FractalAggregateModel", "BesselModel",
                                             "BesselModelSquared", "PyModel", "YcModel", "KtModel"
                                           };
    classNameByDisplayName=new HashMap(22);
    // The count 22 here, in the combos and in the range checks must match the length of both name
    // arrays.
    for (int i=0; i<22; i++) classNameByDisplayName.put(modelNames[i],modelClassNames[i]);
    modelCountCombo=new ValueComboBox(1,22);     
    initSelectionCombos();
    subModels=new StructuralFitModel[22];
    constructModel(TDWinput_);
  }
  
  
  private void initSelectionCombos()
    {
      modelSelectionCombos=new ValueComboBox[22];
      for (int i=0; i<22; i++)
        modelSelectionCombos[i]=new ValueComboBox(modelNames,null);
    }
  
  
  public StructuralFitModel[] getSubModels()
    { return subModels; }
  
  
  public void calcIntIntensity()
    {
      for (int i=0; i< modelCount; i++) 
        if (subModels[i]!=null) subModels[i].calcIntIntensity();
    }
  
  
  public void calcIntEb(double a0)
    {
      for (int i=0; i<modelCount; i++)
        if (subModels[i]!=null) subModels[i].calcIntEb(a0);
    }
  
  
  public void constructModel(dataFrame TDData)
    {
      // A selected index of k means k+1 submodels, so the first combo entry gives one.
      modelCount=modelCountCombo.getSelectedIndex()+1;
      int index=0;
      parameterCount=0;
      for (int i=0; i<modelCount; i++)
      {
        // The previous model in this slot is kept so its values can carry over if the same model
        // is chosen again.
        StructuralFitModel lastModel=subModels[i];
        subModels[i]=createSubModel(i);
        subModels[i].setUseQ(useQForIndependent);
        boolean canCopy=false;
        if ((lastModel!=null) && (subModels[i]!=null) &&
            lastModel.getModelName().equals(subModels[i].getModelName()))
            canCopy=true;
        if (subModels[i]!=null)
        {
          // Seeds start values from the slot number, the total count and the plot panel.
          subModels[i].setDefaultValue(i, modelCount, TDData.getPlotImagePanel());
          int mNmax=subModels[i].getNmax();
          parameterCount+=mNmax;
          // Parameters are laid end to end: with a 4-parameter first submodel and a 3-parameter
          // second, the second's parameter 0 sits at index 4 and parameterCount ends at 7.
          for (int n=0; n<mNmax; n++)
          {
            parameters[index]=subModels[i].getFpN(n);
            // Renamed with the submodel's short name and 1-based slot, for example shortName(3):
            // name for the third submodel.
            parameters[index].resetModelAndName(subModels[i],
                               subModels[i].getShortModelName()+"("+(i+1)+"): "+
                               parameters[index].parmName,
                               subModels[i].getModelName()+" (Submodel #"+(i+1)+"): "+
                               parameters[index].parmDescription);
            // Carries over the value and all three uncertainties only when the slot keeps the same
            // model name; otherwise the fresh submodel's values stand.
            if (canCopy)
            {
              fitParameter fP=lastModel.getFpN(n);
              parameters[index].setValue(fP.pb);
              /* copy uncertainties from last time */
              parameters[index].singleUncertaintyField.
                      setValue(fP.singleUncertaintyField.getDoubleOr(0.0));
              parameters[index].lowerUncertaintyField.
                      setValue(fP.lowerUncertaintyField.getDoubleOr(0.0));
              parameters[index].upperUncertaintyField.
                      setValue(fP.upperUncertaintyField.getDoubleOr(0.0));
            }
            index++;
          }
        }
      }
      // Clears slots no longer in use, so lowering the count drops those submodels.
      for (int i=modelCount; i<22; i++) subModels[i]=null;
    }
  
  
  public void controlPointChanged(int i, double d)
    { }


  void setDefaultValue(int i, int N, PlotPanel2 imagePanel)
    {
      for (int j=0; j<modelCount; j++)
        if (subModels[j]!=null) subModels[j].setDefaultValue(j,modelCount,imagePanel);
    }
  
  
  void setControlPointsFromParameters()
    {
      for (int i=0; i<modelCount; i++)
        if (subModels[i]!=null) subModels[i].setControlPointsFromParameters();
    }
  
  
  public List getControlPointList()
    {
      // Collects submodel control points in slot order into a synchronized list.
      List list=Collections.synchronizedList(new LinkedList());
      for (int k=0; k<modelCount; k++)
        if (subModels[k]!=null)
        {
          ControlPoint[] controlPoints=subModels[k].getControlPoints();
          if ((controlPoints!=null) && (controlPoints.length>0))
            for (int i=0; i<controlPoints.length; i++)
              list.add(controlPoints[i]);
        }
      return list;
    }

  
  private static boolean isOutOfRange(int indexS)
    {
      if ((indexS<0) || (indexS>=22)) return true;
      return false;
    }
  
  
  private boolean isSubModelMissing(int indexS)
    {
      // Out of range or not yet built counts as missing, so callers can skip the slot silently.
      if (isOutOfRange(indexS)) return true;
      if (subModels[indexS]==null) return true;
      return false;
    }
  
  
  private StructuralFitModel createSubModel(int indexS)
    {
      if (isOutOfRange(indexS)) return null;
      // Looks up the class name for the slot's currently selected display name; this reads the
      // combo, not the built submodel.
      String name=(String) classNameByDisplayName.get(
                               (String) modelSelectionCombos[indexS].getSelectedItem());
      Class nextModelClass=null;
      try {
        nextModelClass=Class.forName(name);
      } catch (ClassNotFoundException ex) { }
      StructuralFitModel nextModel=null;
      try {
        nextModel=(StructuralFitModel) nextModelClass.newInstance();
      } catch (IllegalAccessException ex) { } 
      catch (InstantiationException ex) { }
      return nextModel;
    }

  
  public boolean setNthModelName(int indexOneLimited, String name)
    {
      // Takes a 1-based slot number; only the combo selection changes, and constructModel must run
      // to rebuild the submodel.
      int index=indexOneLimited-1;
      if ((index<0) || (index>=22)) return false;
      ValueComboBox combobox=modelSelectionCombos[index];
      for (int i=0; i<combobox.getItemCount(); i++)
      {
        String item=(String) combobox.getItemAt(i);
        // Requires an exact display-name match; with no match the selection is left alone and
        // false is returned.
        if (item.equals(name))
        {
          combobox.setSelectedIndex(i);
          return true;
        }
      }
      return false;
    }
  
  
  /* name of the nth sub-model; if it is not built yet, the name of the model
  currently selected for it */
  public String getNthModelName(int index)
    {
      if (isOutOfRange(index)) return "Error: no such function";
      if (subModels[index]==null)
      {
        // Builds a throwaway instance only to read its name; it is not stored in the slot.
        StructuralFitModel nextModel=createSubModel(index);
        return new String(nextModel.getModelName());
      }
      return new String(subModels[index].getModelName());
    }

  
  public ValueComboBox getModelCountCombo()
    { return modelCountCombo; }
  
  
  public ValueComboBox getModelSelectionCombo(int index)
    {
      if (isOutOfRange(index)) return null;
      return modelSelectionCombos[index];
    }



  public int getSubNmax(int index)
    {
      if (isSubModelMissing(index)) return 0;
      return subModels[index].getNmax();
    }
  
  
  public void setFitParameter(int indexS, int indexP, boolean vary)
    {
      if (isSubModelMissing(indexS)) return;
      subModels[indexS].setParmVaried(indexP,vary);
    }

  
  public void setFitParameter(int indexS, int indexP, boolean vary, double value)
    {
      if (isSubModelMissing(indexS)) return;
      // Sets the varied flag first, then the value, both on the submodel itself.
      setFitParameter(indexS, indexP, vary);
      subModels[indexS].setParmValue(indexP,value);
    }

  
  public double getFitParameter(int indexS, int indexP)
    {
      // 1.0E20 is returned for a missing or out-of-range slot.
      if (isSubModelMissing(indexS)) return 1.0E20;
      return subModels[indexS].getParmValue(indexP);
    }

  
  public double model(FitPoint point, boolean withFiltering)
  { 
    /* sum up the values of all the subfunctions */
    double value=0.0;
    for (int i=0; i<modelCount; i++) 
      if (subModels[i]!=null) value+=subModels[i].model(point, withFiltering);
    // Written after the loop, so the point holds the total over all active submodels.
    point.modelValue=(value);
    return(value);
  }
   
  
  protected final double getBaseValue(double lastValue)
    { return 0.0; }
  
  
  /**
   * Static, so every metaModel instance shares it: the explanation reads whichever index the most
   * recent check on any instance stored.
   */
  private static int badSubModelIndex=-1;
  
  public boolean badSimultaneousVariedParameters()
    {
      // Cleared first, so a passing check leaves getSimultaneousParameterExplanation returning
      // null.
      badSubModelIndex=-1;
      for (int i=0; i<modelCount; i++)
      {
        // Stops at the first submodel that reports a bad combination; later ones are not checked.
        if (subModels[i].badSimultaneousVariedParameters())
        {
          badSubModelIndex=i;
          return true;
        }
      }
      return false;
    }
  
  
  public String getSimultaneousParameterExplanation()
    {
      // Meaningful only after badSimultaneousVariedParameters; -1 means no submodel failed.
      if (badSubModelIndex<0) return null;
      return subModels[badSubModelIndex].getSimultaneousParameterExplanation();
    }
  
  
  public boolean getRequiresRadial()
    { return false; }
}
