package com.weldero.oscript.export;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.ui.preferences.LineSeperator;
import com.weldero.oscript.compiler.ANTLRBasedParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for outputting an object to an OS file.
 */
public class ObjectExporter extends OScriptExporterBase {

    private static String DOCUMENTATION_SCRIPT = "Documentation";

    private FeatureListExporter featureListExporter;
    private LegacyAlias legacyAlias;

    public ObjectExporter(Writer output, LegacyAlias legacyAlias) {
        // In this form no parser is passed on to the feature exporter.
        this(output, null, legacyAlias);
    }

    public ObjectExporter(Writer output, ANTLRBasedParser parser, LegacyAlias alias) {
        super(output);

        HLogger.getLogger().trace("ObjectExporter with ANTLR %s legacyAlias %s", parser, alias);
        // The feature exporter writes to the raw writer. PrintWriter(Writer) adds no buffer of its
        // own, so the printer's text and the feature text stay in sequence.
        this.featureListExporter = new FeatureListExporter(output, parser);

        this.legacyAlias = alias;
    }

    public void printObject(IOSpaceObject ospaceObject) {
        this.printPackageHeader(ospaceObject);
        this.printDocumentationHeader(ospaceObject);
        this.printObjectHeader(ospaceObject);
        this.printFeatures(ospaceObject);
        this.printObjectFooter(ospaceObject);
        // This runs after printing, so an object is recorded only once its text has been written
        // without an exception.
        this.updateLegacyAlias(ospaceObject);
    }

    private void updateLegacyAlias(IOSpaceObject ospaceObject) {
        if (legacyAlias != null)
          legacyAlias.addObject(ospaceObject);
    }

    private void printPackageHeader(IOSpaceObject ospaceObject) {
        // Two separators follow the package, leaving one blank line before the next block.
        this.printer.printf(
            "package %s%s%s",
            ExportUtils.getPackage(ospaceObject),
            LineSeperator.INSTANCE.getPrefValue(),
            LineSeperator.INSTANCE.getPrefValue()
        );
    }

    /**
     * Prints the object's documentation, if any, as a comment block.
     *
     * @param ospaceObject IOSpaceObject whose documentation will be formatted for output.
     */
    private void printDocumentationHeader(IOSpaceObject ospaceObject) {
        String documentation = this.extractDocumentation(ospaceObject);

        if (documentation == null) {
            return;
        }
        this.printer.println("/**");
        BufferedReader docReader = new BufferedReader(new StringReader(documentation));

        for (
            String line = this.readLine(docReader);
            line != null;
            line = this.readLine(docReader)
         ) {
            // Every documentation line, blank ones included, is prefixed with a space, an asterisk
            // and a space.
            this.printer.printf(
                " * %s%s",
                line,
                LineSeperator.INSTANCE.getPrefValue()
            );
        }
        this.printer.println(" */");
    }

    /**
     * Returns the text enclosed in #ifdef DOC ... #endif within the
     * Documentation feature, or null if there is none.
     */
    private String extractDocumentation(IOSpaceObject ospaceObject) {
        IFeature documentationFeature = ospaceObject.getFeature(DOCUMENTATION_SCRIPT);

        // An inherited Documentation feature counts as absent, so only documentation defined on
        // the object itself is emitted.
        if (documentationFeature == null ||
            documentationFeature.getFeatureType() == FeatureType.Inherited ) {
            return null;
        }
        String documentationContents = documentationFeature.getValue();
        // DOTALL lets .+ span lines, and because it is greedy it runs to the last #endif that ends
        // a word. For example, #ifdef DOC, a newline, Sorts rows, a newline, then #endif yields
        // Sorts rows plus a newline. Text with no #endif gives null.
        Matcher matcher =
            Pattern.compile("#ifdef\\s+DOC\\s(.+)#endif\\b", Pattern.DOTALL | Pattern.MULTILINE)
                .matcher(documentationContents);
        if (!matcher.find()) {

            return null;
        }
        String docs = matcher.group(1);
        // Ensure "*/" inside the docs cannot end the comment block
        docs = docs.replace("*/", "* /");
        return docs;
     }

    private void printObjectHeader(IOSpaceObject ospaceObject) {
        ObjectName name = this.getName(ospaceObject);
        this.printer.printf("public Object %s", name.getParseableName());

        // Only non-root objects name a parent, using ExportUtils' fully qualified name for the
        // inherited parent.
        if (!ospaceObject.isRootObject()) {
            String parent = this.getParentObjectName(ospaceObject);
            this.printer.printf(
                " inherits %s",
                parent
            );
        }
        // Two line ends leave a blank line between the header and the features.
        this.printer.println();
        this.printer.println();
    }

    private ObjectName getName(IOSpaceObject ospaceObject) {
        return ExportUtils.getObjectName(ospaceObject);
    }

    private String getParentObjectName(IOSpaceObject ospaceObject) {
        IOSpaceObject parent = ospaceObject.getInheritedParent();
        return ExportUtils.getFullyQualifiedObjectName(parent);
    }

    private void printFeatures(IOSpaceObject ospaceObject) {
        List<IFeature> features = ospaceObject.getFeatures(new IOSpaceObject.FeatureFilter(false));
        this.featureListExporter.printFeatures(features);
    }

    private void printObjectFooter(IOSpaceObject ospaceObject) {
        this.printer.println("end");
    }

    private String readLine(BufferedReader documentationReader) {
        try {
            return documentationReader.readLine();
        } catch(IOException iox) {
            // An IOException here is rethrown as an unchecked Error, so it escapes printObject
            // instead of ending the loop as null would.
            throw new Error("Problem reading documentation contents.", iox);
        }
    }
}
