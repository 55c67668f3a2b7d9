package com.tf.cvcalc.doc.filter;

import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.io.XFile;

import java.io.File;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Filter context.
 */
public class FilterContext {

    /** default mode. */
    public static final int MODE_ZERO = 0;
    
    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;
    
    public static final String LIMIT = "limit";
    public static final String PREFIX_URL = "prefixUrl";

    /**
     * on/off switch.
     */
    private boolean enabled;

    /**
     * the document.
     */
    private Workbook document;

    /**
     * base name.
     */
    private String baseName;

    /**
     * the mode, one of {@link #MODE_ZERO}, {@link #MODE_ONE}, {@link #MODE_TWO}
     */
    private int mode;

    /**
     * the title.
     */
    private String title;

    /**
     * the settings.
     */
    private Region settings;

    /**
     * the sheet index.
     */
    private int sheetIndex = -1;

    /**
     * the sheet name.
     */
    private String sheetName;

    /**
     * the dirty flag.
     */
    private boolean dirty;
    
    private Hashtable properties;
    
    private com.tf.io.DocumentStream stream;
    
    private int count;
    
    private OutputStream outputStream;
    
    private File outputFile;
    
    private XFile inputFile;
    
    private boolean overwrite;
    
    private String tempPath;
    
    /**
     * Constructor.
     * 
     * @param   inputFile        input file. 
     */
    public FilterContext(XFile inputFile) {
        this.properties = new Hashtable(3);
        this.inputFile = inputFile;
    }
    
    /**
	 * Constructor.
     * 
	 * @param document the document
	 * @param inputFile input file.
	 */
	public FilterContext(Workbook document, XFile inputFile) {
	    this(inputFile);
		this.document = document;
        this.detectMode(document);
	}
    
    /**
     * Uses {@link #MODE_ONE} for a single sheet, or for three sheets of which
     * only the first has content.
     * @param document
     */
    private void detectMode(Workbook document) {
        if (document.getSheetCount() == 1) {
            this.mode = MODE_ONE;
            return;
        }
        if (document.getSheetCount() == 3
          && document.getSheet(0).getSheetType() != 0x2) {
            if (hasContent(document.getSheet(0), 0x1)
              && !hasContent(document.getSheet(1), 0x2)
              && !hasContent(document.getSheet(2), 0x3)
            ) {
                this.mode = MODE_ONE;
                return;
            }
        }
        this.mode = MODE_ZERO;
    }

    /**
     * Constructor.
     * 
     * @param   workbook        workbook. 
     * @param   outputStream        export output to the output stream. 
     */
    public FilterContext(Workbook workbook, OutputStream outputStream) {
        this.document = workbook;
        this.properties = new Hashtable(3);
        this.outputStream = outputStream;
        this.detectMode(workbook);
    }

    /**
     * get the on/off switch.
     * 
     * @return  {@link #enabled}
     */
    public boolean isEnabled() {
        return this.enabled;
    }
    
    /**
     * set the on/off switch.
     * 
     * @param   enabled {@link #enabled}
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
	/**
	 * get the baseName.
     * 
	 * @return  {@link #baseName}
	 */
	public String getBaseName() {
		return this.baseName;
	}

	/**
	 * set the baseName.
     * 
	 * @param   baseName    {@link #baseName}
	 */
	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	/**
	 * get the mode.
	 * 
	 * @return {@link #mode}
	 */
    public int getMode() {
        return this.mode;
    }

	/**
     * set the mode.
     * 
     * @param   mode    {@link #mode}
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * get the document.
     * 
     * @return  {@link #document}
     */
	public Workbook getDocument() {
		return this.document;
	}

    /**
     * @return the absolute input path, or an empty string if there is no input file.
     */
    public String getInputPath() {
        return this.inputFile != null ? this.inputFile.getAbsolutePath() : "";
    }
	
	/**
	 * set the title.
	 * 
	 * @param   title       {@link #title}
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * get the settings.
     * 
	 * @return  {@link #settings}
	 */
	public Region getSettings() {
		return this.settings;
	}
	
	/**
	 * set the settings.
     * 
	 * @param   settings    {@link #settings}
	 */
	public void setSettings(Region settings) {
		this.settings = settings;
	}

	/**
	 * get the sheetIndex.
     * 
	 * @return  {@link #sheetIndex}
	 */
	public int getSheetIndex() {
		return this.sheetIndex;
	}
	
	/**
	 * set the sheetIndex.
     * 
	 * @param   sheetIndex  {@link #sheetIndex}
	 */
	public void setSheetIndex(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}

	/**
	 * get the dirty flag.
     * 
	 * @return  {@link #dirty}
	 */
	public boolean isDirty() {
		return this.dirty;
	}
	
	/**
	 * set the dirty flag.
     * 
	 * @param   dirty       {@link #dirty}
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
    
    private static boolean hasContent(CVSheet sheet, int sheetIndex) {
        if (sheet.getCellCount() > 0) {
            return true;
        }
        if (sheet.getShapeList().getShapeCount() > 0) {
            return true;
        }
        if (sheet.getObjectList().getCount() > 0) {
            return true;
        }
        if (!sheet.getName().equals("Sheet" + sheetIndex)) {
            return true;
        }
        return false;
    }

    /**
     * @return Returns the sheetName.
     */
    public String getSheetName() {
        return this.sheetName;
    }

    /**
     * @param sheetName The sheetName to set.
     */
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * @return the outputStream
     */
    public OutputStream getOutputStream() {
        return this.outputStream;
    }
    
    public int getCount() {
        return this.count;
    }
    
    public void setCount(int count) {
        this.count = count;
    }
    
    public void putProperty(Object key, Object value) {
        this.properties.put(key, value);
    }
        
    public Object getProperty(Object key) {
        return this.properties.get(key);
    }
  
	public void setStream(com.tf.io.DocumentStream stream)
	{
		this.stream = stream;
	}

	public com.tf.io.DocumentStream getStream()
	{
		return stream;
	}

    /**
     * @return Returns the inputFile.
     */
    public XFile getInputFile() {
        return this.inputFile;
    }

    /**
     * @param inputFile The inputFile to set.
     */
    public void setInputFile(XFile inputFile) {
        this.inputFile = inputFile;
    }
    
    /**
     * Returns whether we over-write the exported files or do not export
     * 
     * @return Returns whether we over-write the exported files or do not export
     */
    public boolean isOverwrite() {
        return this.overwrite;
    }

    /**
     * Sets whether we over-write the exported files or do not export
     * 
     * @param overwrite The overwrite to set.
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

	/**
	 * Sets the temp path
	 * 
	 * @param outPath String
	 */
	public void setTempPath(String outPath) {
		this.tempPath = outPath;
	}
	
	public String getTempPath() {
		return this.tempPath;
	}

    /**
     * @return Returns the outputFile.
     */
    public File getOutputFile() {
        return this.outputFile;
    }

    /**
     * @param outputFile The outputFile to set.
     */
    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

}
