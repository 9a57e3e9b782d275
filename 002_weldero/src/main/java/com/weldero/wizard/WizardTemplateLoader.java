/*
 * Serves wizard templates to FreeMarker from two sources: zip archives and classpath resource
 * directories. Registering one reads its config.lsp, parses and evaluates it in the given
 * environment, and stores the resulting STemplate in templateMap under its "id" property. A lookup
 * path such as "mywiz/main.ftl" is split at its first slash: the first part picks the registered
 * template and the rest names an entry inside it. FreeMarker passes the returned entry objects
 * back to getLastModified and getReader, so a template must be registered before FreeMarker asks
 * for it.
 */
package com.weldero.wizard;

import com.weldero.oscript.parser.InvalidParseException;

import freemarker.cache.TemplateLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class WizardTemplateLoader implements TemplateLoader {

    /**
     * Template source handed to FreeMarker; it supplies the stream to read and a modification time
     * that FreeMarker compares for caching.
     */
    private abstract class TemplateEntry {
        
        public abstract InputStream getStream();
        public abstract long getModifiedTime();
    }
    
    /**
     * Entry inside a zip archive; it shares the registered ZipFile, which must still be open when
     * the stream is requested.
     */
    private class ZipTemplateEntry extends TemplateEntry {
        private ZipFile zfile;
        private ZipEntry zentry;
        
        @Override
        public InputStream getStream() {
            try {
                return zfile.getInputStream(zentry);
            } catch (IOException e) {
                return null;
            }
        }
        
        public ZipTemplateEntry(final String path, ZipFile zfile,
                ZipEntry zentry) {
            this.zfile = zfile;
            this.zentry = zentry;
        }
        
        @Override
        public long getModifiedTime() {
            return this.zentry.getTime();
        }
  
    }
    
    /**
     * Entry stored as a classpath resource, opened with getResourceAsStream on the full resource
     * name built by JarTemplate.
     */
    private class JarTemplateEntry extends TemplateEntry {

        private String path;
        
        public JarTemplateEntry(String pathName, String path) {
            this.path = path;
        }
        
        @Override
        public InputStream getStream() {
            return this.getClass().getResourceAsStream(path);
        }

        /**
         * -1 is the FreeMarker value for an unknown modification time.
         */
        @Override
        public long getModifiedTime() {
            return -1;
        }
        
    }
    
    /**
     * A registered wizard template: the evaluated STemplate plus a lookup of named entries in its
     * source. getEntry returns null when the entry is absent.
     */
    public abstract class Template {
        public STemplate template;

        public abstract TemplateEntry getEntry(String entryName);
        
    }
    
    private class ZipTemplate extends Template {

        private ZipFile zfile;
        
        public ZipTemplate(STemplate template, ZipFile zfile) {
            this.template = template;
            this.zfile = zfile;
        }

        @Override
        public TemplateEntry getEntry(String entryName) {
            // A missing zip entry gives null, which findTemplateSource passes on to FreeMarker as
            // template not found.
            ZipEntry zentry = this.zfile.getEntry(entryName);
            if (zentry == null) {
                return null;
            }
            return new ZipTemplateEntry(entryName, this.zfile, zentry);
        }
    }
    
    private class JarTemplate extends Template {

        private String path;
        
        public JarTemplate(STemplate template, String jarResource) {
            this.template = template;
            this.path = jarResource;
        }

        @Override
        public TemplateEntry getEntry(String entryName) {
            // Entry names are resolved under the resource directory, e.g. path "/wiz" and entry
            // "a.ftl" give "/wiz/a.ftl". A null from getResource means the entry is absent.
            String name = this.path + "/" + entryName;
            if (this.getClass().getResource(name) == null) {
                return null;
            }
            return new JarTemplateEntry(entryName, name);
        }
    }
    
    /**
     * Registered templates keyed by their "id" property. A later registration with the same id
     * replaces the earlier one.
     */
    private Map<String, Template> templateMap = new HashMap<String, Template>();
    
    @Override
    public void closeTemplateSource(Object templateSource) throws IOException {
    }

    @Override
    public Object findTemplateSource(String path) throws IOException {
        System.out.println("Getting template for " + path);
        // Splits at the first slash only, so "wiz/sub/a.ftl" gives "wiz" and "sub/a.ftl", and
        // entry names may contain further slashes.
        String [] bits = path.split("/", 2);
        Template template = templateMap.get(bits[0]);
        // An unknown template id returns null, which FreeMarker treats as template not found.
        if (template == null) {
            return null;
        }
        return template.getEntry(bits[1]);
    }

    @Override
    public long getLastModified(Object templateSource) {
        // FreeMarker only passes back sources returned by findTemplateSource, so the cast to
        // TemplateEntry holds.
        TemplateEntry entry = (TemplateEntry)templateSource;
        return entry.getModifiedTime();
    }

    @Override
    public Reader getReader(Object templateSource, String encoding) throws IOException {
        TemplateEntry entry = (TemplateEntry)templateSource;
        InputStream is = entry.getStream(); 
        if (is == null) {
            return null;
        }
        // Decodes with the platform default charset.
        return new InputStreamReader(is);
    }
    
    /**
     * The ZipFile is left open once registered, because the registered template reads its entries later.
     */
    public STemplate registerTemplate(File path, SExprEnvironment env) throws ZipException, IOException, EvalException {
        // Read in the jar file.
        ZipFile zfile = new ZipFile(path);
        
        // The finally block closes the archive only when no template was registered, whether
        // registration returned null or threw.
        STemplate registered = null;
        try {
            registered = registerTemplate(zfile, env);
            return registered;
        } finally {
            if (registered == null) {
                zfile.close();
            }
        }
    }

    /**
     * Reads config.lsp from the archive root, parses it and evaluates it. Returns null when the
     * entry is missing or the result is not an STemplate. On a null return the caller still owns
     * the ZipFile.
     */
    public STemplate registerTemplate(ZipFile zfile, SExprEnvironment env) throws IOException, EvalException {
        // Read in the config.lsp
        ZipEntry config = zfile.getEntry("config.lsp");
        if (config != null) {
            InputStream is = zfile.getInputStream(config);
            String source;
            try {
                source = readSourceFromStream(is);
            } finally {
                is.close();
            }
            SParser wiz = new SParser();
            SExpr parsed = wiz.parse(source);
            // An empty parse yields null here and falls through to the final null return.
            SExpr result = parsed != null ? parsed.evaluate(env) : null;
            if (result instanceof STemplate) {
                STemplate template = (STemplate) result;
                
                // Now register the template object.
                this.templateMap.put(
                        template.getProperty("id"), 
                        new ZipTemplate(template, zfile)
                    );
                return template;
            }
        }
        return null;
    }

    /**
     * Reads the whole stream in 4096-character chunks with the platform default charset. It does
     * not close the stream, so callers close it in their own finally blocks.
     */
    public String readSourceFromStream(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is);
        char [] cbuf = new char[4096];
        StringBuilder sb = new StringBuilder();
        int read; 
        while ((read = reader.read(cbuf)) != -1) {
            sb.append(cbuf, 0, read);
        }
        return sb.toString();
    }

    /**
     * Returns the STemplate registered under the given id, or null if none.
     */
    public STemplate getTemplate(String name) {
        Template template = this.templateMap.get(name);
        if (template != null) {
            return template.template;
        }
        return null;
        
    }

    /**
     * Classpath variant: the resource name acts as a directory prefix, so the configuration is
     * read from name + "/config.lsp". Parse and I/O failures are wrapped in EvalException. A
     * missing config, an empty parse or a non-template result returns null without registering
     * anything.
     */
    public STemplate registerTemplate(JarResource jarResource,
            SExprEnvironment env) throws EvalException {
        String path = jarResource.getName();
        
        // Read in the config.lsp
        InputStream is = this.getClass().getResourceAsStream(path+"/config.lsp");
        if (is != null) {
            try {
                String source;
                try {
                    source = readSourceFromStream(is);
                } finally {
                    is.close();
                }
                SParser wiz = new SParser();
                SExpr parsed;
                try {
                    parsed = wiz.parse(source);
                } catch (InvalidParseException ex) {
                    throw new EvalException(ex);
                }
                if (parsed == null) {
                    return null;
                }
                SExpr result = parsed.evaluate(env);
                if (result instanceof STemplate) {
                    STemplate template = (STemplate) result;
                    
                    // Now register the template object.
                    this.templateMap.put(
                            template.getProperty("id"), 
                            new JarTemplate(template, path)
                        );
                    return template;
                }
            } catch (IOException e) {
                throw new EvalException(e);
            }
        }
        return null;
    }

    /**
     * Returns a live view of the map's values, so later registrations show through it.
     */
    public Collection<Template> getTemplates() {
        return this.templateMap.values();
    }

}
