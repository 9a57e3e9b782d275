/*
 * Implements the one-argument freemarker function. It loads the named template through the
 * environment's FreeMarker configuration and renders it with FAddFeature.evaluateTemplate against
 * the current environment values. The output is returned as an SString. Each checked FreeMarker or
 * I/O failure is wrapped in EvalException.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SString;

import freemarker.core.ParseException;
import freemarker.template.MalformedTemplateNameException;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;

import java.io.IOException;
import java.util.List;

public class FFreeMarker extends SFunction {

    public FFreeMarker() {
        super("freemarker");
        maxArgs = 1;
        minArgs = 1;
    }

    @Override
    protected SExpr call(SExprEnvironment env, List<SExpr> args)
            throws EvalException {
        checkArgCount(args);
        // The argument is checked without being evaluated, so it must be a string literal such as
        // (freemarker "wiz/main.ftl").
        if (args.get(0) instanceof SString == false) {
            throw new InvalidArgException(this, 1, "SString", args.get(0));
        }
        String templatePath = ((SString) args.get(0)).getValue();
        
        try {
            Template template = env.getTemplateCfg().getTemplate(templatePath);
            String out = FAddFeature.evaluateTemplate(env, template);
            return new SString(out);
        } catch (TemplateNotFoundException e) {
            throw new EvalException(e);
        } catch (MalformedTemplateNameException e) {
            throw new EvalException(e);
        } catch (ParseException e) {
            throw new EvalException(e);
        } catch (IOException e) {
            throw new EvalException(e);
        } catch (TemplateException e) {
            throw new EvalException(e);
        }
        
    }

}
