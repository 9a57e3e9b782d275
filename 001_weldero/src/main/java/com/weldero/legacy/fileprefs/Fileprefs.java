/*
 * Loads an INI-style file into an in-memory list of sections, each holding an ordered list of
 * key/value, comment and blank-line entries, and rewrites the whole file from that list after each
 * add or delete. getInstance(String) builds the shared instance and probes the general section for
 * the default connection key. If the probe fails, the no-argument getInstance rereads the same
 * path on its next call. Section and key lookups ignore case and stop at the first match. Lines
 * before the first section header are not kept.
 */
package com.weldero.legacy.fileprefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class to help manipulate INI files.
 *
 * @deprecated This is for backwards compatibility only and shouldn't be used.
 */
@Deprecated
public class Fileprefs {
    // error codes
    public static final int OK							=  0;
    /**
     * NO_FILE is returned both for an empty or uncreatable path and for any IOException while
     * reading or writing.
     */
    public static final int NO_FILE						= -1;
    public static final int NO_SECTION					= -2;
    public static final int NO_VALUE						= -3;
    public static final int NO_WRITE						= -4;
    public static final int VALUE_TRUNCATED				= -6;
    public static final int NO_KEY						= -7;

        // Loggers
    public static final String LOGGER			= "com.weldero.util";


    private static final Logger fLogger = Logger.getLogger(LOGGER);

    // globals
    private static Fileprefs gFileprefs = null; // global for entire application
    /**
     * Stays true until a getInstance(String) call finds general/dftconnection; while true,
     * getInstance() rebuilds the shared instance from its current path.
     */
    private static boolean gNeedRefresh = true; // keep it fresh


    // instance variables
    private String fFileSpec;


    /**
     * Always replaces the shared instance with one freshly read from fileSpec. A missing or
     * unreadable file propagates as an exception and leaves the previous instance in place, while
     * a missing section or key only marks the new instance for refresh.
     */
    public static Fileprefs getInstance(String fileSpec) throws FileNotFoundException, IOException {
        gFileprefs = new Fileprefs(fileSpec);
        try {
            gFileprefs.getPref(PrefsConstant.GENERAL_SECTION, PrefsConstant.CONNECTION_KEY);
            gNeedRefresh = false;
        }
        catch (FileprefsNoFileException fnfe) {
            gNeedRefresh = true;
        }
        catch (FileprefsNoSectionException fnse) {
            gNeedRefresh = true;
        }
        catch (FileprefsNoKeyException fnke) {
            gNeedRefresh = true;
        }
        return gFileprefs;
    }
    /**
     * Returns null until getInstance(String) has succeeded once; on a failed reread it logs and
     * returns the existing instance.
     */
    public static Fileprefs getInstance() {
        if (gFileprefs != null && gNeedRefresh) {
            try {
                getInstance(gFileprefs.fileSpec());
            }
            catch (FileNotFoundException fnfe){
                fLogger.log(Level.WARNING, "Couldn't refresh Fileprefs instance", fnfe);
            }
            catch (IOException ioe) {
                fLogger.log(Level.WARNING, "Couldn't refresh Fileprefs instance", ioe);
            }
        }
        return gFileprefs;

    }

    /**
     * Reads the file at once, so construction fails if the file cannot be opened.
     */
    private Fileprefs(String prefFile) throws FileNotFoundException, IOException {
        fFileSpec = prefFile;
        readPrefs();
    }

    public String fileSpec() {
        return fFileSpec;
    }
    /**
     * The new path is kept even when reading fails; the data loaded from the old path then stays
     * in memory, and a later write goes to the new path.
     */
    public synchronized String fileSpec(String newSpec) throws FileNotFoundException, IOException {
        fFileSpec = newSpec;
        readPrefs();
        return fFileSpec;
    }

    /**
     * Sets the path first, so later reads and writes use it even if creation fails.
     */
    public synchronized int create(String filespec) {
        fFileSpec = filespec;
        return create();
    }
    /**
     * Empties the file by deleting and recreating it but leaves the cached sections untouched; the
     * next writePrefs puts them back.
     */
    public synchronized int create() {
        int retVal = OK;

        if (fFileSpec.length() == 0) {
            retVal = NO_FILE;
        }
        else {
            try {
                File pFile = new File(fFileSpec);

                if (pFile.exists()) {
                    pFile.delete();
                }
                pFile.createNewFile();
            }
            catch (IOException iex) {
                retVal = NO_FILE;
            }
        }
        return retVal;
    }

    /**
     * Afterwards fPrefData is null, so lookups and writes need refresh or fileSpec(String) first.
     */
    protected synchronized int close() {
        deleteCache();
        return OK;
    }

    /**
     * The cache is cleared before reading, so if the file cannot be opened the data stays null and
     * NO_FILE is returned.
     */
    public synchronized int refresh() {
        deleteCache();

        int retVal = OK;
        try
        {
            retVal = readPrefs();
        }
        catch (FileNotFoundException fex)
        {
            fex.printStackTrace();
            fLogger.log(Level.WARNING, fex.getMessage(), fex);
            retVal = NO_FILE;
        }
        catch (IOException iex)
        {
            iex.printStackTrace();
            fLogger.log(Level.WARNING, iex.getMessage(), iex);
            retVal = NO_FILE;
        }
        return retVal;
    }

    /**
     * An empty section, key or value is rejected with a code before anything changes. A missing
     * section is created with the caller's spelling. The entry is appended without checking for an
     * existing key, and findValueIndex returns the first match. The result is writePrefs' code.
     */
    public synchronized int add_pref(String sect, String name, String value) {
        int retVal;
        if (sect.length() == 0) {
            retVal = NO_SECTION;
        }
        else if (name.length() == 0) {
            retVal = NO_KEY;
        }
        else if (value.length() == 0) {
            retVal = NO_VALUE;
        }
        else {
            SectionData sd = findSection(sect);
            if (sd == null) {
                sd = new SectionData(sect);
                fPrefData.add(sd);
            }
            sd.add(PREF_VALUE, name, value);
            retVal = writePrefs();
        }
        return retVal;
    }


    public synchronized String getPath(String sect, String name) {
        String path = getPref(sect, name);
        fixDirSep(path);
        return path;
    }
    /**
     * Empty names count as not found. Both failures are unchecked exceptions, so callers are not
     * forced to catch them.
     */
    public synchronized String getPref(String sect, String name)
        throws FileprefsNoFileException, FileprefsNoSectionException, FileprefsNoKeyException
    {
        SectionData sd;
        if (sect.length() == 0 || (sd = findSection(sect)) == null) {
            throw new FileprefsNoSectionException("Could not find section ["+sect+"]");
        }
        ValueData val;
        if (name.length() == 0 || (val = sd.findValue(name)) == null) {
            throw new FileprefsNoKeyException("Could not find key ["+sect+"/"+name+"]");
        }
        String retVal = val.fValue;
        return retVal;
    }
    /**
     * For example, getPref("general", "x", "none") yields "none" when general has no key x; a
     * stored empty value is returned as "".
     */
    public synchronized String getPref(String sect, String name, String dft) {
        String retVal = dft;
        try {
            retVal = getPref(sect, name);
        }
        catch (FileprefsNoFileException fnf){}
        catch (FileprefsNoSectionException fns){}
        catch (FileprefsNoKeyException fnk){}
        return retVal;
    }

    /**
     * Removes only the first entry matching the key, ignoring case, then rewrites the file. A
     * missing key gives NO_VALUE rather than NO_KEY.
     */
    public synchronized int delPref(String sect, String name) {
        SectionData sd;
        int    retVal;
        if (sect.length() == 0 || (sd = findSection(sect)) == null) {
            retVal = NO_SECTION;
        }
        else {
            int idx;
            if (name.length() == 0 || (idx = sd.findValueIndex(name)) < 0) {
                retVal = NO_VALUE;
            }
            else {
                sd.fKeys.remove(idx);
                retVal = writePrefs();
            }
        }
        return retVal;
    }

    /**
     * Names come in stored order; a section header repeated in the file appears twice here, though
     * lookups only reach the first.
     */
    public synchronized ArrayList listSections() {
        Iterator sIter = fPrefData.iterator();
        ArrayList sections = new ArrayList();
        while (sIter.hasNext()) {
            SectionData sd = (SectionData)sIter.next();
            sections.add(sd.fName);
        }
        return sections;
    }

    /**
     * Returns null for an empty or unknown section. Only key entries are included. With two keys
     * of identical spelling, put keeps the later value, whereas getPref returns the earlier one.
     */
    public synchronized HashMap listValues(String sect) {
        HashMap retVal = null;
        SectionData sd;
        if (sect.length() == 0 || (sd = findSection(sect)) == null) {
            return retVal;
        }
        else {
            Iterator vIter = sd.fKeys.iterator();
            retVal = new HashMap();
            while (vIter.hasNext()) {
                ValueData kd = (ValueData)vIter.next();
                if (kd.fDataType == PREF_VALUE) {
                    retVal.put(kd.fName, kd.fValue);
                }
            }
        }
        return retVal;
    }

    /**
     * Returns null for an empty or unknown section; keys are listed in stored order, duplicates
     * included.
     */
    public synchronized ArrayList listKeys(String sect) {
        ArrayList retVal = null;
        SectionData sd;
        if (sect.length() == 0 || (sd = findSection(sect)) == null) {
            return retVal;
        }
        else {
            Iterator vIter = sd.fKeys.iterator();
            retVal = new ArrayList();
            while (vIter.hasNext()) {
                ValueData kd = (ValueData)vIter.next();
                if (kd.fDataType == PREF_VALUE) {
                    retVal.add(kd.fName);
                }
            }
        }
        return retVal;
    }

    /**
     * Logs at INFO in the same line format writePrefs uses, but without the blank line after each
     * section.
     */
    public synchronized void dump() {
        Iterator sIter = fPrefData.iterator();
        while (sIter.hasNext()) {
            SectionData sd = (SectionData)sIter.next();
            Iterator vIter = sd.fKeys.iterator();
            String line;
            line = "["+sd.fName+"]";
            fLogger.info(line);
            while (vIter.hasNext()) {
                ValueData kd = (ValueData)vIter.next();
                switch (kd.fDataType) {
                case PREF_VALUE:
                    line = kd.fName+"="+kd.fValue;
                    break;

                case PREF_COMMENT:
                    line = "#" + kd.fValue;
                    break;

                case PREF_NEWLINE:
                    line = "";
                    break;
                }
                fLogger.info(line);

            }
        }
    }
    protected synchronized void deleteCache() {
        fPrefData = null;
    }

    /**
     * Blank lines become newline entries only inside a section, and comments and key lines before
     * the first header are dropped. The BOM check runs on the first non-empty line. A header keeps
     * the text between its first and last characters, so "[general]" yields "general". Nothing is
     * trimmed: "key = v" stores key "key " and value " v".
     */
    protected int readPrefs() throws FileNotFoundException, IOException {
        int retVal = OK;
        SectionData sd = null;
        boolean firstline = true;

        // Reads as UTF-8, while writePrefs uses FileWriter's default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fFileSpec), "UTF8"))) {
            // Replaced only after the file opens, so a missing file leaves the previous data in
            // memory.
            fPrefData = new ArrayList();
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() == 0) {
                     if (sd != null) {
                        sd.add(PREF_NEWLINE, null, null);
                     }
                     continue;
                }

                if (firstline) {
                    firstline = false;
                    // strip out the BOM
                    if ( line.startsWith("\uFEFF") ) {
                        line = line.substring(1);
                        if (line.length() == 0) {
                            continue;
                        }
                    }
                }

                switch (line.charAt(0)) {
                case '[':
                    sd = new SectionData(line.substring(1, line.length()-1));
                    fPrefData.add(sd);
                    break;

                case '#':
                    if (sd != null) {
                        sd.add(PREF_COMMENT, null, line.substring(1));
                    }
                    break;

                default:
                    int idx = line.indexOf('=');
                    if (sd != null) {
                        // The '=' must be at index 2 or later: "ab=1" becomes key "ab", but "a=1"
                        // is kept as a comment and later written back as "#a=1".
                        if (idx > 1) {
                            sd.add(PREF_VALUE, line.substring(0, idx), line.substring(idx+1));
                        }
                        else {
                            sd.add(PREF_COMMENT, null, line);
                        }
                    }
                    break;
                }
            }
        }
        // Always OK; failures reach the caller only as exceptions.
        return retVal;
    }

    /**
     * Rewrites the entire file from memory, so any outside edits made since the last read are
     * lost.
     */
    protected synchronized int writePrefs() {
        int retVal = OK;
        try (FileWriter fw = new FileWriter(fFileSpec)) {
            // Uses the platform line separator, so line endings may differ from the original file.
            String sep = System.getProperty("line.separator");
            Iterator sIter = fPrefData.iterator();
            while (sIter.hasNext()) {
                SectionData sd = (SectionData)sIter.next();
                Iterator vIter = sd.fKeys.iterator();
                String line;

                // section
                line = "["+sd.fName+"]";
                fw.write(line+sep);

                // keys
                while (vIter.hasNext()) {
                    ValueData kd = (ValueData)vIter.next();
                    switch (kd.fDataType) {
                    case PREF_VALUE:
                        line = kd.fName+"="+kd.fValue;
                        break;

                    case PREF_COMMENT:
                        line = "#" + kd.fValue;
                        break;

                    case PREF_NEWLINE:
                        line = "";
                        break;
                    }
                    fw.write(line+sep);
                } // while values

                // An extra blank line follows each section; when reread, it becomes a newline
                // entry of that section.
                fw.write(sep);
            }
        }
        catch (IOException iex) {
            iex.printStackTrace();
            fLogger.log(Level.WARNING, iex.getMessage(), iex);
            retVal = NO_FILE;
        }
        return retVal;
    }

    /**
     * The preference data - organized into a list of sections.
     * Each section contains keys and values, comments and blank lines.
     */
    private ArrayList fPrefData;
    /**
     * Kinds of entry stored in a section; only PREF_VALUE entries have a name.
     */
    private static final int PREF_VALUE		      = 1;
    private static final int PREF_COMMENT		  = 2;
    private static final int PREF_NEWLINE		  = 3;

    /**
     * For comments fName is null and fValue holds the text after '#'; for blank lines both are
     * null.
     */
    protected class ValueData {
        int    fDataType; // the data type
        String  fName;    // the name
        String  fValue;   // the value or comment content
        public ValueData(int type, String theName, String val) {
            fDataType = type;
            fName  = theName;
            fValue = val;
        }
    }
    /**
     * fKeys holds ValueData entries in file order, which writePrefs reproduces.
     */
    protected class SectionData {
        String fName; // the section name
        ArrayList fKeys; // the key/value pairs
        public SectionData(String name) {
            fName = name;
            fKeys = new ArrayList();
        }
        public ValueData findValue(String key) {
            ValueData retVal = null;

            int idx = findValueIndex(key);
            if (idx >= 0)
            {
                retVal = (ValueData) fKeys.get(idx);
            }

            return retVal;
        }
        /**
         * Returns an index into fKeys usable with remove, or -1. The type test comes first so that
         * comment and blank entries, whose names are null, never reach equalsIgnoreCase.
         */
        public int findValueIndex(String key) {
            int idx = -1;
            int retVal = -1;
            Iterator iter = fKeys.iterator();
            while (iter.hasNext()) {
                ValueData val = (ValueData)iter.next();
                idx++;
                if (val.fDataType == PREF_VALUE && val.fName.equalsIgnoreCase(key)) {
                    retVal = idx;
                    break;
                }
            }
            return retVal;
        }
        public void add(int type, String name, String value) {
            ValueData newVal = new ValueData(type, name, value);
            fKeys.add(newVal);
        }
    }
    protected SectionData findSection(String sect) {
        SectionData retVal = null;
        int index = findSectionIndex(sect);
        if (index >= 0)
        {
            retVal =  (SectionData) fPrefData.get(index);
        }
        return retVal;
    }
    /**
     * Returns the index of the first section whose name matches ignoring case, or -1.
     */
    protected int findSectionIndex(String sect) {
        int index = -1;
        int retVal = -1;
        Iterator sIter = fPrefData.iterator();
        while (sIter.hasNext()) {
            SectionData sd = (SectionData)sIter.next();
            index++;
            if ( sd.fName.equalsIgnoreCase(sect) ) {
                retVal = index;
                break;
            }
        }
        return retVal;
    }

    /**
     * The loop starts at index 1, so with "\\/:" only '/' and ':' are examined.
     */
    protected String fixDirSep(String path) {
        String retVal = path;
        char dirSep = File.pathSeparatorChar;
        char badSep;
        for (int i = 1; i < PrefsConstant.CONVERT_SEPARATORS.length(); ++i) {
            badSep = PrefsConstant.CONVERT_SEPARATORS.charAt(i);
            retVal.replace(badSep, dirSep);
        }

        return retVal;
    }
}
