import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Runs a command file by looking up each command's handler name in a map and invoking that method
 * by reflection. All handlers share the parsed tokens, the usage text and the result message held
 * in fields. Only one command can be in progress at a time, and a nested run started by
 * RESTOREFITENVIRONMENT overwrites those fields.
 */
public class SqBatchReader extends BatchCommandBase
{
   /**
    * Handlers rely on parseInteger and parseNumber throwing NumberFormatException on bad text.
    * Each handler catches it and returns false so that the usage line is shown.
    */
   private NumberFormatter numberParser = new NumberFormatter ( 5 ) ;

   //  Arguments are parsed from the command line and stored here
   private String [] tokens ;
   //  Number of tokens in this line, actual data may still be null
   private int tokenCount ;
   //  Map relating single commands with method names
   private Map commandHandlers ;
   //  Map restricted to the fit-related commands
   private Map fitCommandHandlers ;

   //  Current entire input line
   private String currentCommandText = "" ;
   //  Sytax for informational purposes
   private String usageText = "" ;
   //  Message when command completes successfully
   private String resultMessage = "" ;
   //  Command input file
   private String commandFileName = null ;
   //  This is boilerplate
   private String setToText = " Set to " ; 

   /**
    * Constructor does nothing but set up space for the tokens.
    * @param requestingFrame  The calling application
   */
   public SqBatchReader ( dataFrame requestingFrame )
   {
      // frame is a BatchCommandBase field. No command file is chosen yet, so getFileName returns
      // null until openInputFile picks one.
      super ();
      // Fifteen slots cap a command at fifteen tokens, counting the command name, and text after
      // the fifteenth is dropped without notice. PLOT reads up to index 12, so it needs thirteen
      // of them.
      tokens = new String [15] ;
      tokenCount = 0 ;
      //
      frame = requestingFrame ;
   }

   /**
    * Find components, ignoring leading blanks.  An argument
    * enclosed in quotes may contain blanks; the quotes are
    * not part of the token.
    * @param args  The string obtained from the input file
    * @return The number tokens found
   */
   private int tokenize ( String args )
   {
      //  Need to remove leading blanks.
      String remains = args.trim () ;
      //  Arguments might have quoted blanks--throw away quotes
      int blankPos ;
      //  Ensure that all names are null, so that the return argument
      //    properly indicates the number of items found
      for ( int tokenNumber = 0; tokenNumber < tokens.length ;
            ++ tokenNumber )
      {
         // Only the slot being filled is cleared here. When a line has fewer tokens than an
         // earlier one, the slots past the returned count can still hold the earlier line's text,
         // so read tokens only below tokenCount.
         tokens [ tokenNumber ] = null ;
         //  If the string is exhausted we are done
         int length = remains.length () ;
         if ( length <= 0 )
            return tokenNumber ;
         // A token that starts with a quote runs to the next quote. For example, SETMODEL 1 "two
         // words" gives three tokens, the last being two words without the quotes. A quote inside
         // a token has no special meaning, and with no closing quote the rest of the line becomes
         // one token.
         if ( remains.charAt ( 0 ) != '"' )
            blankPos = remains.indexOf ( ' ' ) ;
         else
         {
            //  Remove the initial quote, find the terminating quote
            remains = remains.substring ( 1 ) ;
            length = remains.length () ;
            // A lone quote at the very end of the line adds no token.
            if ( length <= 0 )
               return tokenNumber ;
            // Quoted tokens are trimmed too, so " a " gives a. An empty pair of quotes gives an
            // empty token that still counts toward the total.
            blankPos = remains.indexOf ( '"' ) ;
         }
         //  This is becoming the return value
         if ( blankPos >= 0 )
            tokens [ tokenNumber ] = remains.substring ( 0, blankPos
                  ).trim () ;
         else
            tokens [ tokenNumber ] = remains.trim () ;
         //  If that was all, return, but if only a blank was trimmed
         //    continue the loop
         if ( blankPos < 0 )
            return tokenNumber + 1 ;
         // Trimming here collapses runs of blanks between tokens. Only the space character splits
         // tokens: a tab or line break between two words leaves them in one token, although trim
         // removes such characters at either end.
         remains = remains.substring ( blankPos + 1 ).trim () ;
      }
      // Reached when the fifteenth token was followed by a separator; anything after it is
      // ignored.
      return tokens.length ;
   }
   /**
    * Called when the user requests an input (command) file.
    * It only opens the dialog and sets the file name
    * for later use, but doesn't do anything with it.
   */
   public void openInputFile ()
   {
      // Cleared first so that a cancelled or failed choice does not leave an earlier file
      // selected; a later run then reports Command Canceled.
      commandFileName  = null ;
      FileDialogHelper selectDialog = frame.getSqFile () ;
      if ( selectDialog.openFile ( "Choose command file", null ) )
         commandFileName = selectDialog.getSelectedFilePath () ;
      else
         showRedLog ( selectDialog.errorMessage ) ;		
   } 
   /**
    * Retrieves the command file name in case it is needed elsewhere,
    * as by batch file commands
    * @return The input command file name
    */
   public String getFileName ()
   {
      // Null until openInputFile has chosen a file, and null again after a cancelled choice.
      return commandFileName ;
   }
   /**
    * This routine can "fake" a user request to read commands
    * from the currently selected command file.  The file
    * may have been selected by the user or by a batch command.
    * The batch processing again is done by this class
    * @param fitCommandsOnly whether only the fit-related commands
    *    are accepted
   */
   public void executeFromInput ( boolean fitCommandsOnly )
   {
      //  Idempotent trick to get this map done only once
      //    on first call after window opening
      if ( commandHandlers == null )
      {
         //  All batch commands for this program.
         commandHandlers = new HashMap ( 100 ) ;
         //  Most commands in this object make the Image Panel
         //    visible at some point.
         //
         //  This command allows comments to be placed
         //     in the command file.
         commandHandlers.put ( "COMMENT", "commandComment" ) ;
         //
         //  This commands allow selection of parameter values in 
         //    the Fit Panel.
         commandHandlers.put ( "SETFITPARAMETER", 
         "commandSetFitParameter" ) ;
         //
         // (Re)define beam center
         commandHandlers.put ( "BEAMCEN", "commandBeamCen" ) ;
         //
         // (Re)define zoom center
         commandHandlers.put ( "ZOOMCEN", "commandZoomCen" ) ;
         //
         // Define 2theta range of data
         commandHandlers.put ( "TWOTHETARANGE", "commandTwoThetaRange" ) ;
         //
         //  The next commands allow either saving data or
         //    printing it.
         commandHandlers.put ( "PRINT", "commandPrint" ) ;
         //
         commandHandlers.put ( "SAVEDATA", "commandSaveData" ) ;
         //
         commandHandlers.put ( "SAVEDATAASTIFF", "commandSaveDataAsTiff" ) ;
         //
         commandHandlers.put ( "SAVEPLOT", "commandSavePlot" ) ;
         //
         commandHandlers.put ( "EXPORTPLOT", "commandExportPlot" ) ;
         //
         commandHandlers.put ( "SELECTREGION", "commandSelectRegion" ) ;
         //
         //  This command shows the 1D plot.
         commandHandlers.put ( "PLOT", "commandPlot" ) ;
         //
         //  This just changes the range of a plot axis
         commandHandlers.put ( "AXISRANGE", "commandAxisRange" ) ;
         //
         commandHandlers.put ( "DEZING", "commandDezing" ) ;
         //
         commandHandlers.put ( "LAMBDA", "commandLambda" ) ;
         //
         commandHandlers.put ( "LENGTH", "commandLength" ) ;
         //
         commandHandlers.put ( "CHIOFFSET", "commandChiOffset" ) ;
         //
         //  These commands affect data binning and 
         //    statistical goodness of fit.
         commandHandlers.put ( "CALCSTATISTICS", 
         "commandCalcStatistics" ) ;
         //  Saves bins in statistics dialog to a file
         commandHandlers.put ( "SAVESTATISTICS", 
         "commandSaveStatistics" ) ;
         //
         //  Saves parameters from the fit panel to a file
         commandHandlers.put ( "SAVEFITPARAMETERS", 
         "commandSaveFitParameters" ) ;
         //  Sets number of range bins
         commandHandlers.put ( "NUMSTATBINS", "commandNumStatBins" ) ;
         //  Set a bin  in the range bin dialog.
         commandHandlers.put ( "SETSTATBIN", "commandSetStatBin" ) ;
         //
         //  All these commands affect image values
         //  Most require the image to be shown
         //  Sets a Q-range
         commandHandlers.put ( "QRANGE", "commandQrange" ) ;
         //
         commandHandlers.put ( "DIAMETER", "commandDiameter" ) ;
         //
         commandHandlers.put ( "PIXELSIZE", "commandPixel" ) ;
         //
         commandHandlers.put ( "READIN", "commandReadin" ) ;
         //
         commandHandlers.put ( "READFILE", "commandReadfile" ) ;
         //
         commandHandlers.put ( "ROTATE", "commandRotate" ) ;
         //
         commandHandlers.put ( "FLIPHORIZONTAL", "commandFlipHorizontal" ) ;
         //
         commandHandlers.put ( "FLIPVERTICAL", "commandFlipVertical" ) ;
         //
         commandHandlers.put ( "SMOOTH", "commandSmooth" ) ;
         //
         commandHandlers.put ( "HORIZSYM", "commandHorizSym" ) ;
         //
         commandHandlers.put ( "VERTSYM", "commandVertSym" ) ;
         //
         commandHandlers.put ( "INVERTSYM", "commandInvertSym" ) ;
         //
         commandHandlers.put ( "TILT", "commandTilt" ) ;
         //
         //  The following commands affect the display of the image
         //    or the plot.  The image may have to be shown.
         //  Either the image panel or the plot panel 
         //    (showing a 1D plot) may have to be shown, depending on
         //    whether the image or plot is being changed.
         commandHandlers.put ( "SAVEIMAGE", "commandSaveImage" ) ;
         //
         // This command saves the plot image
         commandHandlers.put ( "SAVEPLOTIMAGE", "commandSavePlotImage" ) ;
         //
         commandHandlers.put ( "SETCOLOR", "commandSetColor" ) ;
         //
         commandHandlers.put ( "RECALCIMAGE", "commandRecalcImage" ) ;
         //
         commandHandlers.put ( "MAXVALUE", "commandMaxValue" ) ;
         //
         commandHandlers.put ( "MINVALUE", "commandMinValue" ) ;
         //
         commandHandlers.put ( "CONTRAST", "commandContrast" ) ;
         //
         commandHandlers.put ( "LINEARSCALE", "commandLinearScale" ) ;
         //
         commandHandlers.put ( "LOGSCALE", "commandLogScale" ) ;
         //
         commandHandlers.put ( "CONTOURSCALE", "commandContourScale" ) ;
         //
         commandHandlers.put ( "CONDENSE", "commandCondense" ) ;
         //
         commandHandlers.put ( "NCONTOUR", "commandNContour" ) ;
         //
         //  These command affect data fitting.
         //  Set number of models
         commandHandlers.put ( "NMODELS", "commandNModels" ) ;
         //  Sets a model to certain function
         commandHandlers.put ( "SETMODEL", "commandSetModel" ) ;
         //  Constructs the fit model
         commandHandlers.put ( "CONSTRUCTMODEL", "commandConstructModel" ) ;
         //  Fit plot data to current model
         commandHandlers.put ( "DOFIT", "commandDoFit" ) ;
         //  Just apply current model to plot data
         commandHandlers.put ( "APPLYFIT", "commandApplyFit" ) ;
         //  Choose whether the fit should be versus q
         commandHandlers.put ( "FITVSQ", "commandFitVersusQ" ) ;
         //
         commandHandlers.put ( "SETCONTOUR", "commandSetContour" ) ;
         //
         commandHandlers.put ( "ZOOM", "commandZoom" ) ;
         //
         commandHandlers.put ( "DETECTORAZIMUTH", 
         "commandDetectorAzimuth" ) ;
         //
         commandHandlers.put ( "AZIMUTH", "commandAzimuth" ) ;
         //
         commandHandlers.put ( "DETECTORTWOTHETA", "commandDetectorTwoTheta" ) ;
         //
         commandHandlers.put ( "SETMARKERINDEX", "commandMarkerSize" ) ;
         //
         commandHandlers.put ( "SETMARKERTYPE", "commandMarkerType" ) ;
         //
         commandHandlers.put ( "SETINTENSITYEXPONENT", "commandExponent" ) ;
         //
         commandHandlers.put ( "SETANTIALIAS", "commandSetAntiAlias" ) ;
         //
         //  Currently does nothing but return a message
         commandHandlers.put ( "FILESWAP", "commandFSwap" ) ;
         //
         commandHandlers.put ( "SETGRID", "commandSetGrid" ) ;
         //
         commandHandlers.put ( "SAVEOVERLAY", "commandSaveOverlay" ) ;
         //
         commandHandlers.put ( "WRITEFILENAME", "commandWriteName" ) ;
         //
         //
         commandHandlers.put ( "GRIDINCREMENTS", "commandGridIncrement" ) ;
         //
         commandHandlers.put ( "FORCEGRID", "commandForceGrid" ) ;
         //  This command just reads data from a 1D text file and
         //    shows the 1D plot
         commandHandlers.put ( "IMPORT1D", "commandImportOneD" ) ;
         //
         commandHandlers.put ( "INITIALIZEMOVIE", "commandInitializeMovie" ) ;
         //
         commandHandlers.put ( "ADDMOVIEFRAME", "commandAddMovieFrame" ) ;
         //
         commandHandlers.put ( "PLAYMOVIE", "commandPlayMovie" ) ;
         //
         commandHandlers.put ( "SAVEMOVIE", "commandSaveMovie" ) ;
         //  Sets number of image masks
         commandHandlers.put ( "NMASK", "commandNMask" ) ;
         //  Sets mask for current mask number
         commandHandlers.put ( "MASK", "commandMask" ) ;
         //  Applies defined masks
         commandHandlers.put ( "APPLYMASK", "commandApplyMask" ) ;
         //
         commandHandlers.put ( "2DFFT", "command2DFft" ) ;
         //
         //  Allows enabling and disabling of image drawing
         commandHandlers.put ( "IMAGEDISPLAYENABLE", "commandImageDisplayEnable" ) ;
         //
         commandHandlers.put ( "IMAGEAUTORECALCENABLE", "commandSetImageRecalculable" ) ;
         //  Allows changing the thickness of the data plot lines
         commandHandlers.put ( "SETLINEWIDTH", "comandLineWidth" ) ;
         //
         commandHandlers.put ( "SETPLOTFONT", "commandPlotfont" ) ;
         //
         commandHandlers.put ( "SHOWCURSOR", "commandShowCursor" ) ;
         //
         commandHandlers.put ( "SHOWTEXT", "commandShowText" ) ;
         //
         commandHandlers.put ( "SHOWEB", "commandShowEb" ) ;
         //
         commandHandlers.put ( "SETPLOTGRID", "commmandSetPlotGrid" ) ;
         //
         commandHandlers.put ( "SETPLOTGRIDCOLOR", "commandSetPlotGridColor" ) ;
         //
         //  Allow reading and writing of parameters in the Calibration 
         //    Panel
         commandHandlers.put ( "RETRIEVEINSTRUMENTPARAMETERS", "commandRetrieveInstrumentParameters" ) ;
         //
         commandHandlers.put ( "SAVEINSTRUMENTPARAMETERS", 
         "commandSaveInstrumentParameters" ) ;
         //
         //  This command switches between SAXS and WAXS mode
         commandHandlers.put ( "WAXSMODE", 
         "commandSetWaxsMode" ) ;
         //
         commandHandlers.put ( "MAKE3DIMAGE", 
         "commandMakeThreeDPlot" ) ;
         //
         commandHandlers.put ( "SAVE3DIMAGE", 
         "commandSaveThreeDImage" ) ;
         //
         //  This command sets the parameters for the cosine test fit
         commandHandlers.put ( "SETCOSINEAB", "commandSetCosineAB" ) ;
         //  Multiply by sine theta
         commandHandlers.put ( "MULTIPLYSINTHETA", "commandMultiplySinTheta" ) ;
         //  Multiply by sine 2theta
         commandHandlers.put ( "MULTIPLYSINTTHETA", "commandMultiplySinTTheta" ) ;
         //  Sets whether output files are appended to
         commandHandlers.put ( "APPENDTOFILE", "commandAppendToFile" ) ;
         //
         commandHandlers.put ( "SETXAXISNAME", "commandSetXAxisName" ) ;
         //
         commandHandlers.put ( "SETYAXISNAME", "commandSetYAxisName" ) ;
         //
         commandHandlers.put ( "RESTOREDEFAULTIMAGEVALUES", "commandRestoreDefaultImageValues" ) ;
         //  Save many fit environment values to a command file
         commandHandlers.put ( "SAVEFITENVIRONMENT", "commandSaveFitEnvironment" ) ;
         //  Restore fit environment values from a command file
         commandHandlers.put ( "RESTOREFITENVIRONMENT", "commandRestoreFitEnvironment" ) ;
      }
      //  Limit the commands allowed to the fit-related ones
      if ( fitCommandsOnly )
         initFitCommandHandlers () ;
      //  Execute with whichever list of command handlers applies.
      //    Commands not in the list will produce an error
      if ( fitCommandsOnly )
         executeFromInput ( commandFileName, true, fitCommandHandlers ) ;
      else
         executeFromInput ( commandFileName, true, commandHandlers ) ;
   }
   /**
    * This is the method that does the actual reading and
    * parsing of the command file.
    * @param fileName: Input file name
    * @param interactive: whether a new progress dialog is created
    * @param commandHandlers: Map relating command names to 
    *    method names in this case
   */
   public void executeFromInput ( String fileName, boolean interactive,
                                  Map commandHandlers )
   {
      // A null name is what openInputFile leaves after the dialog is cancelled or fails.
      if ( fileName == null )
      {
         showRedLogSlowly ( "Command Canceled" ) ;
         return ;
      }
      showLog ( "Running from command file " + fileName ) ;
      //  Read the name file as a text file.  
      DataInputStream inData ;
      InputStream inStream ;
      int bytesAvailable ;
      try
      {
         inStream = new FileInputStream ( fileName ) ;
         // For a FileInputStream, available gives the bytes still unread, which at this point is
         // the file size. It decides both the size check and the buffer length, so empty files and
         // files over 1,000,000 bytes are refused before reading.
         bytesAvailable = inStream.available () ;
         inData = new DataInputStream ( inStream ) ;
      }
      catch ( IOException ex )
      {
         showRedLogSlowly ( "Could not open " + fileName ) ;
         return ;
      }
      catch ( SecurityException ex )
      {
         showRedLogSlowly ( "No permission to open " + fileName ) ;
         return ;
      }
      String message = "Error closing" + fileName ;
      String useMessage = fileName + 
        " does not appear to be valid command file" ;    
      //  Size check: non-empty and not too large
      if ( bytesAvailable <= 0 || bytesAvailable > 1000000 )
      {
         showRedLogSlowly ( "File " + fileName + useMessage ) ;
         try
         {
            inData.close () ;
            inStream.close () ;
         }
         catch ( IOException ex )
         {
            showRedLogSlowly ( message ) ;
            return ;
         }
         return ;
      }
      byte [] byteArray = new byte [bytesAvailable] ;
      try
      {
         // readFully reads exactly bytesAvailable bytes and throws EOFException if the file ends
         // sooner.
         inData.readFully ( byteArray ) ;
      }
      catch ( IOException ex )
      {
         showRedLogSlowly ( "read error for " + fileName ) ;
         return ;
      }
      //  Try closing the input stream immediately after the data
      //    are read into memory
      try
      {
         inData.close () ;
         inStream.close () ;
      }
      catch ( IOException ex )
      {
         showRedLogSlowly ( message ) ;
         return ;
      }
      String lineString ;
      try
      {
         // UTF8 is Java's alias for UTF-8. A byte-order mark at the start of the file survives
         // decoding and becomes part of the first command name, which then matches no handler.
         lineString = new String ( byteArray, "UTF8" ) ;
      }
      catch ( UnsupportedEncodingException ex )
      {
         showRedLogSlowly ( "Encoding error" ) ;
         return ;
      }
      //  Every command method takes a single int argument
      Class [] defaultArguments = new Class [1] ;
      // Integer.TYPE is the primitive int, so handlers must declare int, not Integer.
      defaultArguments [0] = Integer.TYPE ;
      Class thisClass ;
      try
      {
         // Handlers are found by name on the class named here, and getMethod sees only public
         // methods. Every name in the handler maps must therefore match, letter for letter, a
         // public method of this class that takes one int and returns boolean. Renaming a handler
         // or moving this class into a package still compiles, but the lookup then fails at run
         // time, and a failed class lookup returns without any message.
         thisClass = Class.forName ( "SqBatchReader" ) ;
      }
      catch ( ClassNotFoundException ex )
      {
         return ;
      }
      Object [] defaultValues = new Object [1] ;
      // Handlers ignore their int argument; zero is passed only to satisfy the signature.
      defaultValues [0] = new Integer ( 0 ) ;

      //  Break the lines at the close arrow
      String delimiter = ">" ;
      // Commands end at '>' rather than at line breaks, so one command may span lines and several
      // may share a line. Adjacent '>' characters produce no empty command, but whitespace after
      // the last '>' is a segment of its own.
      StringTokenizer tokenizer = new StringTokenizer ( lineString, 
                                                        delimiter
                                                      ) ;
      // Example: LAMBDA 1.5>LENGTH 200> counts 2 commands. The same text followed by a line break
      // counts 3, and the third one trims to an empty command.
      int commandCount = tokenizer.countTokens () ;
      //  Warn about empty command file
      if ( commandCount <= 0 )
      {
         showRedLogSlowly( useMessage ) ;
         return ;
      }
      // Only an interactive run creates a dialog. A nested run such as RESTOREFITENVIRONMENT uses
      // the progressDialog left by the outer run for its abort checks and messages.
      if ( interactive )
         progressDialog = new ProgressDialog ( frame,
                                               "Executing Batch File", 
                                               commandCount
                                             ) ;
      // Every exit after prepareBatch goes through finishBatch, and the exits above it do not; any
      // new exit path must keep that pairing.
      prepareBatch () ;
      while ( tokenizer.hasMoreTokens () )
      {
         //  Break out of command loop if action aborted.
         if ( progressDialog.aborted )
         {
            finishBatch ( true, "Sequence Aborted", interactive ) ;
            return ;
         }
         progressDialog.initCloseKey () ;
         // The 1024-character limit is checked before trimming, so blank lines around a command
         // count toward it.
         currentCommandText = tokenizer.nextToken () ;
         //  A line this long is not a valid command
         if ( currentCommandText.length () >= 1024 )
         {
            finishBatch ( true, useMessage, interactive ) ;
            return ;
         }
         //  Don't need ending whitespace
         currentCommandText = currentCommandText.trim () ;
         //  Tell the handler which command we are implementing
         progressDialog.setMessage ( currentCommandText ) ;
         //  Load the tokens array with  the tokens, setting null
         //    for unused
         tokenCount = tokenize ( currentCommandText ) ;
         //  Find the command
         String command = "" ;
         // A blank segment leaves tokenCount at 0 and the command as the empty string. That has no
         // handler, so it stops the run the same way an unknown command does.
         if ( tokenCount > 0 )
            command = tokens [ 0 ] ;
         message = "Error implementing command: " ;
         boolean returnValue ;
         try
         {
            //  Find name of a handler and make sure it is valid
            String methodName = (String) commandHandlers.get ( command ) ;
            // Lookup is case-sensitive and every key is upper case, so lambda does not match
            // LAMBDA. In a fit-only run, any command outside the six fit commands, COMMENT
            // included, stops the run here.
            if ( methodName == null || methodName.length () <= 0 )
            {
               finishBatch ( true, useMessage, interactive ) ;
               return ;
            }
            //  Define a method accordingly
            Method method = thisClass.getMethod ( methodName,
                                                     defaultArguments
                                                 ) ;
            if ( method == null )
            {
               finishBatch ( true, message + methodName + " null method",
                                 interactive ) ;
               return ;
            }
            //  Invoke the method and declare success or failure
            Object invokeResult = method.invoke ( this, defaultValues ) ;
            // A handler must return boolean. A void handler yields null, and any other return type
            // fails this cast; both end the run through the catch below.
            returnValue = ( (Boolean) invokeResult ).booleanValue () ;
         }
         catch ( Exception ex )
         {
            // A handler name with no matching method arrives as NoSuchMethodException, whose cause
            // is null, so the message ends in cause= null. An exception thrown inside a handler
            // arrives wrapped in InvocationTargetException, and getCause then shows the original
            // exception.
            finishBatch ( true, message + command + " cause= " 
                          + ex.getCause (), interactive ) ;
            return ;
         }
         if ( ! returnValue )
         {
            // The text shown after Usage: is whatever the failing handler last put in usageText.
            // Each handler therefore sets usageText before any check that can return false. On
            // success, resultMessage is logged instead; a handler that does not set it repeats the
            // previous command's message.
            finishBatch ( true, "Usage: " + usageText, interactive ) ;
            return ;
         }
         //  The command was properly implemented
         showLog ( resultMessage ) ;
      }
      finishBatch ( false, null, interactive ) ;
   }
   /** 
    * This private method defines the subset of batch commands 
    * that deal with fitting
   */
   private void initFitCommandHandlers ()
   {
      // Built once and then reused. These six names are the only commands a fit-only run accepts,
      // and each handler name must match the one used in the full map.
      if ( fitCommandHandlers == null )
      {
         //  Fit-related batch commands.
         fitCommandHandlers = new HashMap ( 6 ) ;
         fitCommandHandlers.put ( "SETFITPARAMETER", 
         "commandSetFitParameter" ) ;
         //  Choose whether the fit should be versus q
         fitCommandHandlers.put ( "FITVSQ", "commandFitVersusQ" ) ;
         //  Constructs the fit model
         fitCommandHandlers.put ( "CONSTRUCTMODEL", "commandConstructModel" ) ;
         //  Sets number of models
         fitCommandHandlers.put ( "NMODELS", "commandNModels" ) ;
         //  Sets a model to certain function
         fitCommandHandlers.put ( "SETMODEL", "commandSetModel" ) ;
         //  Applies the current model to the plot data
         fitCommandHandlers.put ( "APPLYFIT", "commandApplyFit" ) ;
      } 
   }
   /**
    * Guarded because progressDialog may not exist yet when a show helper runs.
    */
   private void bringProgressToFront ()
   {
      if ( progressDialog != null )
         progressDialog.toFront () ;
   }
   /**
    * These methods force visibility of the various panels
    * and then bring the progress dialog back to the front.
   */
   private void showFitPanel ()
   {
      frame.getFitPanel ().showFitWindow ( true ) ;
      //  If the progress dialog is iconized, 
      //    then this brings the dialog back to the front
      //    but does not cause it be be de-iconized.
      bringProgressToFront () ;
   }
   private void showAppearanceAndImage ()
   {
      frame.setAppearanceVisible ( true ) ;
      frame.setImageVisible ( true ) ;
      bringProgressToFront () ;
   }
   private void showImageAndPlotPanel ()
   {
      frame.setImageVisible ( true ) ;
      frame.setPlotPanelVisible ( true ) ;
      bringProgressToFront () ;
   }
   private void showImage ()
   {
      frame.setImageVisible ( true ) ;
      bringProgressToFront () ;
   }
   private void showPlotPanel ()
   {
      frame.setPlotPanelVisible ( true ) ;
      bringProgressToFront () ;
   }
   private void showPlotImage ()
   {
      frame.setPlotImageVisible ( true ) ;
      bringProgressToFront () ;
   }
   private void showDataBinner ()
   {
      frame.getDataBinner ().setVisible ( true ) ;
      bringProgressToFront () ;
   }
   /**
    * This command is purely a comment(): It simply returns a success
    * message including the entire input line
   */
   public boolean commandComment ( int arg )
   {
      //  No usage, always succeeds
      //    This gets the current line as the message
      resultMessage = currentCommandText ;
      // Always succeeds. The logged message is the whole trimmed command, including the word
      // COMMENT.
      return true ;
   }
   /**
    * This command sets whether files should be appended to
    * instead of overwritten
    * @param arg Not used
   */
   public boolean commandAppendToFile ( int arg )
   {
      usageText = "APPENDTOFILE tf" ;
      if ( tokenCount < 2 )
         return false ;
      //  Parse the second argument for a switch
      boolean isAppended = parseBoolean ( tokens [ 1 ] ) ;
      frame.setFileAppend ( isAppended ) ;
      resultMessage = "Set file appending to " + isAppended ;
      return true ;
   }
   /**
    * Command that the plot should be multiplied by sine theta
    * @param arg Not used
   */
   public boolean commandMultiplySinTheta ( int arg )
   {
      usageText = "MULTIPLYSINTHETA tf" ;
      if ( tokenCount < 2 )
         return false ;
      //  Parse the second argument for a switch
      boolean isMultiplied = parseBoolean ( tokens [ 1 ] ) ;
      PlotPanel specifiedPlotPanel = frame.getPlotPanel () ;
      boolean showEvent = isMultiplied ;
      PlotPanel showPanel = specifiedPlotPanel ;
      // If ensureCalculator leaves calculatorReady false, nothing changes but the command still
      // reports success. The setting is applied only when it differs from the check box, which
      // avoids a needless applySettings.
      showPanel.ensureCalculator () ;
      if ( showPanel.calculatorReady &&
           showEvent != showPanel.calculator.sinThetaBox.isSelected ()
         )
      {      
         showPanel.calculator.setMultiplySinTheta ( showEvent ) ;
         showPanel.calculator.applySettings () ;
      }
      resultMessage = "Multiply by sin theta " + isMultiplied ;
      return true ;
   }
   /**
    * Command that the plot should be multiplied by sine 2theta
    * @param arg Not used
   */
   public boolean commandMultiplySinTTheta ( int arg )
   {
      usageText = "MULTIPLYSINTTHETA tf" ;
      if ( tokenCount < 2 )
         return false ;
      //  Parse the second argument for a switch
      boolean isMultiplied = parseBoolean ( tokens [ 1 ] ) ;
      PlotPanel specifiedPlotPanel = frame.getPlotPanel () ;
      boolean showEvent = isMultiplied ;
      PlotPanel showPanel = specifiedPlotPanel ;
      // Same pattern as MULTIPLYSINTHETA, using the sin 2theta check box.
      showPanel.ensureCalculator () ;
      if ( showPanel.calculatorReady &&
           showEvent != showPanel.calculator.sinTwoThetaBox.isSelected () )
      {
         showPanel.calculator.setMultiplySinTwoTheta ( showEvent ) ;
         showPanel.calculator.applySettings () ;
      }
      resultMessage = "Multiply by sin 2theta " + isMultiplied ;
      return true ;
   }
   /**
    * Set fit parameters from the fitPanel
    * @param arg Not used
   */
   public boolean commandSetFitParameter ( int arg )
   {
      resultMessage = "Set fit parameters" ;
      usageText = "SETFITPARAMETER model_number parameter_number "
           + "allow_fit [value]" ;
      if ( tokenCount < 4 )
         return false ;
      //  Parse the second argument for a number
      try
      {
         // Model and parameter numbers are one-based in the file and passed on zero-based.
         // SETFITPARAMETER 2 3 true 0.5 addresses model index 1, parameter index 2, with value
         // 0.5. With only four tokens, the overload without a value is called.
         int modelNumber = numberParser.parseInteger ( tokens [ 1 ] ) ;
         int parameterNumber = 
              numberParser.parseInteger ( tokens [ 2 ] ) ;
         //  Parse the fourth argument for a switch
         boolean isAllowed = parseBoolean ( tokens [ 3 ] ) ;
         if ( tokenCount < 5 )
            frame.getFitPanel ().model.setFitParameter (
                  modelNumber - 1, parameterNumber - 1, isAllowed ) ;
         else
         {
            double value = numberParser.parseNumber ( tokens [ 4 ] ) ;
            frame.getFitPanel ().model.setFitParameter (
                  modelNumber - 1, parameterNumber - 1, isAllowed,
                  value ) ;
         }
         showFitPanel () ;
         return true ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      } 
   }
   /**
    * Command that the plot line width should be set to a certain value.
    * @param arg Not used
   */
   public boolean comandLineWidth ( int arg )
   {
      // The SETLINEWIDTH entry names this method with exactly this spelling; changing either one
      // breaks the lookup at run time, not at compile time.
      resultMessage = "Set line width" ;
      usageText = "SETLINEWIDTH lw" ;
      if ( tokenCount < 2 )
         return false ;
      //  Parse the second argument for a number
      try
      {
         double width = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getPlotPanel ().setLineWidth ( width ) ;
         return true ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
   }
   /**
    * Command for enabling or disabling display of the image data
    * in the main diffraction image panel. 
    * @param arg Not used
   */
   public boolean commandImageDisplayEnable ( int arg )
   {
      //  Handle a true-false switch
      usageText = "IMAGEDISPLAYENABLE truefalse" ;
      if ( tokenCount < 2 )
         return false ;
      //  Parse the second argument for a switch
      boolean isEnabled = parseBoolean ( tokens [ 1 ] ) ;
      // The image is refreshed only when display is turned back on.
      frame.getImagePanel ().setDisplayEnabled ( isEnabled ) ;
      if ( isEnabled )
      {
         //  Enabling display so force display of image
         resultMessage = "Re-Enable False Color Image Display" ;
         frame.getImagePanel ().refreshImage () ;
      }
      else
         resultMessage = "Disable False Color Image Display" ;
      //  Turn on or off the display-disable check box
      FalseColorPanel appearance = frame.getAppearancePanel () ;
      //  Invert the check box logic
      boolean boxEnabled = ! isEnabled ;
      // The check box means display disabled, so it is set to the opposite of isEnabled:
      // IMAGEDISPLAYENABLE true clears it.
      appearance.disableDisplayCheck.setSelected ( boxEnabled ) ;
      return true ;
   }
   /**
    *  Restore the default color values
   */
   public boolean commandRestoreDefaultImageValues ( int arg )
   {
      // No resultMessage is set here, so the log repeats the previous command's message.
      FalseColorPanel appearance = frame.getAppearancePanel () ;
      appearance.restoreDefaults () ;
      return true ;
   }	
   /** 
    * This routine saves the fit environment to the designated file
    * @param arg Not used
   */
   public boolean commandSaveFitEnvironment ( int arg )
   {
      usageText = "SAVEFITENVIRONMENT filename " ;
      //  Too few arguments
      if ( tokenCount < 2 )
         return false ;
      //  No file name
      if ( tokens [ 1 ] == null )
         return false ;
      resultMessage = frame.getFitPanel ().saveEnvironment ( tokens [ 1 ] ) ;
      return true ;
   } 
   /**
    * This restores values from a command file defined by
    * the commandSaveFitEnvironment method, accepting only
    * the fit-related commands.
    * @param arg Not used
   */
   public boolean commandRestoreFitEnvironment ( int arg )
   {
      usageText = "RESTOREFITENVIRONMENT filename " ;
      //  Too few arguments
      if ( tokenCount < 2 )
         return false ;
      //  No file name
      if ( tokens [ 1 ] == null )
         return false ;
      // Builds the fit map in case no fit-only run has happened yet.
      initFitCommandHandlers () ;
      resultMessage = "Restore fit environment from file " + tokens [ 1 ] ;
      // The nested run is non-interactive and fit-only, and it shares tokens, tokenCount,
      // currentCommandText, usageText and resultMessage with the outer run. tokens[1] is therefore
      // read before the call, and the message set above is replaced by whatever the nested run's
      // last command leaves. This command reports success whatever the nested run does; failures
      // there go through finishBatch inside that run.
      executeFromInput ( tokens [ 1 ], false, fitCommandHandlers ) ;
      return true ;
   }
   /**
    * Command for enabling or disabling AUTOMATIC re-setting of
    * the image scale. 
    * @param arg Not used
   */	
   public boolean commandSetImageRecalculable ( int arg )
   {
      //  Handle a true-false switch
      usageText = "IMAGEAUTORECALCENABLE truefalse" ;
      if ( tokenCount < 2 )
         return false ;
      //  Parse the second argument for a switch
      boolean isEnabled = parseBoolean ( tokens [ 1 ] ) ;
      frame.getImagePanel ().setAutoRecalculate ( isEnabled ) ;
      if ( isEnabled )
         resultMessage = "Re-enable Automatic Color Scale Calculation" ;
      else
         resultMessage = "Disable Automatic Color Scale Calculation" ;
      //  Turn on or off the recalculation check box
      FalseColorPanel appearance = frame.getAppearancePanel () ;
      //  Invert the check box logic
      boolean boxEnabled = ! isEnabled ;
      // Same inverted logic as IMAGEDISPLAYENABLE: enabling automatic recalculation clears
      // autoRescaleCheck.
      appearance.autoRescaleCheck.setSelected ( boxEnabled ) ;
      return true ;
   }
   /**
    * Command to switch between SAXS mode and WAXS mode
    * @param arg Not used
   */
   public boolean commandSetWaxsMode ( int arg )
   {
      usageText = "WAXSMODE tf" ;
      if ( tokenCount < 2 )
         return false ;
      //  Parse the second argument for a switch
      boolean waxsMode = parseBoolean ( tokens [ 1 ] ) ;
      WaxsSession data = frame.getSqData () ;
      data.setWaxsMode ( waxsMode ) ;
      String theMessage = "Switch to " ;
      if ( waxsMode )
         theMessage += "WAXS Mode" ;
      else
         theMessage += "SAXS Mode" ;
      resultMessage = theMessage ;
      // The order matters. The mode is set first, sqReset refreshes windows and menus, and then
      // the data and the image are recalculated for the new mode.
      frame.sqReset () ;
      //  Recalculate windows
      frame.getSqData ().recalculate ( true ) ;
      frame.getImagePanel ().recalculateImage () ;
      return true ;
   }
   /**
    * Create a 3-D visualization of the diffraction image
    * @param arg Not used
   */
   public boolean commandMakeThreeDPlot ( int arg )
   {
      usageText = "MAKE3DIMAGE size" ;
      if ( tokenCount < 2 )
         return false ;
      try  //  Handle an integer
      {
         int zoomSize = numberParser.parseInteger ( tokens [ 1 ] ) ;
         frame.doThreeDImage ( zoomSize ) ;
         resultMessage = "Make 3D Image, size = " 
                         + zoomSize ;
         return true ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }
   }
   /**
    * Save 3-D visualization of the diffraction image
    * @param arg Not used
   */
   public boolean commandSaveThreeDImage ( int arg )
   {
      usageText = "SAVE3DIMAGE filename filetype" ;
      if ( tokenCount < 3 )
         return false ;
      showImage () ;
      //  Find the filename
      String filename = tokens [ 1 ] ;
      String filetype = tokens [ 2 ] ;
      resultMessage = frame.saveThreeDImage ( filename, filetype ) ;
      return true ;
   }
   /**
    * (Re)define the zoom center
    * @param arg Not used
   */
   public boolean commandZoomCen ( int arg )
   {
      usageText = "ZOOMCEN xc yc" ;
      if ( tokenCount < 3 )
         return false ;
      try
      {
         // The panels are shown and prepareCenterChange runs before the numbers are parsed, so
         // they take effect even when the command then fails.
         showAppearanceAndImage () ;
         frame.getImagePanel ().prepareCenterChange () ;
         //  Read the first argument--the x-position
         double x = numberParser.parseNumber ( tokens [ 1 ] ) ;
         double y = numberParser.parseNumber ( tokens [ 2 ] ) ;
         frame.getSqData ().setZoomCenter ( x, y ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      } 
      // The message echoes the token text as typed, not the parsed value.
      resultMessage = "Zoom Center Set to " + tokens [ 1 ] + ", " +
            tokens [ 2 ] ;
      // Runs only after both coordinates were accepted.
      frame.getImagePanel ().updateZoomCenter () ;
      return true ;
   }
   /**
    * (Re)define the beam center
    * @param arg Not used
   */
   public boolean commandBeamCen ( int arg )
   {
      usageText = "BEAMCEN xc yc" ;
      if ( tokenCount < 3 )
         return false ;
      try
      {
         showAppearanceAndImage () ;
         frame.getImagePanel ().prepareCenterChange () ;
         //  Read the first argument--the x-position
         double x = numberParser.parseNumber ( tokens [ 1 ] ) ;
         double y = numberParser.parseNumber ( tokens [ 2 ] ) ;
         // setBeamCenter takes the coordinates as given, while the marker receives the point after
         // convertPoint.
         Point2D.Double point = new Point2D.Double ( x, y ) ;
         frame.getSqData ().setBeamCenter ( x, y ) ;
         frame.getImagePanel ().setBeamCenterMarker ( frame.getConversionCalculator 
                   ().convertPoint ( point ) ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      } 
      resultMessage = "Beam Center" + setToText + tokens [ 1 ] + ", " +
            tokens [ 2 ] ;
      // sqReset comes before the data are recalculated for the new center.
      frame.sqReset () ;
      //  Recalculate the image after setting new beam center
      frame.getSqData ().recalculate ( true ) ;
      return true ;
   }
   /**
    * (Re)define the 2theta range of the full detector
    * @param arg Not used
   */
   public boolean commandTwoThetaRange ( int arg )
   {
      usageText = "TWOTHETARANGE de" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         //  Read the first argument--the range
         double range = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setTwoThetaRange ( range ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Detector 2ThetaRange" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /** 
    * Command to print the figure
    * @param arg Not used
   */
   public boolean commandPrint ( int arg )
   {
      usageText = "PRINT printtype [Usertext]" ;
      if ( tokenCount < 2 )
         return false ;
      //  Null value
      int printType = 0 ;
      // Matching is case-sensitive: IMAGE gives 1, PLOT gives 2, and anything else, image
      // included, gives 0.
      if ( tokens [ 1 ].equals ( "IMAGE" ) )
         printType = 1 ;  //  Really the Image Panel
      else if ( tokens [ 1 ].equals ( "PLOT" ) )
         printType = 2 ; 
      // The print text defaults to a single blank. To include spaces, quote it, as in PRINT PLOT
      // "two words".
      String printText = " " ;
      if ( tokenCount >= 3 )
         printText = tokens [ 2 ] ;
      //  Invoke the external object which actually knows
      //    how to do printing
      frame.printThePage ( printText, printType ) ;
      resultMessage = "Printed page" ;
      return true ;
   }
   /**
    * Command save the currently visible 1D plot data
    * @param arg Not used
    */
    public boolean commandSavePlot ( int arg )
    {
      usageText = "SAVEPLOT filename separator" ;
      if ( tokenCount < 3 )
         return false ;
      showImageAndPlotPanel () ;
      //  Find the filename
      String filename = tokens [ 1 ] ;
      // Tokens are trimmed even inside quotes, so a separator written as a quoted blank arrives as
      // an empty string.
      String separator = tokens [ 2 ] ;
      PlotPanel plotPanel = frame.getPlotPanel () ;
      //  Tell the object it needs to write out its data.
      plotPanel.savePlot ( filename, separator ) ;
      resultMessage = "Saved Plot in  " + filename ;
      return true ;
    }
    /**
     * Command save the currently visible 1D plot figure
     * @param arg Not used
    */
     public boolean commandExportPlot ( int arg )
     {
       usageText = "EXPORTPLOT filename format [anodetype]" ;
       if ( tokenCount < 3 )
          return false ;
       showImageAndPlotPanel () ;		
       //  Find the filename
       String filename = tokens [ 1 ] ;
       String format = tokens [ 2 ] ;
       PlotPanel plotPanel = frame.getPlotPanel () ;
       // A fourth token selects the exportPlot overload that also takes an anode type.
       if ( tokenCount >= 4 )
       {
          String anodeType = tokens [ 3 ] ;
          plotPanel.exportPlot ( filename, format, anodeType ) ;
       }
       else
       {
       //  Tell the object it needs to write out its data
       plotPanel.exportPlot ( filename, format ) ;
       }
       resultMessage = "Exported as " + format
          + " in  " + filename ;
       return true ;
     }
   /**
    * Command save the currently visible 2D image data
    * @param arg Not used
   */
   public boolean commandSaveData ( int arg )
   {
      usageText = "SAVEDATA filename separator" ;
      if ( tokenCount < 3 )
         return false ;
      showImage () ;
      //  Find the filename
      String filename = tokens [ 1 ] ;
      String separator = tokens [ 2 ] ;
      showLogSlowly ( "Saving data to " + filename +
                      "--this may take some time" ) ;	
      WaxsSession data = frame.getSqData () ;
      //  Tell the object it needs to write out its data
      data.saveData ( filename, separator, null ) ;
      showLogSlowly ( "Finished saving data to " + filename ) ;
      resultMessage = "Saved data in  " + filename ;
      return true ;
   }
   /**
    * Command save the currently visible 2D image data as a TIFF
    * @param arg Not used
   */
   public boolean commandSaveDataAsTiff ( int arg )
   {
      usageText = "SAVEDATA filename" ;
      if ( tokenCount < 2 )
         return false ;
      showImage () ;
      //  Find the filename
      String filename = tokens [ 1 ] ;
      showLogSlowly ( "Saving data to " + filename ) ;
      WaxsSession data = frame.getSqData () ;
      //  Tell the object it needs to write out its data
      data.saveAsTiff ( filename ) ;
      showLogSlowly ( "Finished saving data to " + filename ) ;
      resultMessage = "Saved data in  " + filename ;
      return true ;
   }
   /**
    * Command to select a region of interest
    * Side effect is to open the Plot Panel
    * @param arg Not used
   */
   public boolean commandSelectRegion ( int arg ) 
   {
      usageText = "SELECTREGION  indvar mini maxi depvar minc maxc" ;
      if ( tokenCount < 7 )
         return false ;
      try
      {
         //  Convenience since the plot panel must be built
         showPlotPanel () ;
         // Tokens 1 to 3 describe the integrated axis and tokens 4 to 6 the constrained one. An
         // unknown axis keyword returns false before any number is parsed. Unlike PLOT, both
         // deltas are fixed at 1.0 and the integration index is taken from the panel as it is now.
         String integrationAxis = tokens [ 1 ] ;
         //  This axis is constrained
         String constraintAxis = tokens [ 4 ] ;
         //  Check for the existence within the command choice list
         frame.getPlotPanel () ;
         if ( ! PlotPanel.isKnownKeyword ( integrationAxis ) ) 
            return false ;
         //  This axis is constrained
         frame.getPlotPanel () ;
         if ( ! PlotPanel.isKnownKeyword ( constraintAxis ) ) 
            return false ;
         double integrationMinimum = numberParser.parseNumber (
            tokens [ 2 ] ) ;
         double integrationMaximum = numberParser.parseNumber (
            tokens [ 3 ] ) ;
         double constraintMinimum = numberParser.parseNumber (
            tokens [ 5 ] ) ;
         double constraintMaximum = numberParser.parseNumber (
            tokens [ 6 ] ) ;
         //  Call the plot panel method to change the plot,
         //    keeping its current log and sum settings
         frame.getPlotPanel().applyPresetState (
            frame.getPlotPanel ().logXBox.logButton.isSelected (),
            frame.getPlotPanel ().logYBox.logButton.isSelected (),
            frame.getPlotPanel ().sumRadio.isSelected (),
            integrationAxis, integrationMinimum, integrationMaximum, 
            1.0,
            constraintAxis, constraintMinimum, constraintMaximum, 1.0,
            frame.getPlotPanel ().getIntegrationIndex (), false ) ;

      }
      catch ( NumberFormatException ex )
      {
         return false ;
      } 
      resultMessage = "Selected Region" ;
      return true ;
   }
   /**
    * Command to show the 1D plot
    * Side effect is to open the Plot Panel
    * @param arg Not used
   */
   public boolean commandPlot ( int arg )
   {
      usageText = "PLOT  xlog ylog sumup indvar mini maxi deltai depvar"
            + " mind maxd [deltad]" ;
      // Eleven tokens are required. The twelfth sets the constraint delta (default 1.0), and the
      // thirteenth sets the integration index as an integer (default 0). For example, PLOT true
      // false true indvar 0 1 0.01 depvar -5 5, with indvar and depvar being axis keywords, has 11
      // tokens and uses delta 1.0 and index 0. The panels are shown before parsing, so they appear
      // even if the arguments are rejected.
      if ( tokenCount < 11 )
         return false ;
      try
      {
         //  Convenience since the plot panel must be built
         showPlotPanel () ;
         //  Make the new 1D plot immediately visible
         showPlotImage () ;
         boolean isXLog = parseBoolean ( tokens [ 1 ] ) ;
         boolean isYLog = parseBoolean ( tokens [ 2 ] ) ;
         boolean isSummed = parseBoolean ( tokens [ 3 ] ) ;
         String integrationAxis = tokens [ 4 ] ;
         //  This axis is constrained
         String constraintAxis = tokens [ 8 ] ;
         //  Check for the existence within the command choice list
         frame.getPlotPanel () ;
         if ( ! PlotPanel.isKnownKeyword ( integrationAxis ) ) 
            return false ;
         //  This axis is constrained
         frame.getPlotPanel () ;
         if ( ! PlotPanel.isKnownKeyword ( constraintAxis ) ) 
            return false ;
         double integrationMinimum = numberParser.parseNumber (
                             tokens [ 5 ] ) ;
         double integrationMaximum = numberParser.parseNumber (
                             tokens [ 6 ] ) ;
         double integrationDelta = numberParser.parseNumber (
                             tokens [ 7 ] ) ;
         double constraintMinimum = numberParser.parseNumber (
                             tokens [ 9 ] ) ;
         double constraintMaximum = numberParser.parseNumber (
                             tokens [ 10 ] ) ;
         double constraintDelta = 1.0 ;
         //  Convenience so that  optional delta values need not be added
         if ( tokenCount >= 12 )
            constraintDelta = numberParser.parseNumber (
               tokens [ 11 ] ) ;
         int integration = 0 ;
         if ( tokenCount >= 13 )
            integration = numberParser.parseInteger (
               tokens [ 12 ] ) ;
         //  Call the plot panel method to change the plot
         frame.getPlotPanel().applyPresetState ( isXLog, isYLog,
            isSummed, integrationAxis, 
            integrationMinimum, integrationMaximum, integrationDelta,
            constraintAxis, constraintMinimum, constraintMaximum, 
            constraintDelta,
            integration, true ) ;

      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Made Plot" ;
      return true ;
   }
   /**
    * Command to reset the axis scaling in the 1D plot
    * @param arg Not used
   */
   public boolean commandAxisRange ( int arg )
   {
      usageText = "AXISRANGE  axisname startval endval deltaval" ;
      if ( tokenCount < 5 )
         return false ;
      try
      {
         //  Convenience since the plot panel must be built
         showPlotPanel () ;
         String axisName = tokens [ 1 ] ;
         double minimum = numberParser.parseNumber ( tokens [ 2 ] ) ;
         double maximum = numberParser.parseNumber ( tokens [ 3 ] ) ;
         double delta = numberParser.parseNumber ( tokens [ 4 ] ) ;
         //  Call PlotPanel method to change only the 
         //    scale of the axis specified
         frame.getPlotPanel().setPlotLimit (
            axisName, minimum, maximum, delta ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }
      resultMessage = "Set Axis Range" ;
      return true ;
   }
   /**
    * Command to remove strong peaks from the image
    * @param arg: Not used
   */
   public boolean commandDezing ( int arg )
   {
      // Takes no arguments, and extra tokens are ignored. The message comes from dezing itself;
      // the image is then redrawn before sqReset.
      showAppearanceAndImage () ;
      WaxsSession data = frame.getSqData () ;
      resultMessage = data.dezing () ;
      //  Force redisplay of the image
      frame.getImagePanel ().refreshImage () ;
      //  Force recalculation of windows and menus
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command to set the wavelength of the radiation
    * @param arg Not used
   */
   public boolean commandLambda ( int arg )
   {
      usageText = "LAMBDA la" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         //  Read the first argument--the wavelength
         double lambda = numberParser.parseNumber ( tokens [ 1 ] ) ;
         WaxsSession data = frame.getSqData () ;
         data.setLambda ( lambda ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Lambda" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command to set the A and B values of the test Cosine function
    * @param arg Not used
   */
   public boolean commandSetCosineAB ( int arg )
   {
      usageText = "SETCOSINEAB A B" ;
      if ( tokenCount < 3 )
         return false ;
      try
      {
         double a = numberParser.parseNumber ( tokens [ 1 ] ) ;
         double b = numberParser.parseNumber ( tokens [ 2 ] ) ;
         PlotPanel pp = frame.getPlotPanel () ;
         // If calculatorReady stays false, the parameters are not applied, yet the command reports
         // success.
         pp.ensureCalculator () ;
         if ( pp.calculatorReady )
         {
            pp.calculator.setCosineParameters ( a, b ) ;
            pp.calculator.applySettings () ;
         }
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Cosine A, B" + setToText + tokens [ 1 ] + " " +
            tokens [ 2 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command to set the detector distance
    * @param arg Not used
   */
   public boolean commandLength ( int arg )
   {
      usageText = "LENGTH le" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         //  Read the first argument--the length
         double length = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setLength ( length ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Length" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command to set the chi offset
    * @param arg Not used
   */
   public boolean commandChiOffset ( int arg )
   {
      usageText = "CHIOFFSET co" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         //  Forces image to remain on
         showImage () ;
         //  Read the first argument
         double offset = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setChiOffset ( offset ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Chi Offset" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Forces recalculation of statistical bins
    * @param arg Not used
   */
   public boolean commandCalcStatistics ( int arg )
   {
      usageText = "CALCSTATISTICS userranges" ;
      if ( tokenCount < 2 )
         return false ;
      showDataBinner () ;
      boolean userRanges = parseBoolean ( tokens [ 1 ] ) ;
      frame.getDataBinner ().calculateStatistics ( userRanges ) ;
      resultMessage = "Calculated Statistics" ;
      return true ;
   }
   /**
    * Save data bins to a file
    * @param arg Not used
   */
   public boolean commandSaveStatistics ( int arg )
   {
      usageText = "SAVESTATISTICS fname" ;
      if ( tokenCount < 2 )
         return false ;
      showDataBinner () ;
      frame.getDataBinner ().saveToFile ( tokens [ 1 ] ) ;
      resultMessage = "Saved Statistics in  " + tokens [ 1 ] ;
      return true ;
   }
   /**
    * Save fit parameters to a file
    * @param arg Not used
   */
   public boolean commandSaveFitParameters ( int arg )
   {
      usageText = "SAVEFITPARAMETERS fname rowcol" ;
      if ( tokenCount < 3 )
         return false ;
      showFitPanel () ;
      //  Determine whether to save parameters as column or row
      boolean rowFormat = parseBoolean ( tokens [ 2 ] ) ;
      frame.getFitPanel ().saveFitParametersTo ( tokens [ 1 ], rowFormat,
         frame.getSqData ().getSequenceNumber () ) ;
      resultMessage = "Saved Fit Parameters in  " + tokens [ 1 ] ;
      return true ;
   }
   /**
    * Change the number of statistical bins
    * @param arg Not used
   */
   public boolean commandNumStatBins ( int arg )
   {
      usageText = "NUMSTATBINS bin_count" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showDataBinner () ;
         int numBins = numberParser.parseInteger ( tokens [ 1 ] ) ;
         frame.getDataBinner ().setBinCount ( numBins, true ) ; 
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }
      resultMessage = "Number of Statistics Bins" + setToText + tokens [ 1 ] ;
      return true ;
   }
   /**
    * Set a bin parameter in the statistics dialog
    * @param arg Not used
   */
   public boolean commandSetStatBin ( int arg )
   {
      usageText = "SETSTATBIN bin_number lowval highval" ;
      if ( tokenCount < 4 )
         return false ;
      try
      {
         showDataBinner () ;
         // All three values are parsed as integers, so 0.5 is rejected.
         int binNumber = numberParser.parseInteger ( tokens [ 1 ] ) ;
         int lowVal = numberParser.parseInteger ( tokens [ 2 ] ) ;
         int highVal = numberParser.parseInteger ( tokens [ 3 ] ) ;
         StatisticsDialog binner = frame.getDataBinner () ;
         //  Set value at this bin's number.
         if (  binNumber >= 0 && binNumber < 20 )
         {
            // Bin numbers are zero-based here, and the range 0 to 19 bounds the index into
            // lowFields and highFields. A number outside that range changes nothing but still
            // reports success.
            binner.lowFields [ binNumber ].setValue ( lowVal ) ;
            binner.highFields [ binNumber ].setValue ( highVal ) ;
            binner.gridPanel.updateUI () ;
         }
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }
      resultMessage = "Set bin " + tokens [ 1 ] + " to range " +
            tokens [ 2 ] + ", " + tokens [ 3 ] ;
      return true ;
   }
   /**
    * Command to set the the maximum q
    * @param arg Not used
   */
   public boolean commandQrange ( int arg )
   {
      usageText = "QRANGE q" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showImage () ;
         //  Read the first argument--the q range
         double qRange = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setQRange ( qRange ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Q-Range" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command to set detector diameter
    * @param arg Not used
   */
   public boolean commandDiameter ( int arg )
   {
      usageText = "DIAMETER da" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         //  Read the first argument--the diameter
         double value = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setDiagonalDiameter ( value ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Diameter" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command to set pixel size
    * @param arg Not used
   */
   public boolean commandPixel ( int arg )
   {
      usageText = "PIXELSIZE pi" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         //  Read the first argument--the pixel size
         double value = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setPixelSize ( value ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Pixel Size" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /** 
    * Deprecated command to read a file into a slot.
    * @param arg Not used
   */
   public boolean commandReadin ( int arg )
   {
      usageText = 
      "READIN  filenumber  restore accstats filename dettype addval multval imageno {DEPRECATED}" ;
      // Nine tokens are required, so every field must be given, in this order.
      if ( tokenCount < 9 )
         return false ;
      try
      {
         showImage () ;
         //  Third argument specifies restore or set file
         boolean fileNotSource = parseBoolean ( tokens [ 2 ] ) ;
         //  Fifth argument specifies filename
         String filename = tokens [ 4 ] ;
         //  Sixth argument specifies detector type
         String detector = tokens [ 5 ] ;
         int fileNumber = numberParser.parseInteger ( tokens [ 1 ] ) ;
         double addValue = numberParser.parseNumber ( tokens [ 6 ] ) ;
         double multValue = numberParser.parseNumber ( tokens [ 7 ] ) ;
         int startImage = numberParser.parseInteger ( tokens [ 8 ] ) ;
         if ( ! frame.getFileDiag ().setFileEntry ( fileNumber,
                fileNotSource, filename, detector, addValue,
                multValue, startImage ) )
            return false ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }
      resultMessage = "Read in File " + tokens [ 4 ] ;
      frame.sqReset () ;
      return true ;
   }
   /** 
    * Command to read a file into a slot.
    * Optional arguments default to the current settings.
    * @param arg Not used
   */
   public boolean commandReadfile ( int arg )
   {
      usageText = 
      "READFILE filenumber filename [dettype usefilecalib addval multval imageno]" ;
      if ( tokenCount < 3 )
         return false ;
      try
      {
         showImage () ;
         FileDialogPanel fileDiag = frame.getFileDiag () ;
         int fileNumber = numberParser.parseInteger ( tokens [ 1 ] ) ;
         String filename = tokens [ 2 ] ;
         // Optional arguments are positional, so giving addval also requires dettype and
         // usefilecalib. Omitted ones default to the current detector type, the state of
         // userSourceButton, add 0, multiply 1 and image -1.
         String detector = frame.getSqData ().getDetectorType () ;
         //  Seldom-used option
         if ( tokenCount >= 4 )
            detector = tokens [ 3 ] ;
         boolean fileInsteadOfUser = fileDiag.userSourceButton.isSelected () ;
         if ( tokenCount >= 5 )
            fileInsteadOfUser = parseBoolean ( tokens [ 4 ] ) ;
         double addValue = 0. ;
         if ( tokenCount >= 6 )
            addValue = numberParser.parseNumber ( tokens [ 5 ] ) ;
         double multValue = 1. ;
         if ( tokenCount >= 7 )
            multValue = numberParser.parseNumber ( tokens [ 6 ] ) ;
         int startImage = -1 ;
         if ( tokenCount >= 8 )
            startImage = numberParser.parseInteger ( tokens [ 7 ] ) ;
         // A rejected entry returns false, so the usage line is shown.
         if ( ! fileDiag.setFileEntry ( fileNumber,
                fileInsteadOfUser, filename, detector, addValue,
                multValue, startImage ) )
            return false ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }
      resultMessage = "Read in File " + tokens [ 2 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Creates the 2D FFT image.  The internal size and the
    * filter type are given as the command arguments.
    * @param arg Not used
   */
   public boolean command2DFft ( int arg )
   {
      usageText = "2DFFTzoom  filter" ;
      if ( tokenCount < 3 )
         return false ;
      try
      {
         int cropped = numberParser.parseInteger ( tokens [ 1 ] ) ;
         //  Just pass the name of the filter and let the 
         //    called function handle it
         String filterName = tokens [ 2 ] ;
         // A false result from doImageFt also shows the usage line.
         if ( ! frame.doImageFt ( cropped, filterName, null ) )
            return false ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Create FT Image" ;
      return true ;
   }
   /**
    * This allows importing simple column data into
    * the plot window.  The file name is followed by 
    * the x-axis identifying variable name, the column delimiter,
    * the uncertainty flag and the log flags.
   */
   public boolean commandImportOneD ( int arg )
   {
      usageText = 
"IMPORT1D fname  variable_name column_delimiter uncert  xlog ylog [lambda] [nskip] [nread]" ;
      //  Too few arguments
      if ( tokenCount < 7 )
         return false ;
      //  At a minimum, open the plot panel
      showPlotPanel () ;
      String filename = tokens [ 1 ] ;
      String xAxisName = tokens [ 2 ] ;
      String delimiter = tokens [ 3 ] ;
      //  Does the plot have an uncertainty column?
      boolean hasUncertainty = parseBoolean ( tokens [ 4 ] ) ;
      //  Are the x and y data to be plotted on a logarithmic scale?
      boolean isXPlotLogarithmic = parseBoolean ( tokens [ 5 ] ) ;
      boolean isYPlotLogarithmic = parseBoolean ( tokens [ 6 ] ) ;
      //  Other file reading data are optional arguments
      int skippedLines = 0 ;
      int readCount = -1 ; //  Read all lines
      if ( tokenCount >= 8 )
      {
         try
         {
            double lambda = numberParser.parseNumber ( 
                                      tokens [ 7 ] ) ;
            // The wavelength is stored as soon as it is parsed, so it stays set even if a later
            // optional argument fails to parse.
            frame.getSqData ().setLambda ( lambda ) ;
         }
         catch ( NumberFormatException ex )
         {
            return false ;
         }  
      }
      //  Number of lines to skip at the start of the file
      if ( tokenCount >= 9 )
      {
         try
         {
            skippedLines = numberParser.parseInteger ( 
                                      tokens [ 8 ] ) ;
         }
         catch ( NumberFormatException ex )
         {
            return false ;
         }  
      }
      //  Number of lines to read
      if ( tokenCount >= 10 )
      {
         try
         {
            readCount = numberParser.parseInteger ( 
                                      tokens [ 9 ] ) ;
         }
         catch ( NumberFormatException ex )
         {
            return false ;
         }  
      }
      PlotPanel currentPlot = frame.getPlotPanel () ;
      // Optional arguments are positional, so nskip needs lambda before it, and nread needs both.
      AnalysisTask newPlot =
      new AnalysisTask ( currentPlot,  filename,
        xAxisName, delimiter, hasUncertainty, isXPlotLogarithmic,
        isYPlotLogarithmic, skippedLines, readCount ) ;
      try
      {
        // invokeAndWait runs the import on the Swing event thread and blocks until it finishes; it
        // throws an Error if called from that thread. An interruption or an exception from the
        // task is dropped here, and the command still reports success.
        SwingUtilities.invokeAndWait ( newPlot ) ;
      }
      catch ( InterruptedException ex )
      {
      }
      catch ( InvocationTargetException ex )
      {
      }
      //  Update windows and menus after the import
      frame.sqReset () ;
      resultMessage = "Import data from " + filename ;
      return true ;
   }
   /**
    * Command to set number of image masks.
    * @param arg Not used
   */
   public boolean commandNMask ( int arg )
   {
      usageText = "NMASK nmask" ;
      if ( tokenCount < 2 )
         return false ;
      // A parse failure returns before the existing mask manager is touched.
      int n ;
      try
      {
         //  Read the first argument--the number of masks
         n = numberParser.parseInteger ( tokens [ 1 ] ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      //  Delete the existing mask manager if there is one
      if ( maskManager != null )
         maskManager.dispose () ;
      // Any masks defined so far go with the old manager, so MASK commands must follow this one.
      maskManager = new FunctionFitter () ;
      maskManager.initialize ( n, frame.getSqData (), frame ) ;      
      resultMessage = "Number of Masks" + setToText + n ;
      return true ;
   }
   /**
    * Passes the mask definition to the mask manager.
    * @param arg Not used
   */
   public boolean commandMask ( int arg )
   {
      usageText = "MASK maskname v1 [v2 v3 v4]" ;
      // Without a prior NMASK, maskManager is null and MASK fails with the usage line.
      boolean commandAccepted = false ;
      //  Check for null masks
      if ( maskManager != null )
      {
         // The whole token array is passed with its count, with the command name at index 0. Slots
         // from tokenCount on may hold text from an earlier command.
         commandAccepted = maskManager.runCommand (
            tokens, tokenCount ) ;
      }
      resultMessage = "Set mask of type " + tokens [ 0 ] ;
      return commandAccepted ;
   }

   /**
    * Redraw image with the defined masks
    * @param arg Not used
   */
   public boolean commandApplyMask ( int arg )
   {
      usageText = "APPLYMASK" ;
      // Without a prior NMASK this returns false.
      boolean commandAccepted = false ;
      //  Check for null masks
      if ( maskManager != null )
         commandAccepted = maskManager.commitFunctions () ;
      resultMessage = "Apply Defined Masks" ;
      return commandAccepted ;
   }
   /**
    * Initialize movie creation
    * @param arg Not used
   */
   public boolean commandInitializeMovie ( int arg )
   {
      // Takes no arguments and always reports success.
      frame.getMovieController ().newMovie () ;
      return true ;
   }
   /**
    * Add a frame to a movie
    * @param arg Not used
   */
   public boolean commandAddMovieFrame ( int arg )
   { 
      frame.getMovieController ().addFrame () ;
      return true ;
   }
   /**
    * Play the movie
    * @param arg Not used
   */
   public boolean commandPlayMovie ( int arg )
   {
      //  Optional latency value
      usageText = "PLAYMOVIE [latency [ncycles]]" ;
      // -1 is passed for an omitted latency or cycle count; its meaning is left to play.
      int millisecondLatency = -1 ;
      int repeats = -1 ;
      try {
      if ( tokenCount >= 2 )
        millisecondLatency = numberParser.parseInteger ( tokens [ 1 ] ) ;
      if ( tokenCount >= 3 )
        repeats = numberParser.parseInteger ( tokens [ 2 ] ) ;
      frame.getMovieController ().play ( false, millisecondLatency,
         repeats ) ;
      return true ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }
   }
   /** 
    * Save movie frames to a file
    * @param arg Not used
   */
   public boolean commandSaveMovie ( int arg )
   {
      usageText = "SAVEMOVIE latency filename" ;
      if ( tokenCount < 3 )
         return false ;
      try
      {
         int millisecondLatency = numberParser.parseInteger ( tokens [ 1 ] ) ;
         String filename = tokens [ 2 ] ;
         frame.getMovieController ().saveMovie ( millisecondLatency, filename ) ;
         return true ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }
   }
   /**
    * Deprecated file swapping command; only returns a message
    * @param arg Not used
   */
   public boolean commandFSwap ( int arg )
   {
      resultMessage = "File Swapping [DEPRECATED]" ;
      return true ;
   }
   /**
    * Command that the displayed data should be rotated
    * @param arg Not used
   */
   public boolean commandRotate ( int arg )
   {
      showImage () ;
      WaxsSession data= frame.getSqData () ;
      resultMessage = data.rotate () ;
      //  Force re-display
      frame.getImagePanel ().refreshImage () ;
      //  Force recalculation of windows and menus
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command that the displayed data should be made horizontally
    * symmetric
    * @param arg Not used
   */
   public boolean commandHorizSym ( int arg )
   {
      showImage () ;
      WaxsSession data= frame.getSqData () ;
      resultMessage= data.makeHorizontallySymmetric () ;
      //  Force re-display
      frame.getImagePanel ().refreshImage () ;
      //  Force recalculation of windows and menus
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command that the displayed data should be made vertically
    * symmetric
    * @param arg Not used
   */
   public boolean commandVertSym ( int arg )
   {
      showImage () ;
      WaxsSession data= frame.getSqData () ;
      resultMessage= data.makeVerticallySymmetric () ;
      //  Force re-display
      frame.getImagePanel ().refreshImage () ;
      //  Force recalculation of windows and menus
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command that the displayed data should be made 
    * centrosymmetric
    * @param arg Not used
   */
   public boolean commandInvertSym ( int arg )
   {
      showImage () ;
      WaxsSession data= frame.getSqData () ;
      resultMessage= data.makeCentrosymmetric () ;
      //  Force re-display
      frame.getImagePanel ().refreshImage () ;
      //  Force recalculation of windows and menus
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command that the displayed data should be flipped horizontally
    * @param arg Not used
   */
   public boolean commandFlipHorizontal ( int arg )
   {
      showImage () ;
      frame.getImagePanel ().refreshImage () ;
      WaxsSession data= frame.getSqData () ;
      resultMessage = data.flipHorizontal () ;
      //  Force recalculation of windows and menus
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command that the displayed data should be flipped vertically
    * @param arg Not used
   */
   public boolean commandFlipVertical ( int arg )
   {
      showImage () ;
      WaxsSession data= frame.getSqData () ;
      resultMessage = data.flipVertical () ;
      //  Force re-display
      frame.getImagePanel ().refreshImage () ;
      //  Force recalculation of windows and menus
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command that the displayed data should be smoothed
    * @param arg: Not used
   */
   public boolean commandSmooth ( int arg )
   {
      showImage () ;
      WaxsSession data= frame.getSqData () ;
      resultMessage = data.smooth () ;
      //  Force re-display
      frame.getImagePanel ().refreshImage () ;
      //  Force recalculation of windows and menus
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command to set the detector tilt angle value
    * @param arg Not used
   */
   public boolean commandTilt ( int arg )
   {
      usageText = "TILT ti" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showImage () ;
         //  Read the first argument
         double tiltValue = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setTilt ( tiltValue ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Tilt" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * This sets the grid type of the grid overlay
    * @param arg Not used
    */
    public boolean commandSetGrid ( int arg )
    {
      usageText = "SETGRID gridtype" ;
      if ( tokenCount < 2 )
        return false ;
      showImage () ;
      String gridType = tokens [ 1 ] ;
      GridPanel2 gridPanel = frame.getGridPanel () ;
      resultMessage = gridPanel.setGridType ( gridType ) ;
      return true ;
    }
   /**
    * This sets whether the overlay is saved.
    * @param arg Not used
   */
   public boolean commandSaveOverlay ( int arg )
   {
      usageText = "SAVEOVERLAY dosave" ;
      if ( tokenCount < 2 )
         return false ;
      showImage () ;
      //  Parse the second argument for a switch
      boolean saveIt = parseBoolean ( tokens [ 1 ] ) ;
      ImagePanel imagePanel = frame.getImagePanel () ;
      resultMessage = imagePanel.setSaveOverlay ( saveIt ) ;
      return true ;
   }
   /**
    * This sets whether the file name is written.
    * @param arg Not used
   */
   public boolean commandWriteName ( int arg )
   {
      usageText = "WRITEFILENAME dowrite" ;
      if ( tokenCount < 2 )
         return false ;
      showImage () ;
      //  Parse the second argument for a switch
      boolean saveIt = parseBoolean ( tokens [ 1 ] ) ;
      ImagePanel imagePanel = frame.getImagePanel () ;
      resultMessage = imagePanel.setWriteFileName ( saveIt ) ;
      return true ;
   }
   /**
    * This sets the increments in the grid points.
    * The increments are given in order q, tth, chi, qx, qy.
    * Omitted values are passed as -1.
    * @param arg Not used
    */
    public boolean commandGridIncrement ( int arg )
    {
      usageText = 
      "GRIDINCREMENTS qdelta tthdelta chidelta qxdelta qydelta" ;
      //  Zero arguments
      if ( tokenCount < 2 )
        return false ;
      double qDelta, twoThetaDelta, chiDelta, qxDelta, qyDelta ;
      try
      {
         showImage () ;
         qDelta = numberParser.parseNumber ( tokens [ 1 ] ) ;
         // Values are positional. GRIDINCREMENTS 0.1 5 sets q to 0.1 and tth to 5 and passes -1
         // for chi, qx and qy. Giving chi requires tth first, and an explicit -1 passes the same
         // value as leaving it out.
         twoThetaDelta = -1. ;
         chiDelta = -1. ;
         qxDelta = -1. ;
         qyDelta = -1. ;
         if ( tokenCount >= 3 )
            twoThetaDelta = numberParser.parseNumber ( tokens [ 2 ] ) ;
         if ( tokenCount >= 4 )
            chiDelta = numberParser.parseNumber ( tokens [ 3 ] ) ;
         if ( tokenCount >= 5 )
         {
            qxDelta = numberParser.parseNumber ( tokens [ 4 ] ) ;
         }
         if ( tokenCount >= 6 )
            qyDelta = numberParser.parseNumber ( tokens [ 5 ] ) ;
         GridPanel2 gridPanel = frame.getGridPanel () ;
         resultMessage = gridPanel.setGridIncrements ( qDelta, twoThetaDelta,
                chiDelta, qxDelta, qyDelta ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }
      return true ;
   }
   /**
    * This switches forcing of the image grid display
    * @param arg Not used
   */
    public boolean commandForceGrid ( int arg )
    {
      usageText = "FORCEGRID fg" ;
      if ( tokenCount < 2 )
        return false ;
      showImage () ;
      //  Parse the second argument for a switch
      boolean isActive= parseBoolean ( tokens [ 1 ] ) ;
      ImagePanel imagePanel = frame.getImagePanel () ;
      resultMessage = imagePanel.setForceGrid ( isActive ) ;
      return true ;
    }
   /**
    * Save the image in the given format.
    * @param arg Not used
   */
   public boolean commandSaveImage ( int arg )
   {
      usageText = "SAVEIMAGE filename filetype [resolution]" ;
      if ( tokenCount < 3 )
         return false ;
      showImage () ;
      //  Find the filename
      String filename = tokens [ 1 ] ;
      String filetype = tokens [ 2 ] ;
      // Without a fourth token, the resolution comes from the appearance panel.
      int resolution ;
      try
      {
         //  The default resolution comes from the appearance panel
         if ( tokenCount >= 4 )
            resolution = numberParser.parseInteger ( tokens [ 3 ] ) ;
         else
            resolution = 
              frame.getAppearancePanel ().getResolution () ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      } 
      //  Make the filename into  an image  and save it
      ScaledImagePanel scaler =
         new ScaledImagePanel ( frame,
                           null, resolution ) ;
      //  Copy the color scale parameters in the original image
      scaler.syncWithImagePanel ();
      // The file is rendered by a separate ScaledImagePanel at the requested resolution, after
      // syncWithImagePanel has copied the color scale. That panel is closed once saveImage
      // returns.
      resultMessage = scaler.saveImage ( filename, filetype ) ;
      //  Don't leave the frame open
      scaler.close () ;
      return true ;
   }
   /**
    * Retrieve calibration values from a command file
    * @param arg Not used
   */
   public boolean commandRetrieveInstrumentParameters ( int arg )
   {
      usageText = "RETRIEVEINSTRUMENTPARAMETERS filename " ;
      //  Too few arguments
      if ( tokenCount < 2 )
         return false ;
      // No resultMessage is set, so the log repeats the previous command's message; the same holds
      // for SAVEINSTRUMENTPARAMETERS and the movie commands.
      String fname = tokens [ 1 ] ;
      frame.getCalibPanel ().retrieveParameters ( fname ) ;
      return true ;
   }
   /**
    * Save calibration values to a command file
    * @param arg Not used
   */
   public boolean commandSaveInstrumentParameters ( int arg )
   {
      usageText = "SAVEINSTRUMENTPARAMETERS filename " ;
      //  Too few arguments
      if ( tokenCount < 2 )
         return false ;
      String fname = tokens [ 1 ] ;
      frame.getCalibPanel ().saveParameters ( fname, null ) ;
      return true ;
   }
   /**
    * Save the 1D plot image in the given format.
    * @param arg Not used
   */
   public boolean commandSavePlotImage ( int arg )
   {
      usageText = "SAVEPLOTIMAGE filename filetype" ;
      if ( tokenCount < 3 )
         return false ;
      PlotPanel2 pip = frame.getPlotImagePanel () ;
      if ( pip == null )
         resultMessage = "Could not open plot image panel" ;
      // A missing plot image panel makes the command fail with the usage line.
      if ( pip == null )
         return false ;
      showPlotImage () ;
      String filename = tokens [ 1 ] ;
      String filetype = tokens [ 2 ] ;
      //  Make the filename into  an image  and save it
      resultMessage = pip.saveImage ( filename, filetype ) ;
      return true ;
   }
   /**
    * Command to change the color scale
    * @param arg Not used
   */
   public boolean commandSetColor ( int arg )
   {
      usageText = "SETCOLOR ncolor" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showAppearanceAndImage () ;
         int colorNumber = numberParser.parseInteger ( tokens [ 1 ] ) ;
         frame.getImagePanel ().setColorScale ( colorNumber ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Color" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command that the image should be recalculated
    * @param arg Not used
   */
   public boolean commandRecalcImage ( int arg )
   {
      showImage () ;
      frame.getImagePanel ().recalculateImage () ;
      resultMessage = "Recalculate Image" ;
      return true ;
   }
   /**
    * Command to change the maximum data value
    * @param arg Not used
   */
   public boolean commandMaxValue ( int arg )
   {
      usageText = "MAXVALUE val" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showImage () ;
         double maxVal = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getImagePanel ().setMaxValue ( maxVal ) ;
         frame.getImagePanel ().applyLimits () ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Max Value" + setToText + tokens [ 1 ] ;
      return true ;
   }
   /**
    * Command to change the minimum data value
    * @param arg Not used
   */
   public boolean commandMinValue ( int arg )
   {
      usageText = "MINVALUE val" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showAppearanceAndImage () ;
         double minVal = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getImagePanel ().setMinValue ( minVal ) ;
         frame.getImagePanel ().applyLimits () ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Min Value" + setToText + tokens [ 1 ] ;
      return true ;
   }
   /**
    * Command to change the image contrast
    * @param arg Not used
   */
   public boolean commandContrast ( int arg )
   {
      usageText = "CONTRAST val" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showAppearanceAndImage () ;
         double contrastVal = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getImagePanel ().setContrast ( contrastVal ) ;
         frame.getImagePanel ().applyContrast () ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Contrast" + setToText + tokens [ 1 ] ;
      return true ;
   }
   /** 
    * Command to set linear scaling
    * @param arg Not used
   */
   public boolean commandLinearScale ( int arg )
   {
      showAppearanceAndImage () ;
      // The scale is chosen, contour scaling is switched off, and only then are the image
      // recalculated and sqReset run.
      frame.getImagePanel ().useLinearScale () ;
      //  Turn off the contour scale
      frame.getImagePanel ().setContourScale ( false ) ;
      //  Force recalculation of the image
      frame.getImagePanel ().recalculateImage () ;
      //  Force recalculation of the windows and menus 
      frame.sqReset () ;
      resultMessage = "Set Linear Scale" ;
      return true ;
    }
   /**
    * Sets the plot font name and size.
    * @param arg Not used
   */   
   public boolean commandPlotfont ( int arg )
   {
      usageText = "SETPLOTFONT font_name size" ;
      String fontName ;
      int fontSize ;
      if ( tokenCount < 3 )
         return false ;
      showPlotImage () ;
      try
      {
         fontName = tokens [ 1 ] ;
         fontSize = numberParser.parseInteger ( tokens [ 2 ] ) ;
         frame.getPlotPanel ().setFontFamilyAndSize ( fontName,
            fontSize ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Plot Font" + setToText + fontName +
		      ", " + fontSize ;
      return true ;
   }
   /**
    * Sets the x-axis name of the plot.
    * @param arg Not used
   */   
   public boolean commandSetXAxisName ( int arg )
   {
      usageText = "SETXAXISNAME x-axis name label" ;
      if ( tokenCount < 2 )
         return false ;
      String axisName ;
      showPlotImage () ;
      // The axis name is a single token; quote it to include spaces.
      axisName = tokens [ 1 ] ;
      frame.getPlotPanel ().setXAxisName ( axisName ) ;
      resultMessage = "X-axis name " + setToText + axisName ;
      return true ;
   }
   /**
    * Sets the y-axis name of the plot.
    * @param arg Not used
   */   
   public boolean commandSetYAxisName ( int arg )
   {
      usageText = "SETXAXISNAME x-axis name label" ;
      if ( tokenCount < 2 )
         return false ;
      String axisName ;
      showPlotImage () ;
      axisName = tokens [ 1 ] ;
      frame.getPlotPanel ().setYAxisName ( axisName ) ;
      resultMessage = "Y-axis name " + setToText + axisName ;
      return true ;
   }
   /**
    * Sets the grid type of the plot.
    * @param arg Not used
   */   
   public boolean commmandSetPlotGrid ( int arg )
   {
      // The SETPLOTGRID entry names this method with exactly this spelling, so the two must change
      // together.
      usageText = "SETPLOTGRID grid_type" ;
      if ( tokenCount < 2 )
         return false ;
      String gridChoice ;
      gridChoice = tokens [ 1 ] ;
      showPlotImage () ;
      PlotPanel pp = frame.getPlotPanel () ;
      pp.ensureCalculator () ;
      // gridTypeIndex is static and needs no calculator.
      int gridNumber = 
            PlotOptionsDialog.gridTypeIndex ( gridChoice ) ;
      if ( gridNumber > 0 )
         pp.ensureCalculator () ;
      if ( pp.calculatorReady &&
            gridNumber != pp.calculator.gridTypeBox.getSelectedIndex ()  )
      {
         pp.calculator.setGridType ( gridNumber ) ;
         pp.calculator.applySettings () ;
      }
      resultMessage = "Plot Grid" + setToText + gridChoice ;
      return true ;
   }
   /**
    * Sets the grid color of the plot.
    * @param arg Not used
   */   
   public boolean commandSetPlotGridColor ( int arg )
   {
      usageText = "SETPLOTGRIDCOLOR grid_color" ;
      if ( tokenCount < 2 )
         return false ;
      String gridColorChoice ;
      gridColorChoice = tokens [ 1 ] ;
      showPlotImage () ;
      PlotPanel pp = frame.getPlotPanel () ;
      pp.ensureCalculator () ;
      // Unlike the grid type, the color index is looked up on pp.calculator, so this relies on
      // ensureCalculator above having created it.
      int gridColorNumber = 
            pp.calculator.gridColorIndex ( gridColorChoice ) ;
      if ( gridColorNumber > 0 )
         pp.ensureCalculator () ;
      if ( pp.calculatorReady &&
            gridColorNumber != pp.calculator.gridColorBox.getSelectedIndex ()  )
      {
         pp.calculator.setGridColor ( gridColorNumber ) ;
         pp.calculator.applySettings () ;
      }
      resultMessage = "Plot Grid Color" + setToText + gridColorChoice ;
      return true ;
   }
   /** 
    * Command to set logarithmic scaling 
    * @param arg Not used
   */
   public boolean commandLogScale ( int arg )
   {
      showAppearanceAndImage () ;
      frame.getImagePanel ().useLogScale () ;
      //  Turn off the contour scale
      frame.getImagePanel ().setContourScale ( false ) ;
      frame.getImagePanel ().recalculateImage () ;
      //  Force recalculation of the windows and menus
      frame.sqReset () ;
      resultMessage = "Set Logarithmic Scale" ;
      return true ;
   }
   /**
    * Command to set contour scaling
    * @param arg Not used
   */
   public boolean commandContourScale ( int arg )
   {
      showAppearanceAndImage () ;
      // Set contour scale true
      frame.getImagePanel ().setContourScale ( true ) ;
      // Contour scaling leaves the linear or log choice as it is.
      frame.getImagePanel ().recalculateImage () ;
      frame.sqReset () ;
      resultMessage = "Set Contour Scale" ;
      return true ;
   }
   /**
    * Command to condense image data by a factor nxn
    * @param arg Not used
   */
   public boolean commandCondense ( int arg )
   {
      usageText = "CONDENSE nxn" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showAppearanceAndImage () ;
         //  Only parse the first argument--the length per side
         int nxn = numberParser.parseInteger ( tokens [ 1 ] ) ;
         // Actual Action
         frame.getSqData ().condense ( nxn ) ;
         //  Force re-display
         frame.getImagePanel ().refreshImage () ;
         //  Reset boxes
         frame.resetPanes () ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      } 
      // CONDENSE 2 logs Condensed 2X2, built from the token text.
      resultMessage = "Condensed " + tokens [ 1 ] + "X" +
             tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command to set the number of color contours
    * @param arg Not used
   */
   public boolean commandNContour ( int arg )
   {
      usageText = "NCONTOUR number" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showAppearanceAndImage () ;
         int contourValue = numberParser.parseInteger ( tokens [ 1 ] ) ;
         frame.getImagePanel ().setContourCount ( contourValue ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      } 
      resultMessage = "Reset Number of Contours" ;
      return true ;
   }
   /**
    * Command to set the number of models (defined
    * in the Fit Panel)
    * @param arg Not used
   */
   public boolean commandNModels ( int arg )
   {
      usageText = "NMODELS number_models" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showFitPanel () ;
         int numberModels = numberParser.parseInteger ( tokens [ 1 ] ) ;
         FitPanel theFitPanel = frame.getFitPanel () ;
         if ( ! theFitPanel.setModelCount ( numberModels ) )
         {
            // Replacing usageText makes this reason appear after Usage: when the run stops.
            usageText = "Cannot set number of models to "
               + " to " + numberModels ;
            return false ;
         }
         bringProgressToFront () ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      } 
      resultMessage = "Define " + tokens [ 1 ] + " models" ;
      return true ;
   }
   /**
    * Command to set a model (defined
    * in the Fit Panel)
    * @param arg Not used
   */
   public boolean commandSetModel ( int arg )
   {
      usageText = "SETMODEL model_number model_name" ;
      if ( tokenCount < 3 )
         return false ;
      try
      {
         showFitPanel () ;
         int modelNumber = numberParser.parseInteger ( tokens [ 1 ] ) ;
         String modelName = tokens [ 2 ] ;
         FitPanel theFitPanel = frame.getFitPanel () ;
         // The model number is passed unchanged here, whereas SETFITPARAMETER subtracts one before
         // passing its numbers on.
         if ( ! theFitPanel.model.setNthModelName ( modelNumber, 
               modelName ) )
         {
            usageText = "Cannot set model " + modelNumber +
                    " to " + modelName ;
            return false ;
         }
         else
            //  Force the rebuild of the function that will be fitted
            theFitPanel.rebuildModel () ;
         bringProgressToFront () ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      } 
      resultMessage = "Set model " + tokens [ 1 ] + " to " + tokens [ 2 ] ;
      return true ;
   }
   /**
    * Build the fit model and show the Fit Panel
    * @param arg Not used
   */
   public boolean commandConstructModel ( int arg )
   {
      frame.getFitPanel ().constructModel () ;
      resultMessage = "Constructed fit model" ;
      showFitPanel () ;
      return true ;
   }
   /**
    * Command to call for a fit of the constructed model
    * to the data to be fitted in the Plot Panel
    * @param arg Not used
   */
   public boolean commandDoFit ( int arg )
   {
      usageText = "DOFIT set_mpeb show_submodel" ;
      if ( tokenCount < 3 )
         return false ;
      showFitPanel () ;
      showPlotPanel () ;
      //  Parse the argument for a switch
      boolean isMpeb = parseBoolean ( tokens [ 1 ] ) ;
      FitPanel fp = frame.getFitPanel () ;
      // fitRunner may be null. In that case the mpeb switch is not applied, though the message
      // still reports it.
      if ( fp.fitRunner != null )
         fp.fitRunner.mpebCheckBox.setSelected ( isMpeb ) ;
      //  The second argument tells whether to show the sub-models
      boolean isShowSubModels = parseBoolean ( tokens [ 2 ] ) ;
      frame.getFitPanel ().setApplyFitSelected ( isShowSubModels ) ;
      // true here fits the model; APPLYFIT passes false and only applies the model.
      frame.getFitPanel ().performFit ( true, true ) ;
      bringProgressToFront () ;
      resultMessage = "Fit to data with mpeb = " + isMpeb ;
      return true ;
   }
   /**
    * Command to apply a constructed model to the data to be fitted
    * from the fit panel.
    * @param arg Not used
   */
   public boolean commandApplyFit ( int arg )
   {
      usageText = "APPLYFIT  show_submodel" ;
      if ( tokenCount < 2 )
         return false ;
      showPlotPanel () ;
      showPlotImage () ;
      //  Parse the argument for a switch
      boolean showSubmodels = parseBoolean ( tokens [ 1 ] ) ;
      frame.getFitPanel ().setApplyFitSelected ( showSubmodels ) ;
      frame.getFitPanel ().performFit ( false, true ) ;
      bringProgressToFront () ;
      resultMessage = "Apply model to data" ;
      return true ;
   }
   /**
    * Command to set whether the fit is done versus q
    * @param arg Not used
   */
   public boolean commandFitVersusQ ( int arg )
   {
      usageText = "FITVSQ  fq" ;
      if ( tokenCount < 2 )
         return false ;
      //  Parse the argument for a switch
      boolean switchValue = parseBoolean ( tokens [ 1 ] ) ;
      FitPanel theFitPanel = frame.getFitPanel () ;
      //  Only change the check box if its state differs
      if ( switchValue !=
         theFitPanel.useQCheckBox.isSelected () )
         frame.getFitPanel ().useQCheckBox.setSelected ( 
             switchValue ) ;
      resultMessage = "Set Force Q Check Box " + switchValue ;
      return true ;
   }
   /**
    * Command to set the value for a contour
    * @param arg Not used
   */
   public boolean commandSetContour ( int arg )
   {
      usageText = "SETCONTOUR contour_number val redval greenval blueval" ;
      if ( tokenCount < 6 )
         return false ;
      try
      {
         showAppearanceAndImage () ;
         //  Read the first argument
         int contourNumber = numberParser.parseInteger ( tokens [ 1 ] ) ;
         int topValue = numberParser.parseInteger ( tokens [ 2 ] ) ;
         int redValue = numberParser.parseInteger ( tokens [ 3 ] ) ;
         int greenValue = numberParser.parseInteger ( tokens [ 4 ] ) ;
         int blueValue = numberParser.parseInteger ( tokens [ 5 ] ) ;
         frame.getImagePanel ().setContour ( contourNumber, topValue, redValue,
            greenValue, blueValue ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Reset Contour Number " + tokens [ 1 ] ;
      return true ;
   }
   /**
    * Command to set the zoom magnification
    * @param arg Not used
   */
   public boolean commandZoom ( int arg )
   {
      usageText = "ZOOM zoomval" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showAppearanceAndImage () ;
         //  Read the first argument
         int zoomVal = numberParser.parseInteger ( tokens [ 1 ] ) ;
         ImagePanel imagePanel = frame.getImagePanel () ;
         // A rejected zoom appends the allowed choices to usageText, so the message after Usage:
         // lists them.
         if ( ! imagePanel.setZoom ( zoomVal ) )
         {
            //  This is going to become the returned message
            usageText += MagnificationTable.zoomChoicesText () ;
            return false ;
         }
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Zoom" + setToText + tokens [ 1 ] ;
      return true ;
   }
   /**
    * Command to set value of the detector tilt azimuth
    * @param arg Not used
   */
   public boolean commandAzimuth ( int arg )
   {
      usageText = "AZIMUTH az" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showImage () ;
         //  Read the argument
         double azimuthValue = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setTiltAzimuth ( azimuthValue ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Tilt Azimuth" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /**
    * Command to set value of the detector 2theta azimuth
    * @param arg Not used
   */
   public boolean commandDetectorAzimuth ( int arg )
   {
      usageText = "DETECTORAZIMUTH az" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showImage () ;
         //  Read the argument
         double azimuthValue = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setDetectorAzimuth ( azimuthValue ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "2Theta Azimuth" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   }
   /** 
    * Command to set value of the detector 2theta
    * @param arg Not used
   */
   public boolean commandDetectorTwoTheta ( int arg )
   {
      usageText = "DETECTORTWOTHETA tt" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showImage () ;
         //  Read the argument
         double twoValue = numberParser.parseNumber ( tokens [ 1 ] ) ;
         frame.getSqData ().setDetectorTwoTheta ( twoValue ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Detector 2Theta" + setToText + tokens [ 1 ] ;
      frame.sqReset () ;
      return true ;
   } 
   /**
    * Command to set value of the 1D plot marker size index
    * @param arg Not used
   */
   public boolean commandMarkerSize ( int arg )
   {
      usageText = "SETMARKERINDEX index" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showPlotImage () ;
         //  Read the argument
         int markerIndex = numberParser.parseInteger ( tokens [ 1 ] ) ;
         frame.getPlotPanel ().setMarkerIndex ( markerIndex ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Reset Marker Size" ;
      return true ;
   }
   /**
    * Command to set value of the 1D plot marker type
    * @param arg Not used
   */
   public boolean commandMarkerType ( int arg )
   {
      usageText = "SETMARKERTYPE markertype" ;
      if ( tokenCount < 2 )
         return false ;
      showPlotImage () ;
      //  Read the argument
      String plotType = tokens [ 1 ] ;
      PlotPanel pp = frame.getPlotPanel () ;
      pp.setMarkerType ( MarkerTypes.forName ( plotType ) ) ;
      resultMessage = "Set marker to " + plotType ;
      return true ;
   }
   /**
    * Command to set value of the 1D plot exponent
    * @param arg Not used
   */
   public boolean commandExponent ( int arg )
   {
      usageText = "SETINTENSITYEXPONENT exponent" ;
      if ( tokenCount < 2 )
         return false ;
      try
      {
         showPlotPanel () ;
         showPlotImage () ;
         //  Read the argument
         int exponent = numberParser.parseInteger ( tokens [ 1 ] ) ;
         frame.getPlotPanel ().setIntensityIndex ( exponent ) ;
      }
      catch ( NumberFormatException ex )
      {
         return false ;
      }  
      resultMessage = "Reset x^n exponent" ;
      return true ;
   }
   /**
    * Command to set whether the Plot Panel drawing is antialiased
   */		
   public boolean commandSetAntiAlias ( int arg )
   {
      usageText = "SETANTIALIAS  antialias" ;
      if ( tokenCount < 2 )
         return false;
      showPlotPanel () ;
      //  Parse the argument for a switch
      boolean isAntialiased = parseBoolean ( tokens [ 1 ] ) ;
      PlotPanel pp = frame.getPlotPanel () ;
      // The calculator is created only when antialiasing is turned on; turning it off with no
      // calculator changes nothing.
      if ( isAntialiased )
         pp.ensureCalculator () ;
      if ( pp.calculatorReady  &&
		      isAntialiased != pp.calculator.antialiasBox.isSelected ()
		      )
      {
         pp.calculator.setAntialias ( isAntialiased ) ;
         pp.calculator.applySettings () ;
      }
      resultMessage = "Antialias" + setToText + isAntialiased ;
      return true ;
   }
   /**
    * Command to show the graphics cursor in the 1D plot
    * @param arg Not used
   */
   public boolean commandShowCursor ( int arg )
   {
      usageText = "SHOWCURSOR sc" ;
      if ( tokenCount < 2 )
         return false;
      showPlotPanel () ;
      //  Parse the second argument for a switch
      boolean isShown = parseBoolean ( tokens [ 1 ] ) ;
      PlotPanel pp = frame.getPlotPanel () ;
      //  Construct the calculator only if needed
      if ( ! isShown )
         pp.ensureCalculator () ;
      // Here the calculator is created only when hiding the cursor; showing it with no calculator
      // changes nothing.
      if ( pp.calculatorReady &&
		      isShown != pp.calculator.showCursorBox.isSelected ()
		      )
      {
         pp.calculator.setShowCursor ( isShown ) ;
         pp.calculator.applySettings () ;
      }
      resultMessage = "Plot Cursor Display" + setToText + isShown ;
      return true ;
   }
   /**
    * Command to show text display in the 1D plot
    * @param arg Not used
   */
   public boolean commandShowText ( int arg )
   {
      usageText = "SHOWTEXT st" ;
      if ( tokenCount < 2 )
         return false;
      showPlotPanel () ;
      //  Parse the second argument for a switch
      boolean isShown = parseBoolean ( tokens [ 1 ] ) ;
      PlotPanel pp = frame.getPlotPanel () ;
      //  Construct the calculator only if needed
      if ( ! isShown )
         pp.ensureCalculator () ;
      // As with SHOWCURSOR, the calculator is created only when hiding the text.
      if ( pp.calculatorReady &&
		      isShown != pp.calculator.showTextBox.isSelected ()
		      )
      {
         pp.calculator.setShowText ( isShown ) ;
         pp.calculator.applySettings () ;
      }
      resultMessage = "Plot Text Display" + setToText + isShown ;
      return true ;
   }
   /** 
    * Command to show the display of error bars on a 1D plot
    * @param arg Not used
   */
   public boolean commandShowEb ( int arg )
   {
     usageText = "SHOWEB ev" ;
         if ( tokenCount < 2 )
            return false;
      showPlotPanel () ;
      //  Parse the second argument for a switch
      boolean isShown = parseBoolean ( tokens [ 1 ] ) ;
      PlotPanel pp = frame.getPlotPanel () ;
      //  Construct the calculator only if needed
      if ( isShown )
         pp.ensureCalculator () ;
      // The calculator is created only when showing error bars; hiding them with no calculator
      // changes nothing.
      if ( pp.calculatorReady &&
		      isShown != pp.calculator.showErrorBarsBox.isSelected ()
		      )
      {
         pp.calculator.setShowErrorBars ( isShown ) ;
         pp.calculator.applySettings () ;
      }
      resultMessage = "Error Bar Display" + setToText + isShown ;
      return true ;
   }
      /**
    * The input string "true" (in any case) gives true,
    * anything else gives false.
    * @param original: The string given in the command
    * @return The Boolean variable
   */
   private static boolean parseBoolean ( String original )
   {
      // Only the word true, in any letter case, gives true: TRUE and True give true, while yes, 1
      // and on give false without error, so a misspelled switch means false. A null argument
      // throws NullPointerException, which is why callers check tokenCount first.
      boolean result = false ;
      String lower = original.toLowerCase () ;
      if ( lower.equals ( "true" ) )
         result = true ;
      return result ;
   }  
   /**
    * batchRunning doubles as a once-only guard: setting it below makes every later call return at
    * once.
    */
   @Override
   public  void cleanup ()
   {
      //  Can be called only once per window
      if ( batchRunning )
         return ;
      // After this point frame is null, so no command may run on this object.
      batchRunning = true ;
      //  Delete everything we can so that garbage collection
      //    will take effect
      frame = null ;			
      // The mask manager is disposed before its reference is dropped.
      if ( maskManager != null )
         maskManager.dispose () ;
      maskManager = null ;
   }

   //  Mask manager.
   //  Instantiation is by demand
   private FunctionFitter maskManager ;
}
