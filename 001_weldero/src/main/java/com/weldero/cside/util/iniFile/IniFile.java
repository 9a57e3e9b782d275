package com.weldero.cside.util.iniFile;

import com.weldero.hlogger.HLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class to simplify the use of ini preference data files.
 * <p>
 * The file has the following format:
 * <pre>
 * [section1/subSection]
 * key1=value
 * key2=value
 * </pre>
 */
public class IniFile {
    /**
     * IFile reference to the preference data file
     */
    private IFile file;

    /**
     * List of section objects stored in this file
     */
    private List<SectionData> prefData;
    /**
     * One wrapper per IFile, shared by every caller of getIniFile, so an edit made through one
     * reference is seen by all of them.
     */
    private static Map<IFile, IniFile> iniMap = new HashMap<IFile, IniFile>();

    /**
     * Returns the cached wrapper or creates and caches one. A new wrapper holds no sections until
     * refresh() runs, and every lookup or write before that fails because prefData is still null.
     * A null prefFile is rejected by the constructor and never cached.
     */
    public static synchronized IniFile getIniFile(IFile prefFile) {
        IniFile file = iniMap.get(prefFile);
        if (file == null) {
            file = new IniFile(prefFile);
            iniMap.put(prefFile, file);
        } else {
            HLogger.getLogger().trace("IniFile exists for %s", prefFile);
        }
        return file;
    }

    /**
     * Create a new preference file wrapper.
     * <p>
     * The contents are not read until {@link #refresh()} is called.
     * @param prefFile
     */
    private IniFile(IFile prefFile) {
        HLogger.getLogger().trace("Creating IniFile(%s)", prefFile);
        if (prefFile == null) {
            throw new IllegalArgumentException("prefFile cannot be null");
        }
        this.file = prefFile;
    }

    public IFile getFile() {
        return file;
    }

    /**
     * Refresh the file contents.
     * @throws IOException
     * @throws CoreException
     */
    public synchronized void refresh() throws CoreException, IOException {
        // Discards the in-memory sections and rebuilds them from the file. Every change is written
        // at once, so no pending edit is lost.
        readFile();
    }

    /**
     * Add a new value to the pref file.
     * <p>
     * If additional recursion is need, the preference file would be formatted
     * as follows:
     * <pre>
     * [section/subSection1]
     * subSection1/key1=value
     *
     * [section/subSection2]
     * subSection2/key1=value
     * </pre>
     * @param sect
     * @param name
     * @param value
     * @param monitor
     * @throws IniFileException
     * @throws CoreException
     */
    public synchronized void addPref(String sect, String name, String value, IProgressMonitor monitor) throws IniFileException, CoreException {
        // A null or empty section, key or value is rejected before anything changes. A missing
        // section is appended at the end of the file. The key is appended even if it already
        // exists, and lookups return the first matching line.
        SectionData sd;

        if (sect == null || sect.isEmpty()) {
            throw new IniFileNoSectionException();
        }
        if (name == null || name.isEmpty()) {
            throw new IniFileNoKeyException();
        }
        if (value == null || value.isEmpty()) {
            throw new IniFileException("Value does not exist");
        }
        // findSection throws rather than returning null when the section is absent.
        try {
            sd = findSection(sect);
        } catch (IniFileNoSectionException e) {
            sd = null;
        }
        if (sd == null) {
            sd = new SectionData(sect);
            prefData.add(sd);
        }
        sd.add(LineType.VALUE, name, value);
        // The whole file is rewritten on every add.
        writeFile(monitor);
    }

    /**
     * Get a value from the preference file.
     * <p>
     * The recursive example (mentioned in addPref) can be accessed with the
     * following calls:
     * <pre>
     * getPref("section/subSection1", "key1")
     * getPref("section/subSection2", "key1")
     * </pre>
     *
     * @param sect
     * @param name
     * @return
     * @throws IniFileException
     */
    public synchronized String getPref(String sect, String name) throws IniFileException {
        SectionData sd;
        LineData val;

        // Section names match exactly, including case. A null section throws NullPointerException
        // here rather than an IniFileException.
        if (sect.length() == 0 || ((sd = findSection(sect)) == null)) {
            throw new IniFileNoSectionException("Could not find section [" + sect + "]");
        }

        // Key names match ignoring case, and the first matching line is returned.
        if (name.length() == 0 || ((val = sd.findValue(name)) == null)) {
            throw new IniFileNoKeyException("Could not find key [" + sect + "/" + name + "]");
        }
        String retVal = val.value;
        return retVal;
    }

    /**
     * Get a value from the preference file.
     * <p>
     * The recursive example (mentioned in addPref) can be accessed with the
     * following calls:
     * <pre>
     * getPref("section/subSection1", "key1")
     * getPref("section/subSection2", "key1")
     * </pre>
     *
     * @param sect
     * @param name
     * @return String - the value if known, otherwise dft
     */
    public synchronized String getPref(String sect, String name, String dft) {
        // Only IniFileException is turned into the default, and it is logged as a warning.
        String retVal = dft;
        try {
            retVal = getPref(sect, name);
        } catch (IniFileException cfx) {
            HLogger.getLogger().warn(cfx.getMessage());
        }
        return retVal;
    }

    /**
     * Delete single preference.
     * @param sect
     * @param name
     * @param monitor
     * @throws CoreException
     * @throws IniFileNoKeyException
     * @throws IniFileNoSectionException
     */
    public synchronized void deletePref(String sect, String name, IProgressMonitor monitor) throws CoreException, IniFileException {
        SectionData sd;
        LineData data;

        // findSection throws IniFileNoSectionException when the section is absent.
        sd = findSection(sect);
        if (sd == null) {
            throw new IniFileNoSectionException();
        }

        boolean deleted = false;

        // Removes only the first line whose key matches ignoring case, so a duplicate key stays.
        // The file is written only when something was removed.
        ListIterator<LineData> iter = sd.data.listIterator();
        while (iter.hasNext()) {
            data = iter.next();
            if (data.type == LineType.VALUE && data.name.equalsIgnoreCase(name)) {
                iter.remove();
                deleted = true;
                break;
            }
        }
        if (deleted) {
            writeFile(monitor);
        } else {
            throw new IniFileNoKeyException();
        }
    }

    /**
     * List section names in the file.
     * <p>
     * If our file looks like this:
     * <pre>
     * [section1/subSection]
     * key1=value
     *
     * [section2/subSection]
     * key2=value
     * </pre>
     *
     * The method will return "section1/subSection" and "section2/subSection" as
     * separate values
     * @return
     */
    public synchronized List<String> listSections() {
        // Names come in file order. A header repeated in the file yields its name twice, and
        // lookups use the first.
        List<String> sections = new ArrayList<String>();
        for (SectionData section : prefData) {
            sections.add(section.name);
        }
        return sections;
    }

    /**
     * Return the set of key/value pairs in a section.
     * @param sect
     *  - name of the section
     *  <p>
     * If your file looks like this:
     * <pre>
     * [section1/subSection1]
     * key1=value
     * key2=value
     *
     * [section2/subSection2]
     * key3=value
     * key4=key
     * </pre>
     *
     * getPref("section1/subSection1", "key1") will return "value"
     * @return
     * @throws IniFileNoSectionException
     */
    public synchronized Map<String, String> listValues(String sect)
            throws IniFileNoSectionException {
        // Keys keep their case from the file, so names differing only in case become separate
        // entries. For a repeated key the last line wins here, while getPref returns the first.
        SectionData sd = findSection(sect);
        Map<String, String> retVal = new HashMap<String, String>();
        for (LineData line : sd.data) {
            if (line.type == LineType.VALUE) {
                retVal.put(line.name, line.value);
            }
        }
        return retVal;
    }

    /**
     * List all of the key names in a section.
     * <p>
     * If your file looks like this:
     * <pre>
     * [section1/subSection1]
     * key1=value
     * key2=value
     *
     * [section2/subSection2]
     * key3=value
     * key4=value
     * </pre>
     *
     * listKeys("section1/subSection1") will return a list of "key1" and "key2".
     * @param sect - The name of the section
     * @return
     * @throws IniFileNoSectionException
     */
    public synchronized List<String> listKeys(String sect) throws IniFileNoSectionException {
        // Order is unspecified because the keys come from a HashMap.
        List<String> keys = new ArrayList<String>(listValues(sect).keySet());
        return keys;
    }

    /**
     * Lines before the first header, including comments and values, are dropped. Bytes are decoded
     * with the platform default charset, as writeFile encodes them.
     */
    private void readFile() throws CoreException, IOException {
        SectionData sd = null;
        String line;

        BufferedReader br =
                new BufferedReader(
                        new InputStreamReader(file.getContents()));
        // Assigned only after getContents has succeeded, so a failing open leaves the old sections
        // in place.
        prefData = new ArrayList<IniFile.SectionData>();

        try {
        while ((line = br.readLine()) != null) {
            int idx;
            // Blank lines are kept as NEWLINE entries so writeFile can reproduce them.
            if (line.length() == 0) {
                if (sd != null) {
                    sd.add(LineType.NEWLINE, null, null);
                }
                continue;
            }
            switch (line.charAt(0)) {
                case '#':
                    if (sd != null)
                        sd.add(LineType.COMMENT, null, line.substring(1));
                    break;
                case '[':
                    // The name is everything between the first and last character, e.g. "[a/b]"
                    // gives "a/b". The closing bracket is not checked.
                    sd = new SectionData(line.substring(1, line.length() - 1));
                    prefData.add(sd);
                    break;
                default:
                    idx = line.indexOf('=');
                    if (sd != null) {
                        // The key needs at least one character, so "=v" is kept as a comment.
                        // Key and value are not trimmed: "key = v" gives "key " and " v".
                        if (idx > 0) {
                            sd.add(LineType.VALUE,
                                    line.substring(0, idx),
                                    line.substring(idx + 1));
                        } else { // Unknown line type - treat as comment
                            // Written back with a leading '#', so such a line becomes a real
                            // comment after the next write.
                            sd.add(LineType.COMMENT, null, line);
                        }
                    }
                    break;
            }
        }
        } finally {
            br.close();
        }

    }

    /**
     * Rebuilds the whole file from prefData, with comments and blank lines reproduced in place.
     * println uses the platform line separator.
     */
    public synchronized void writeFile(IProgressMonitor monitor) throws CoreException {
        HLogger.getLogger().trace("IniFile.wroteFile %s ", this.file);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(output);
        String line;

        for (SectionData sd : prefData) {
            line = "[" + sd.name + "]";
            writer.println(line);
            for (LineData kd : sd.data) {
                switch (kd.type) {
                    case VALUE:
                        line = kd.name + "=" + kd.value;
                        break;
                    case COMMENT:
                        line = "#" + kd.value;
                        break;
                    case NEWLINE:
                        line = "";
                        break;
                    default:
                        break;
                }
                writer.println(line);
            }
            writer.println(); // trailing new line
        }
        // Flush before toByteArray, or buffered text would be missing from the bytes.
        writer.flush();
        byte[] buffer = output.toByteArray();
        writer.close();

        InputStream source = new ByteArrayInputStream(buffer);
        // force=true writes even when the workspace is out of sync with the local file.
        // setContents also keeps local history.
        if (this.file.exists()) {
            this.file.setContents(source, true, true, monitor);
        } else {
            this.file.create(source, true, monitor);
        }

    }

    /**
     * Exact, case-sensitive match on the first section with that name. Never returns null.
     */
    private SectionData findSection(String sect) throws IniFileNoSectionException {
        for (SectionData sd : prefData) {
            if (sd.name.equals(sect)) {
                return sd;
            }
        }

        throw new IniFileNoSectionException();
    }

    /**
     * Stored per line so that comments and blank lines survive a read and a write.
     */
    private enum LineType {
        VALUE, COMMENT, NEWLINE
    }

    private class SectionData {
        String name;
        List<LineData> data;

        public SectionData(String name) {
            this.name = name;
            data = new ArrayList<LineData>();
        }

        /**
         * Returns the first VALUE line whose key matches ignoring case, or null.
         */
        public LineData findValue(String key) {
            LineData line;
            for (Iterator<LineData> iter = data.iterator(); iter.hasNext();) {
                line = iter.next();
                if (line.type == LineType.VALUE) {
                    if (line.name.equalsIgnoreCase(key)) {
                        return line;
                    }
                }
            }
            return null;
        }

        public void add(LineType type, String name, String value) {
            LineData newVal = new LineData(type, name, value);
            data.add(newVal);
        }
    }

    /**
     * For COMMENT lines, value holds the text after '#' and name is null. NEWLINE lines carry
     * neither.
     */
    private class LineData {
        LineType type;
        String name;
        String value;

        public LineData(LineType type, String theName, String val) {
            this.type = type;
            this.name = theName;
            this.value = val;
        }
    }
}
