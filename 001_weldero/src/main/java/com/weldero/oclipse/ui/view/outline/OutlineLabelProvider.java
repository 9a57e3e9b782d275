/*
 * Renders each outline node as styled text and an icon. Object definitions show their qualified
 * name and a green or red leaf depending on whether they are orphaned. Features show their name,
 * with argument and result types in decoration style. Model elements are delegated to an element
 * label provider, and other objects such as package names use toString. Orphan state comes from
 * the IOSpaceObject set by the outline page when one is present, otherwise from comparing the
 * object's name with its parent's OSpace prefix.
 */
package com.weldero.oclipse.ui.view.outline;

import com.weldero.cside.util.StringUtils;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.view.ImageCache;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;

import java.util.Iterator;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class OutlineLabelProvider extends StyledCellLabelProvider {
    private ImageCache imageCache = ImageCache.getInstance();
    /**
     * Set by the outline page; when null, orphan status is worked out from the parsed source.
     */
    private IOSpaceObject fObject;

    private OScriptElementLabelProvider oscriptElementLabelProvider = new OScriptElementLabelProvider();


    /**
     * An ASTBase that is neither an object definition nor a feature gets empty text. Text and
     * style ranges come from the same StyledString, so the offsets of the type decoration match.
     */
    @Override
    public void update(ViewerCell cell) {
        Object element = cell.getElement();
        StyledString sText = new StyledString();

        if (element instanceof ASTBase) {
            if (element instanceof ObjectDefn) {
                sText.append(((ObjectDefn) element).getFullyQualifiedName());
            }

            if (element instanceof Feature) {
                if (element instanceof Function) {
                    sText.append(getFunctionNameAndArgs((Function) element));
                    sText.append(getTypeText(((Function) element).getType()), StyledString.DECORATIONS_STYLER);

                } else if (element instanceof Script) {
                    sText.append(((Feature) element).getName().getName());

                } else if (element instanceof FeatureDefinition) {
                    sText.append(((FeatureDefinition) element).getName().getName());
                    sText.append(getTypeText(((FeatureDefinition) element).getType()), StyledString.DECORATIONS_STYLER);

                } else {
                    sText.append(((Feature) element).getName().getName());
                }
            }
        } else if (element instanceof IOScriptElement) {
            sText.append(oscriptElementLabelProvider.getText(element));
        } else {
            sText.append(element.toString());
        }

        cell.setText(sText.toString());
        cell.setStyleRanges(sText.getStyleRanges());
        cell.setImage(getImage(element));

        super.update(cell);
    }


    /**
     * Object definitions get their icon by orphan state. Scripts and functions, and separately
     * feature definitions, choose by whether the modifier is override. Model elements go through
     * the image cache and strings get the package icon. Other features fall through to the
     * remaining checks.
     */
    private Image getImage(Object element) {
        if (element instanceof ASTBase) {
            if (element instanceof ObjectDefn) {
                // The model's answer takes precedence over the source-based check.
                if (fObject != null) {
                    if (fObject.isOrphan()) {
                        return imageCache.getImage("leaf_red16_b24.png"); //$NON-NLS-1$
                    }
                    return imageCache.getImage("leaf_green16_b24.png"); //$NON-NLS-1$

                }

                if (isOrphan((ObjectDefn)element)) {
                    return imageCache.getImage("leaf_red16_b24.png"); //$NON-NLS-1$
                }
                return imageCache.getImage("leaf_green16_b24.png"); //$NON-NLS-1$

            } else if (element instanceof Feature) {
                if (element instanceof Script || element instanceof Function) {
                    if ("override".equalsIgnoreCase(((Feature) element).getModifier())) { //$NON-NLS-1$
                        return imageCache.getImage("script_overridden.gif"); //$NON-NLS-1$
                    }

                    return imageCache.getImage("script_new.gif"); //$NON-NLS-1$

                } else if (element instanceof FeatureDefinition) {
                    if ("override".equalsIgnoreCase(((Feature) element).getModifier())) { //$NON-NLS-1$
                        return imageCache.getImage("feature_overridden.gif"); //$NON-NLS-1$
                    }
                    return imageCache.getImage("feature_new.gif"); //$NON-NLS-1$
                }
            }
        }

        if (element instanceof IOScriptElement) {
            return imageCache.getImage((IOScriptElement)element);
        }

        if (element instanceof String) {
            return imageCache.getImage("package_object16_b24.png"); //$NON-NLS-1$
        }

        return null;
    }


    /**
     * Returns an empty string when the type is missing, otherwise " : " followed by the type name
     * passed through StringUtils.capitalizeFirstLetter.
     */
    private String getTypeText(Id type) {
        StringBuilder sb = new StringBuilder(""); //$NON-NLS-1$

        if (type != null) {
            sb.append(" : "); //$NON-NLS-1$
            sb.append(StringUtils.capitalizeFirstLetter(type.getName()));
        }

        return sb.toString();
    }


    /**
     * Lists argument types only, skipping arguments with no declared type. A separator is added
     * only when the last character is not the opening parenthesis. For example, foo with untyped
     * x, y of type Integer and z of type String gives foo(Integer, String).
     */
    private String getFunctionNameAndArgs(Function element) {
        StringBuilder sb = new StringBuilder(((Feature) element).getName().getName());

        sb.append("("); //$NON-NLS-1$
        Iterator<Function.ArgDecl> iter = element.getArguments().iterator();

        while (iter.hasNext()) {
            Function.ArgDecl argument = iter.next();

            if (argument.getType() != null) {
                if (sb.charAt(sb.length() - 1) != '(') {
                    sb.append(", "); //$NON-NLS-1$
                }

                sb.append(argument.getType().getName());
            }
        }

        sb.append(")"); //$NON-NLS-1$

        return sb.toString();
    }


    /**
     * The part of the parent name before the first :: (or the whole name) is the parent's OSpace.
     * The element is an orphan when its fully qualified name does not start with that prefix,
     * ignoring case. Parent MyOSpace::Base gives the prefix myospace, so MyOSpace::Child is not an
     * orphan and Other::Child is. The check is a plain prefix, so MyOSpace2::Child also passes,
     * and a missing parent never counts as an orphan.
     */
    private boolean isOrphan(ObjectDefn element) {
        String parent = element.getParentObject();
        if (parent != null) {
            int separatorIndex = parent.indexOf("::"); //$NON-NLS-1$
            String parentOSpace = (separatorIndex >= 0 ? parent.substring(0, separatorIndex) : parent).toLowerCase();
            String elementOSpace = element.getFullyQualifiedName().toLowerCase();

            if (elementOSpace.startsWith(parentOSpace)) {
                return false;
            }
            return true;
        }

        return false;
    }


    public void setOSpaceObject(IOSpaceObject object) {
        this.fObject = object;
    }

    /**
     * Releases the nested element label provider before the base class is disposed.
     */
    @Override
    public void dispose() {
        oscriptElementLabelProvider.dispose();
        super.dispose();
    }
}
