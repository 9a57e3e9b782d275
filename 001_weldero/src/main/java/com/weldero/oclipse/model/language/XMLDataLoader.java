/*
 * Builds the list of built-in class definitions from XML files, one class per file named like
 * Name.xml. The files come either from a plain directory or from a folder inside a JAR. The
 * constructor chooses the source from the URL, each matching file is streamed into a new
 * XMLClassParser, and each result is appended to the class list that getClasses returns. The
 * nested parsers handle the method and attribute sections by writing straight into the enclosing
 * parser's lists. The progress monitor gets one unit of work per file parsed.
 */
package com.weldero.oclipse.model.language;

import com.weldero.cside.util.ParserWrapper;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.SAXException;

public class XMLDataLoader implements IBuiltinDataLoader {

    private List<BuiltinDatatype> fDatatypes = new ArrayList<>();
    private List<BuiltinClass> fClasses = new ArrayList<>();
    /**
     * The class name is captured as group 1, so "Str.xml" yields "Str"; names with dots, dashes or
     * other characters before the extension do not match.
     */
    public static final String CLASS_FILENAME_PATTERN = "([a-zA-Z0-9_]+)\\.xml";

    public XMLDataLoader(URL xmlLocation, IProgressMonitor monitor) throws IllegalArgumentException, URISyntaxException, IOException, SAXException, ParserConfigurationException {
        String protocol = xmlLocation.getProtocol();
        // A missing monitor is replaced by a no-op one so the import steps can report progress
        // without null checks.
        if(monitor == null) {
            monitor = new NullProgressMonitor();
        }
        // JAR URLs report the protocol "jar", so they are recognised by the "jar:file:" prefix of
        // the external form instead; any other scheme is rejected.
        if (protocol.equals("file")) {
            File xmlDirectory = new File(xmlLocation.toURI());
            loadXMLFromDirectory(xmlDirectory.getAbsolutePath(), monitor);
        } else if (xmlLocation.toExternalForm().startsWith("jar:file:")) {
            loadXMLFromJAR(xmlLocation, monitor);
        } else {
            throw new IllegalArgumentException("Unsupported URL protocol for: " + xmlLocation);
        }
    }

    @Override
    public List<BuiltinDatatype> getDatatypes() {
        return fDatatypes;
    }

    /**
     * The loader's own list is returned, so callers see every class appended during construction.
     */
    @Override
    public List<BuiltinClass> getClasses() {
        return fClasses;
    }

    private void loadXMLFromJAR(URL jarURL, IProgressMonitor monitor) throws IOException, SAXException, ParserConfigurationException {
        // Splits the URL at "!/" into the JAR file path and the folder inside it; for example
        // "jar:file:/opt/lib.jar!/data/classes" gives "/opt/lib.jar" and "data/classes".
        Pattern urlPattern = Pattern.compile("jar\\:file\\:(.*)\\!\\/(.*)");

        String urlSpec = jarURL.toString();
        Matcher urlMatcher = urlPattern.matcher(urlSpec);
        if (urlMatcher.matches()) {
            String jarFilePath = urlMatcher.group(1);
            String jarEntryPath = urlMatcher.group(2);
            // Only entries directly in that folder match, since the name pattern excludes "/":
            // "data/classes/Str.xml" yields class "Str", while "data/classes/sub/Str.xml" is
            // skipped.
            Pattern jarEntryPattern = Pattern.compile(jarEntryPath + "/" + CLASS_FILENAME_PATTERN);

            JarFile jarFile = null;
            try {
                jarFile = new JarFile(jarFilePath);
                Enumeration<JarEntry> jarEntries = jarFile.entries();
                while (jarEntries.hasMoreElements()) {
                    JarEntry jarEntry = jarEntries.nextElement();
                    Matcher xmlMatcher = jarEntryPattern.matcher(jarEntry.toString());
                    if (xmlMatcher.matches()) {
                        String className = xmlMatcher.group(1);
                        importClass(className, jarFile.getInputStream(jarEntry), monitor);
                    }
                }
            } catch (Exception e) {
                HLogger.getLogger().error(e);
            } finally {
                if (jarFile != null) {
                    jarFile.close();
                }
            }
        } else {
            throw new IllegalArgumentException("Unsupported JAR URL format: " + jarURL);
        }
    }

    private void loadXMLFromDirectory(String directory, IProgressMonitor monitor) throws FileNotFoundException, SAXException, ParserConfigurationException, IOException {
        File dir = new File(directory);
        // A missing directory is logged and leaves the class list empty rather than throwing.
        if (!dir.exists()) {
            OclipsePlugin.logError("XMLDataLoader directory not found: " + dir);
            return;
        }
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String filename = file.getName().toLowerCase();
                // Directories are excluded even when their names fit the pattern.
                if (!file.isDirectory() && filename.matches(CLASS_FILENAME_PATTERN)) {
                    return true;
                }
                return false;
            }
        });
        for (File f : files) {
            importClass(f, monitor);
        }
    }

    /**
     * Takes the class name from the file name again and parses the file; files whose names do not
     * fit the pattern are skipped silently. Try-with-resources closes the stream even when parsing
     * throws.
     */
    protected void importClass(File xmFile, IProgressMonitor monitor) throws SAXException, ParserConfigurationException, FileNotFoundException, IOException {
        String filename = xmFile.getName();
        Pattern xmlFilenamePattern = Pattern.compile(CLASS_FILENAME_PATTERN);
        Matcher xmlFilenameMatcher = xmlFilenamePattern.matcher(filename);
        if (xmlFilenameMatcher.matches()) {
            String className = xmlFilenameMatcher.group(1);
            try (FileInputStream fis = new FileInputStream(xmFile)) {
                importClass(className, fis, monitor);
            }
        }
    }

    /**
     * Each call uses a new parser, so method and attribute lists never carry over between files.
     * The monitor's sub task is set to the name from the "class" element, and one unit of work is
     * reported whether or not a class was added.
     */
    protected void importClass(String className, InputStream xmlIn, IProgressMonitor monitor) throws SAXException, ParserConfigurationException, FileNotFoundException, IOException {
        XMLClassParser parser = new XMLClassParser();
        parser.parse(xmlIn);
        BuiltinClass builtinClass = parser.getClassDefinition();
        if (builtinClass != null) {
            monitor.subTask(parser.getName());
            fClasses.add(builtinClass);
        }
        monitor.worked(1);
    }

    /**
     * Event handler for one class file: the "class" element sets the name, a "description" handled
     * here sets the class description, and each attribute or method section is delegated to a
     * nested parser that adds its entries to this parser's four lists.
     */
    public static class XMLClassParser extends ParserWrapper {

        private String fName;
        private String fDescription;
        private List<ClassMethod> fClassMethods = new ArrayList<>();
        private List<Attribute> fClassAttributes = new ArrayList<>();
        private List<ClassMethod> fInstanceMethods = new ArrayList<>();
        private List<Attribute> fInstanceAttributes = new ArrayList<>();

        /**
         * Built from the current fields on each call, so calling it before parse has finished
         * gives a partial class.
         */
        public BuiltinClass getClassDefinition() {
            return new BuiltinClass(fName, fDescription, fClassMethods, fClassAttributes, fInstanceMethods, fInstanceAttributes);
        }

        public String getName() {
            return fName;
        }

        public XMLClassParser() {

        }

        /**
         * Handles one classmethods or instancemethods section; the flag given at construction
         * decides which of the outer parser's method lists gets each finished method.
         */
        public class MethodParser extends ParserWrapper {

            private String name;
            private List<String> params;
            private String returnType;
            private String description;
            private boolean isInstance;
            private String shortDesc;

            public MethodParser(boolean isInstance) {
                super();
                this.isInstance = isInstance;
            }

            @Override
            public void startElement(String rawName, Attributes attributes) {
                if (rawName.equals("method")) {
                    name = attributes.getValue("name");
                    // Each method element starts a fresh parameter list and carries no text or
                    // return type over from the previous method.
                    params = new LinkedList<>();
                    returnType = description = shortDesc = null;
                } else if (rawName.equals("description") || rawName.equals("short")) {
                    resetCharacters();
                } else if (rawName.equals("parameter")) {
                    // A parameter without a type becomes "Dynamic"; for example type "String" and
                    // name "s" with optional="true" gives "[String s]", while only name="x" gives
                    // "Dynamic x".
                    String param = attributes.getValue("type", "Dynamic") + " " + attributes.getValue("name");
                    if (attributes.getBoolean("optional", false)) {
                        param = "[" + param + "]";
                    }
                    params.add(param);
                    resetCharacters();
                } else if (rawName.equals("return")) {
                    // The return element sets the type from its attribute, defaulting to
                    // "Dynamic"; a later returntype element's text replaces it.
                    returnType = attributes.getValue("type", "Dynamic");
                    resetCharacters();
                } else {
                    super.startElement(rawName, attributes);
                }
            }

            @Override
            public void endElement(String rawName) {
                if (rawName.equals("returntype")) {
                    returnType = getCharacters();
                } else if (rawName.equals("description")) {
                    description = getCharacters();
                } else if (rawName.equals("short")) {
                    shortDesc = getCharacters();
                } else if (rawName.equals("method")) {
                    // A method is stored only at its closing tag, so the parameters, return type
                    // and texts collected in between all belong to it.
                    List<ClassMethod> target = isInstance ? fInstanceMethods : fClassMethods;
                    target.add(new ClassMethod(name, params, returnType, description, shortDesc));
                } else if (rawName.equals("instancemethods") || rawName.equals("classmethods")) {
                    // The closing section tag pops this parser, handing later events back to the
                    // class parser.
                    popParser();
                } else {
                    super.endElement(rawName);
                }
            }
        }

        /**
         * Handles one classattributes or instanceattributes section, adding each finished
         * attribute to the outer parser's class or instance attribute list.
         */
        public class AttributeParser extends ParserWrapper {

            private String name;
            private String type;
            private String description;
            private String shortDesc;
            private boolean isInstance;
            private List<Attribute> attributes;

            public List<Attribute> getAttributes() {
                return attributes;
            }

            public AttributeParser(boolean instanceAtts) {
                super();
                isInstance = instanceAtts;
                attributes = new LinkedList<>();
            }

            @Override
            public void startElement(String rawName, Attributes attributes) {
                if (rawName.equals("attribute")) {
                    name = attributes.getValue("name");
                    // The type defaults to "Dynamic"; the texts are cleared so an attribute
                    // without them does not inherit the previous attribute's.
                    type = attributes.getValue("type", "Dynamic");
                    description = shortDesc = null;
                } else if (rawName.equals("short") || rawName.equals("description")) {
                    resetCharacters();
                } else {
                    super.startElement(rawName, attributes);
                }
            }

            @Override
            public void endElement(String rawName) {
                if (rawName.equals("short")) {
                    shortDesc = getCharacters();
                } else if (rawName.equals("description")) {
                    description = getCharacters();
                } else if (rawName.equals("attribute")) {
                    List<Attribute> target = isInstance ? fInstanceAttributes : fClassAttributes;
                    // When no short text was given, the description stands in for it; if both are
                    // missing it stays null.
                    target.add(new Attribute(name, type, description, shortDesc == null ? description : shortDesc));
                } else if (rawName.equals("instanceattributes") || rawName.equals("classattributes")) {
                    popParser();
                } else {
                    super.endElement(rawName);
                }
            }
        }

        @Override
        public void startElement(String rawName, Attributes attributes) {
            if (rawName.equals("class")) {
                fName = attributes.getValue("name");
            } else if (rawName.equals("classattributes") || rawName.equals("instanceattributes")) {
                // The nested parser is chosen by the element name and told whether it serves the
                // instance section; that section's own closing tag pops it again.
                pushParser(new AttributeParser(rawName.equals("instanceattributes")), rawName, attributes);
            } else if (rawName.equals("classmethods") || rawName.equals("instancemethods")) {
                pushParser(new MethodParser(rawName.equals("instancemethods")), rawName, attributes);
            } else if (rawName.equals("description")) {
                resetCharacters();
            } else {
                super.startElement(rawName, attributes);
            }
        }

        @Override
        public void endElement(String rawName) {
            if (rawName.equals("description")) {
                fDescription = getCharacters();
            } else {
                super.endElement(rawName);
            }
        }
    }

}
