/*
 * FreeMarker template method that takes its first argument and, when it unwraps to a Java String,
 * returns it as a double-quoted literal. No arguments or a non-string argument returns an empty
 * string.
 */
package com.weldero.wizard;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.List;

public class ToLiteral implements TemplateMethodModelEx {
    @Override
    public Object exec(List args) throws TemplateModelException {
        if (args.isEmpty()) {
            return "";
        } else if (DeepUnwrap.unwrap((TemplateModel)args.get(0)) instanceof String) {
            String str = (String)DeepUnwrap.unwrap((TemplateModel)args.get(0));
            // Each embedded quote is doubled, so He said "hi" becomes "He said ""hi""".
            return "\"" + str.replace("\"", "\"\"") + "\"";
        } else {
            return "";
        }
    }
}
