/*
 * Writes plotted scan points (angle, intensity, weight, fit and its components) to text files in
 * several layouts, and keeps the chosen format, anode and delimiter in static widgets that every
 * instance shares. The constructor captures the plot state and builds the shared widgets the first
 * time. exportFile picks a format writer by exact name, while savePlotTo and exportData write
 * delimited columns through writeRows. Each writer returns a status message instead of throwing,
 * and records an equivalent batch command through the frame. Some writers first check that the
 * data suits the format and open a warning dialog that lets the user cancel or go on.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ExportOptions
{

    /**
     * Reads formatBox, which the first constructor call creates, so the static accessors rely on
     * an instance having been built.
     */
    public static String primaryText()
    {
    	return formatNames[formatBox.getSelectedIndex()];
    }

    public static boolean setTypeOption(final String format)
    {return setFormat(format);}

    /**
     * Matches the name case-insensitively against formatNames, so "csv" selects the CSV entry, but
     * stores the argument as given in selectedFormat. Returns false for null or an unknown name
     * and leaves the selection as it was.
     */
    public static boolean setFormat(final String format)
    {
    	if (format == null) return false;
    	String formatUpper = format.toUpperCase();
    	for (int i=0; i<formatNames.length; ++i)
    	{
    		if (formatUpper.equals(formatNames[i]))
    		{
    			formatBox.setSelectedIndex(i);
    			selectedFormat = format;
    			return true;
    		}
    	}
    	return false;
    }

    public static void setDelimiter(final String option)
    {
    	if (option == null) return;
    	exporter.selectDelimiter(option);
    }
    
    public static String secondaryText()
    {return getAnode();}

    /**
     * Returns the anode name shown in the shared anodeBox, which writers add to the logged batch
     * commands.
     */
    public static String getAnode()
    {
    	return (String) anodeBox.getItemAt(anodeBox.getSelectedIndex());
    }
    
    /**
     * Matches the anode case-insensitively. An unknown name leaves the current selection in place
     * and nothing reports the mismatch.
     */
    public static void setHeaderOption(final String anode)
    {
    	if (anode == null) return;
    	for (int i=0; i<anodeNames.length; ++i)
    	{
    		if (anodeNames[i].toLowerCase().equals(anode.toLowerCase()))
    			anodeBox.setSelectedIndex(i);
    	}
    }

    /**
     * Dereferences scanInfo and settings right away to copy the point count and the models, so
     * neither may be null. The static boxes and the delimiter chooser are built only once and then
     * shared by every later instance.
     */
    public ExportOptions(
    			final dataFrame frame, final PlotParameters scanInfo,
    			final FitPoint[] points,
    			final boolean fitIncluded,
    			final DataSet settings,
    			final String title)
    {
    	this.frame = frame;
        this.scanInfo = scanInfo;
        this.pointCount = this.scanInfo.pointCount;
        this.points = points;
        this.includeFit = fitIncluded;
        this.fitSettings = settings;
        this.fitModels = fitSettings.models;
    	this.title = title;
    	
    	initComboBoxes();

    	if (exporter == null)
            exporter = new DelimiterChooser();
    }

    /**
     * Both boxes are built only when still null, so their items are added once. setFormat is
     * applied on every call so a stored selectedFormat is restored; with null it returns false and
     * changes nothing.
     */
    private void initComboBoxes()
    {
        if (formatBox == null)
        {
            formatBox = new ValueComboBox();
        	for (int i=0; i<formatNames.length; ++i)
        		formatBox.addItem(formatNames[i] + " Format (*" + formatExtensions[i] + ")");
        }
        setFormat(selectedFormat); // in case outer class had a format setting stored
        if (anodeBox == null)
        {
            anodeBox = new ValueComboBox(anodeNames, null);
            anodeBox.setSelectedIndex(0); // default anode = Cu
        }
    }

    public final String savePlotTo(final String filename)
    {
    	// Uses the delimiter currently chosen in the shared chooser.
    	return savePlotWithOptions(filename, exporter.getDelimiterName());
    }

    public final String exportData(final String filename, final String delimiterType)
    {return savePlotWithOptions(filename, delimiterType);}

    /**
     * Logs the batch command before writing, so it is recorded even if the write fails. Always
     * writes the error column, adds fit columns according to includeFit, writes no header and ends
     * lines with EOL.
     */
    public final String savePlotWithOptions(final String filename, final String delimiterType)
    {
        logBatchCommand("SAVEPLOT \"" + filename + "\" " + delimiterType);
    	return writeRows("Saveplot", filename, DelimiterChooser.toDelimiter(delimiterType),
    					 includeFit, true, null, EOL);
    }

    /**
     * Writes one line per point: x, intensity, and optionally error, then fit, residual and each
     * component. The comment text, if given, is written first unchanged. Returns a status string
     * instead of throwing. At most one plotted point counts as no data.
     */
    private String writeRows(final String operation, final String filename,
    					   final String delimiter, final boolean includeFit,
    					   final boolean writeErrors, final String comment,
    					   final String eol)
    {        
        if (pointCount <= 1)
            return "No data plotted in " + filename;
        try
        {
            final FileOutputStream fileStream = new FileOutputStream(filename);
            final BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);

            NumberFormatter stepSizeLabels = null;
            // The intensity column uses integerFormat only when every intensity lies within 0.001
            // of a whole number, for example 12.0004. Otherwise decimalFormat is used. No dialog
            // is shown here.
            if (!checkIntegerIntensities(operation, false))
                stepSizeLabels = decimalFormat;
            else
                stepSizeLabels = integerFormat;
            if (comment != null) // writes header lines
            	bufferedStream.write(comment.getBytes());
            for (int i = 0; i < pointCount; ++i)
            {
                String row = decimalFormat.format(points[i].plotX)
                			 + delimiter + stepSizeLabels.format(points[i].plotY);
                if (writeErrors)
                {
                	// The error column is 1/weight, or 1.0 when weight is zero or negative, and
                	// it is stored back into the point before it is written. For example, weight
                	// = 4 gives error = 0.25.
                	points[i].error = 1.0;
                	if (points[i].weight > 0) 
                		points[i].error = 1.0 / points[i].weight;
                	row += delimiter + decimalFormat.format(points[i].error);
                }
                if (includeFit)
                {
                    row += delimiter + decimalFormat.format(points[i].plotFit)
                    	   + delimiter + decimalFormat.format(points[i].residual);
                    // Component values come from plotComponents, indexed up to componentCount, so
                    // each point must hold at least that many.
                    if (fitSettings.showComponents)
                    {
                        for (int m = 0; m < fitSettings.componentCount; ++m)
                            row += delimiter + decimalFormat.format(points[i].plotComponents[m]);
                    }
                }
                row += eol;
                bufferedStream.write(row.getBytes());
            }
            closeStreams(fileStream, bufferedStream);
        }
        catch (IOException e)
        {
            return "Error writing data";
        }
        catch (SecurityException e)
        {
            return "No permission to open " + filename;
        }
        return "Data saved in file " + filename;
    }

    public final String exportPlot(final String filename, final String format, final String anode)
    {return exportFile(filename, format, anode);}

    /**
     * The exact string is compared, so this is case-sensitive, unlike setFormat. The point-count
     * guard here also ensures that the writers below can read points[1] and points[pointCount -
     * 1].
     */
    public final String exportFile(final String filename, final String format, final String anode)
    {
        if (pointCount <= 1)
            return "No data plotted in " + filename;

        if (format.equals("CPI"))
            return exportCpi(filename, anode);
        if (format.equals("CSV"))
            return exportCsv(filename);
        if (format.equals("GSAS"))
            return exportGsas(filename);
        if (format.equals("PLV"))
            return exportPlv(filename, anode);
        if (format.equals("DBWS"))
            return exportDbws(filename, "DBWS");
        if (format.equals("ASCII-PROFILE"))
            return exportDbws(filename, "ASCII-PROFILE");
        // Writes a three-line '#' header, then "x, y" pairs with CRLF endings and without error or
        // fit columns. The command is logged before the write.
        if (format.equals("ASCII2COLUMN"))
        {
            logBatchCommand("EXPORTPLOT \"" + filename + "\" ASCII2COLUMN" + " " + getAnode());
            final WaxsSession sqData = frame.getSqData();
            String comment =
                      "#Datasqueeze export of " + sqData.getFileName() + EOL
                   + "#Created  " + sqData.reader.getCreationDate() + EOL
                   + "#Collection time   " + sqData.getCountingTime() + EOL;
            String separator = ", ";
            return writeRows("ASCII2COLUMN", filename, separator, false, false, comment, "\r\n");
        }
        // An unknown format returns a message rather than throwing.
        return "]]]Format " + format + " unknown.";
    }
    
    

    /**
     * Builds a header naming the columns in the same order writeRows writes them. Component
     * columns take the models' short names when there are enough models, otherwise Fcn0, Fcn1 and
     * so on. Lines end with a bare "\n".
     */
    private String exportCsv(final String filename)
    {
    	String delimiter = ",";
        final String magicWord = "CSV";
        String line = scanInfo.xLabel + delimiter;
        line += "Counts" + delimiter;
        line += "Err";
        if (includeFit)
        {
            line += delimiter + "Model" + delimiter + "Residual";
            // The component names are added only when components are shown and models exist.
            // writeRows adds component values whenever showComponents is set, so with null models
            // the header has fewer columns than the rows.
            if (fitSettings.showComponents && fitModels != null)
            {
                if (fitModels.length >= fitSettings.componentCount)
                {
                    for (int m = 0; m < fitSettings.componentCount; ++m)
                        line += delimiter + fitModels[m].getShortModelName();
                }
                else
                {
                    for (int m = 0; m < fitSettings.componentCount; ++m)
                        line += delimiter + "Fcn" + m;
                }
            }
        }
        line += "\n";
        logBatchCommand("EXPORTPLOT \"" + filename + "\" " + magicWord + " " + getAnode());
        return writeRows(magicWord, filename, delimiter, includeFit, true, line, "\n");
    }
    
    /**
     * Writes a fixed header of one value per line: marker, first angle, last angle, step, anode,
     * wavelength, date, a literal 1, an optional title, then SCANDATA, followed by one intensity
     * per line. Non-2Theta data may still be written if the user chooses Continue.
     */
    private String exportCpi(final String filename, final String anode)
    {
    	if (!checkTwoTheta("CPI"))
            return "Export canceled, wrong data type";

        final WaxsSession sqData = frame.getSqData();
        NumberFormatter stepSizeLabels = null;
        // The label argument has no effect here because no dialog is shown when failOnFit is
        // false. It only chooses the intensity formatter.
        if (!checkIntegerIntensities("CSV", false))
            stepSizeLabels = decimalFormat;
        else
            stepSizeLabels = integerFormat;
        try
        {
            final FileOutputStream fileStream = new FileOutputStream(filename);
            final BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
            bufferedStream.write(new String("SIETRONICS XRD SCAN" + EOL).getBytes());
            bufferedStream
                .write((decimalFormat.format(points[0].plotX) + EOL).getBytes());
            bufferedStream
                .write(
                    (decimalFormat.format(points[pointCount - 1].plotX)
                     + EOL).getBytes());
            bufferedStream.write(
                (decimalFormat.format(scanInfo.stepSize) + EOL).getBytes());
            bufferedStream.write((anode + EOL).getBytes());
            final NumberFormatter xrayWavelength = new NumberFormatter(new Locale("en_us"), 6, -10.0, 10.0);
            final DetectorGeometry settings = sqData.settings;
            bufferedStream.write( (xrayWavelength.format(settings.wavelength) + EOL).getBytes());
            
            String date = sqData.reader.getCreationDate();
            // When the reader has no creation date, today's date in the default locale's format is
            // written instead.
            if (date == null)
            {
                date = DateFormat.getDateInstance().format(Calendar.getInstance().getTime());
            }
            bufferedStream.write( (date + EOL).getBytes());

            bufferedStream.write( ("1" + EOL).getBytes());
            if (title != null)
                bufferedStream.write((title + EOL).getBytes());

            bufferedStream.write(new String("SCANDATA" + EOL).getBytes());
            for (int i = 0; i < pointCount; ++i)
            {
                bufferedStream.write(
                    (stepSizeLabels.format(points[i].plotY) + EOL).getBytes());
            }
            closeStreams(fileStream, bufferedStream);
        }
        catch (IOException e)
        {
            return "Error writing data";
        }
        catch (SecurityException e)
        {
            return "No permission to open " + filename;
        }
        // Unlike exportCsv, the command is logged only after the file is written successfully.
        logBatchCommand("EXPORTPLOT \"" + filename + "\" CPI" + " " + anode);
        return "Data saved in file " + filename;
    }
    

    /**
    * Writes the GSAS format: header lines padded to 80 columns, then
    * BANK 1 nData nData CONST start step 0 0 FXYE
    * with the angles in centidegrees, then one line per data point.
    */
    private String exportGsas(final String filename)
    {
        // Both checks can be overridden from the warning dialog. Non-whole centidegree values are
        // then still written, through formatPercent.
        if (!checkTwoTheta("GSAS"))
            return "Export canceled, wrong data type";
        if (!isWholeCentidegrees(points[0].plotX)
            || !isWholeCentidegrees(scanInfo.stepSize))
        {
            if (!showWarningDialog("Bad Angles", "GSAS"
        						   + " format expects 2theta_0 and increment to be",
                "     integer number of centidegrees",
                "You have 2theta_0 = " + decimalFormat.format(points[0].plotX)
                    + " and Delta = " + decimalFormat.format(scanInfo.stepSize)))
                    return "Export canceled, wrong data values";
        }
        final WaxsSession sqData = frame.getSqData();
        try
        {
            final FileOutputStream fileStream = new FileOutputStream(filename);
            final BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
            bufferedStream.write(toFixedLine(sqData.getFileName()));
            bufferedStream.write(toFixedLine("#Converted by Datasqueeze"));
            bufferedStream.write(toFixedLine("#Detector Type " + sqData.getFormatName()));
            String date = sqData.reader.getCreationDate();
            if (date == null)
                date = DateFormat.getDateInstance().format(Calendar.getInstance().getTime());
            bufferedStream.write(toFixedLine("#Measured " + date));
            if (title != null) bufferedStream.write(toFixedLine("#" + title));
            // The point count fills both count fields of the BANK line. The start and step angles
            // are multiplied by 100 first, so a start of 10.0 and a step of 0.02 become 1000.0 and
            // 2.0 before formatting.
            final String TOF = integerFormat.format(pointCount);
            final String tth_0 = formatPercent(points[0].plotX);
            final String delta = formatPercent(scanInfo.stepSize);
            bufferedStream.write(toFixedLine
            	  ("BANK 1 " +TOF+" "+TOF+" CONST "+tth_0+" "+delta+" 0 0 FXYE"));
            for (int i=0; i<pointCount; ++i) 
            {
            	// Unlike writeRows, error is not reset to 1.0 here, so when weight is not
            	// positive the value already held in the point is written.
            	if (points[i].weight > 0.0)
            		points[i].error = 1.0 / points[i].weight;
            	bufferedStream.write(toFixedLine(
            			formatPercent(points[i].plotX) + " "
            			+ decimalFormat.format(points[i].plotY) + " "
            			+ decimalFormat.format(points[i].error)));
            }
            closeStreams(fileStream, bufferedStream);
        }
        catch (IOException e)
        {
            return "Error writing data";
        }
        catch (SecurityException e)
        {
            return "No permission to open " + filename;
        }
        logBatchCommand("EXPORTPLOT \"" + filename + "\" GSAS" + " " + getAnode());
        return "Data saved in file " + filename;
    }
    
    /**
     * Produces one 80-column record plus EOL. Null becomes a blank record. Longer text is cut to
     * the first 80 bytes of its default-encoding form, and shorter text is padded with spaces to
     * 80 characters.
     */
    private static byte[] toFixedLine(String text)
    {
    	String output = text;
    	if (text == null)
    		output = new String(" ");
    	if (output.length() > 80)
    		output = new String(output.getBytes(), 0, 80);
    	while (output.length() < 80)
    		output = output.concat(" ");
    	output = output.concat(EOL);
    	return output.getBytes();
    }

    
    /**
     * Converts degrees to centidegrees before integer formatting. For example, 12.34 becomes
     * 1234.0.
     */
    private String formatPercent(final double value)
    {
		return integerFormat.format(value * 100);
	}

	/**
	 * Anode names in combo-box order. Index 0 is the default selected in initComboBoxes.
	 */
	private static final String[] anodeNames =
        new String[]
        {
	"Cu", "Mo", "Au", "Synch"
        };

    /**
     * Format names in combo-box order. setFormat relies on each index matching formatBox and
     * formatExtensions.
     */
    static final String[] formatNames =
        new String[]
        {
	"CPI", "CSV", "GSAS", "PLV", "DBWS", "ASCII-PROFILE", "ASCII2COLUMN"
        };

    /**
     * Extensions paired by index with formatNames. Only the combo-box labels use them.
     */
    static final String[] formatExtensions =
        new String[]
        {
	".cpi", ".csv", ".dat", ".plv", ".rfl", ".pro", ".dat"
        };

    /**
     * Static, so the selections persist across instances and the static accessors can reach them.
     */
    static ValueComboBox formatBox, anodeBox;

    static DelimiterChooser exporter;

    private String title;

    private PlotParameters scanInfo;
    private dataFrame frame;
    private boolean includeFit;

    private FitPoint[] points;

    private fitModel[] fitModels;
    private DataSet fitSettings;
    private int pointCount = 0;

    /**
     * Holds the last name passed to a successful setFormat. initComboBoxes re-applies it.
     */
    static String selectedFormat;

	/**
	 * Writes the PLV file format.
	 */
    private String exportPlv(final String filename, final String anode)
	{
        // Writes "key= value" header lines with "\n" endings, with "?" for unknown values, then a
        // "Data" line and one "angle intensity" line per point.
        if (!checkTwoTheta("PLV"))
            return "Export canceled, wrong data type";

        final WaxsSession sqData = frame.getSqData();
        final String EOL2 = "\n";
        try
        {
            final FileOutputStream fileStream = new FileOutputStream(filename);
            final BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
            bufferedStream.write(new String("Datasqueeze Conversion. PLV file format Ver. 3.0" + EOL2).getBytes());
            String sampleName = sqData.getFileName();
            if (sqData.getSampleName() != null)
            	sampleName = sqData.getSampleName();
            bufferedStream.write(new String("Sample= " + sampleName + EOL2).getBytes());
            bufferedStream.write(new String("Site= ?" + EOL2).getBytes());
            // Reader values are used only when data is ready. Otherwise the literal "No file open"
            // is written.
            String userName = sqData.isDataReady() ? sqData.reader.getUserName() : "No file open";
            bufferedStream.write(new String("User= " + orUnknown(userName) + EOL2).getBytes());
            String date = sqData.reader.getCreationDate();
            if (date != null) date = date.trim();
            String dateWord = null;
            String timeWord  = null;
            if (date != null)
            {
            	String dateOnly = date;
            	String dateTime = date;
            	// The text before the first space becomes the date and the text after the last
            	// space becomes the time. For example, "A B C" gives "A" and "C". Without a space
            	// the whole text is the date and the time is unknown.
            	dateWord = dateOnly.indexOf(' ') < 0 ? dateOnly : dateOnly.substring(0, dateOnly.indexOf(' '));
            	if (dateWord != null) dateWord = dateWord.trim();
            	timeWord = dateTime.lastIndexOf(' ') < 0 ? null : dateTime.substring(dateTime.lastIndexOf(' '));
            	if (timeWord != null) timeWord = timeWord.trim();
            }           	
            bufferedStream.write(new String("Date= " + orUnknown(dateWord) + EOL2).getBytes());
            bufferedStream.write((new String("Time= " + orUnknown(timeWord) + EOL2)).getBytes());
            bufferedStream
                .write((new String("Start 2-theta scan= "
                                   + decimalFormat.format(points[0].plotX) + EOL2)).getBytes());
            bufferedStream.write( (new String("End 2-theta scan= "
                                          + decimalFormat.format(
                                              points[pointCount - 1].plotX) + EOL2)).getBytes());
            // The step is taken from the first two points rather than from scanInfo.stepSize. For
            // example, points at 10.00 and 10.02 give 0.02.
            bufferedStream.write( (new String("Step size= "
                                          + decimalFormat.format(points[1].plotX
                                                  - points[0].plotX) + EOL2)).getBytes());
            bufferedStream.write((new String("Scan mode= Continuous" + EOL2)).getBytes());
            String timePerPoint = sqData.getCountingTime();
            if (timePerPoint != null) timePerPoint = timePerPoint.trim();
            // Only the text before the first space is kept, for example "40 kV" gives "40". The
            // text is kept whole when it has no space once trimmed.
            if (timePerPoint != null && timePerPoint.indexOf(' ') >= 0) timePerPoint = timePerPoint.substring(0, timePerPoint.indexOf(' '));
            bufferedStream
                .write(
                    (new String("Integration time(sec)= " + orUnknown(timePerPoint) + EOL2)).getBytes());
            bufferedStream.write( (new String("Anode= "
                                          + anode + EOL2)).getBytes());
            String filter = sqData.isDataReady() ? sqData.reader.getFilter() : "No file open";
            bufferedStream.write((new String("Filter= " + orUnknown(filter) + EOL2)).getBytes());
            String monochromator = sqData.isDataReady() ? sqData.reader.getMonochromator() : "No file open";
            bufferedStream.write( (new String("Monochromator= " + orUnknown(monochromator) + EOL2)).getBytes());
            final NumberFormatter xrayWavelength = new NumberFormatter(new Locale("en_us"), 6, -10.0, 10.0);
            final String w = xrayWavelength.format(sqData.settings.wavelength);
            bufferedStream.write( (new String("K-Alpha 1= " + w + EOL2)).getBytes());
            bufferedStream.write((new String("K-Alpha 2= " + w + EOL2)).getBytes());
            bufferedStream.write((new String("Ka2/Ka1 Ratio= " + 0.5 + EOL2)).getBytes());
            bufferedStream.write((new String("K-Beta= " + w + EOL2)).getBytes());
            bufferedStream
                .write((new String("Automatic sampler changer= ?" + EOL2)).getBytes());
            bufferedStream
                .write( (new String("Single Gobel mirror= ?" + EOL2)).getBytes());
            bufferedStream
                .write( (new String("Divergence slit= ?" + EOL2)).getBytes());
            bufferedStream.write((new String("Receiving slit= ?" + EOL2)).getBytes());
            String voltage = sqData.isDataReady() ? sqData.reader.getVoltage() : "No file open";
            if (voltage != null) voltage = voltage.trim();
            // Voltage, like current below, keeps only its first word after trimming, so "40 kV"
            // gives "40".
            if (voltage != null && voltage.indexOf(' ') >= 0) voltage = voltage.substring(0, voltage.indexOf(' '));
            bufferedStream.write( (new String("Generator voltage(Kv)= " + orUnknown(voltage) + EOL2)).getBytes());
            String current = sqData.isDataReady() ? sqData.reader.getAmps() : "No file open";
            if (current != null) current = current.trim();
            if (current != null && current.indexOf(' ') >= 0) current = current.substring(0, current.indexOf(' '));
            // Starts far below any real count, so the first intensity always replaces it. This is
            // the maximum written as Maximun counts.
            double aMax = -1.0E30;
            for (int i=0; i<pointCount; ++i)
            	if (points[i].plotY > aMax) aMax = points[i].plotY;
            bufferedStream.write( (new String("Tube currrent(mA)= " + orUnknown(current) + EOL2)).getBytes());
            bufferedStream.write( (new String("Maximun counts= "+integerFormat.format(aMax)+ EOL2)).getBytes());
            bufferedStream.write( (new String("Data "+EOL2)).getBytes());
            NumberFormatter stepSizeLabels = null;
            // Fractional intensities use a one-decimal formatter and whole intensities use
            // integerFormat. Either way they are right-justified to 9 characters.
            if (!checkIntegerIntensities("PLV", false))
                stepSizeLabels = new NumberFormatter(new Locale("en_us"), 1, -10.0, 10.0);
            else
                stepSizeLabels = integerFormat;
            for (int i = 0; i < pointCount; ++i)
            {
                bufferedStream.write((decimalFormat.format(points[i].plotX) + " " +
                		padLeft(stepSizeLabels.format(points[i].plotY), 9)
                                   + EOL2).getBytes());
            }
            closeStreams(fileStream, bufferedStream);
        }
        catch (IOException e)
        {
            return "Error writing data";
        }
        catch (SecurityException e)
        {
            return "No permission to open " + filename;
        }
        logBatchCommand("EXPORTPLOT \"" + filename + "\" PLV" + " " + getAnode());
        return "Data saved in file " + filename;
	}

    /**
     * Maps null to "?", the placeholder PLV uses for unknown header values.
     */
    private static String orUnknown(String text)
    {
    	return text == null ? "?" : text;
    }

	/** Right-justifies a number. */
    private static String padLeft(final String number, final int minRequiredLength)
    {
    	int length = number.length();
    	if (length > minRequiredLength)
    		return number.substring(0, minRequiredLength);
    	if (length == minRequiredLength)
    		return number;
    	String padding = new String(" ");
    	for (int i=1; i<minRequiredLength-length; ++i)
    		padding = padding.concat(" ");
    	return padding.concat(number);
	}

	/**
     * Writes the DBWS or ASCII-PROFILE format: a header line with start angle,
     * step and end angle, then the rounded intensities, eight per line.
     */
	private String exportDbws(final String filename, final String labelAs)
	{
		if (!checkTwoTheta(labelAs))
		    return "Export canceled, wrong data type";
		if (!checkIntegerIntensities(labelAs, true))
		    return "Export canceled, wrong data type";

		final NumberFormatter FIntFormat = new NumberFormatter(new Locale("en_us"), 3, -10.0, 10.0);   
		try
		{
		    final FileOutputStream fileStream = new FileOutputStream(filename);
		    final BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
		    // The header is built cumulatively: the start angle, then the step from the first two
		    // points, then the end angle. Each is padded to 7 and followed by a space. Only DBWS
		    // appends the label.
		    String line1 = padLeft(FIntFormat.format(points[0].plotX), 7) + " ";
		    String line2 = line1 + padLeft(FIntFormat.format(points[1].plotX - points[0].plotX),7) + " ";
		    String line3 = line2 + padLeft(FIntFormat.format(points[pointCount - 1].plotX),7) + " ";
		    if (labelAs.equals("DBWS"))
		    	line3 = line3 + "Datasqueeze_" + "Converted";
		    bufferedStream.write((line3 + EOL).getBytes());
		    // Writes the points in groups of eight. Values are rounded half-up through floor(0.5 +
		    // y) and padded to 7. All but the last value in a group are followed by a space, and
		    // the last by EOL. With 20 points, the last group has i = 16 and iMax = 20, so points
		    // 16 to 18 get spaces and point 19 ends the line.
		    for (int i=0; i<pointCount; i+=8)
		    {
		    	int iMax = (i+8 < pointCount ? i+8 : pointCount);
		        for (int j=i; j<iMax-1; ++j) 
		            bufferedStream.write((padLeft(integerFormat.format(Math.floor(0.5+points[j].plotY)),7)+" ").getBytes());
		        bufferedStream.write((padLeft(integerFormat.format(Math.floor(0.5+points[iMax-1].plotY)),7)+EOL).getBytes());
		    }
		    closeStreams(fileStream, bufferedStream);
		}
		catch (IOException e)
		{
		    return "Error writing data";
		}
		catch (SecurityException e)
		{
		    return "No permission to open " + filename;
		}
		logBatchCommand("EXPORTPLOT \"" + filename + "\" " + labelAs + " " + getAnode());
		return "Data saved in file " + filename;
	}

    /**
     * Accepts only an x label exactly equal to "2Theta". Otherwise the user's dialog choice
     * decides, so true means either valid data or a choice to continue.
     */
    private boolean checkTwoTheta(final String label)
    {
        final boolean isTwoTheta = scanInfo.xLabel != null && scanInfo.xLabel.equals("2Theta");
        if (!isTwoTheta)
            return showWarningDialog("Variables Incompatible",
            						  label + " format expects the independent variable to be 2Theta",
            						  null,
            						  "You chose " + scanInfo.xLabel + " instead!");
        return true;
    }

    /**
     * Stops at the first point farther than 0.001 from a whole number. With failOnFit false it
     * returns false silently. With true it shows a dialog naming that point and returns the user's
     * choice. No points, or only whole-number points, give true.
     */
    private boolean checkIntegerIntensities(final String label, final boolean failOnFit)
    {
        for (int i=0; i<pointCount; ++i)
        {
        	final double I = points[i].plotY;
            boolean isDirtyData = Math.abs(I - Math.floor(I+0.5)) < 0.001 ? false : true;
            if (isDirtyData)
            {
            	if (!failOnFit) return false; // no warning dialog
            	
                return showWarningDialog("Fractional intensities",
                   	  label + " format expects intensities to be ",
                	 "     integer number of conts",
                	 "You have I(" + i + ") = "
                 		+ decimalFormat.format(points[i].plotY));
            }
        }
        return true;
    }
    

    /**
     * Tests whether the absolute value times 100 lies within 0.001 of an integer. For example,
     * 0.02 gives 2 and passes, while 0.025 gives 2.5 and fails.
     */
    private static boolean isWholeCentidegrees(final double num)
    {
    	final double cents = Math.abs(num * 100);
        boolean isCents = Math.abs(cents - Math.floor(cents+0.5)) > 0.001 ? false : true;
        if (!isCents) return false;
        return true;
    }

    
    /**
     * Shared with the two listener classes, which hide this dialog and set proceed.
     */
    GridDialog dialog;
    boolean proceed = false;

    /**
     * proceed is reset first and read only after setVisible returns. Only the Continue listener
     * sets it to true, so Cancel yields false. The listeners are removed afterwards, and the
     * layout uses blank labels in columns 0 and 4 as side margins.
     */
    private boolean showWarningDialog(final String title, final String errorMsg, final String adviceMs,
        final String detailsMsg)
    {
        proceed = false;
        dialog = new GridDialog(frame, title, true);
        dialog.setFill(GridBagConstraints.BOTH);
        dialog.setWeight(1.0, 1.0);
        dialog.setInsets(GridDialog.defaultInsets);
        int line = 0;
        dialog.addComponentAtWithWidth(new StyledLabel("  "), 0, line, 1);
        dialog.addComponentAtWithWidth(new StyledLabel("  "), 4, line, 1);

        dialog.addComponentAtWithWidth(new StyledLabel(errorMsg), 1, line++, 3);
        if (adviceMs != null)
            dialog.addComponentAtWithWidth(new StyledLabel(adviceMs), 1, line++, 3);
        dialog.addComponentAtWithWidth(new StyledLabel(detailsMsg), 1, line++, 3);

        final TooltipButton btnCancel =
            new TooltipButton("Cancel", "Cancel export and try again.");
        dialog.addComponentAtWithWidth(btnCancel, 1, line, 1);
        final CancelListener2 actionCancel = new CancelListener2();
        btnCancel.addActionListener(actionCancel);

        final TooltipButton btnContinue =
            new TooltipButton("Continue", "It's OK, I think I know what I am doing.");
        dialog.addComponentAtWithWidth(btnContinue, 2, line, 1);
        final ContinueListener actionContinue = new ContinueListener();
        btnContinue.addActionListener(actionContinue);

        dialog.addSpaceAtBottom();
        dialog.setSize(new Dimension(400, 200));
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);

        btnCancel.removeActionListener(actionCancel);
        btnContinue.removeActionListener(actionContinue);

        return proceed;
    }

    /**
     * Hides the dialog without touching proceed, leaving it false.
     */
    private final class CancelListener2 implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        {
            dialog.setVisible(false);
        }
    }

    /**
     * Sets proceed before hiding, so the result is in place when showWarningDialog reads it.
     */
    private final class ContinueListener implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        {
            proceed = true; dialog.setVisible(false);
        }
    }


    /**
     * Static because toFixedLine is static. It is the CRLF ending used by most writers, while PLV
     * and CSV use "\n".
     */
    static private String EOL = "\r\n";
    ItemListener itemListener;
    /**
     * Used for angles, errors and fit values, and for intensities when they are not all whole.
     */
    private NumberFormatter decimalFormat = new NumberFormatter(new Locale("en_us"), 4, -10000000, 10000000);
	private NumberFormatter integerFormat = new NumberFormatter(new Locale("en_us"), 0, -10000000, 10000000);
	
    /**
     * Reports the delimiter name from the shared chooser, which savePlotTo also uses.
     */
    public static String tertiaryText() {
		return exporter.getDelimiterName();
	}
    /**
     * Passes the command text to the frame. Each writer builds it in the same quoted-filename
     * form.
     */
    private void logBatchCommand(final String instruction)
        {frame.writeToBatch(instruction);}

	/**
	 * Flushes the buffer before closing both streams, so the buffered rows reach the file.
	 */
	private static void closeStreams(FileOutputStream f, BufferedOutputStream b)
			throws IOException {
		b.flush();
		b.close();
		f.close();
	}
	
	/**
	 * Makes close idempotent: a second call returns at once.
	 */
	private boolean disposed = false;
	
	/** Drops the references held by this object. */
	public final void close()
	{
		if (disposed) return;
		disposed = true;
		
		frame = null;
		scanInfo = null;
		points = null;
		fitSettings = null;
		itemListener = null;
		fitModels = null;
	}
	
}
