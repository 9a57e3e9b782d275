/*
 * Turns an OScript package or an OSpace object into an ordered list of package name components,
 * kept in two forms. Raw components serve directory paths, equality and PackageName conversion,
 * while quoted components serve the '::'-joined text form. For an object that has a package, that
 * package's full name is split on '::'. Otherwise the components are built recursively up the
 * inherited parent chain, starting from the OSpace name. Each constructor fills packageComponents
 * first and then calls getQuotedPackageComponents, which reads it.
 */
package com.weldero.oscript.export;

import com.weldero.cside.util.StringUtils;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.PackageName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ExportPackage
{
    /**
     * ctor for OSpaceObject
     */
    public ExportPackage(IOSpaceObject object)
    {
        HLogger.getLogger().trace("create ExportPackage for %s", object);
        IOScriptPackage pkg = object.getPackage();
        if (pkg == null)
        {
            // Without a package, the components come from the object's inheritance chain instead.
            packageComponents = getPackageComponents(object);
        }
        else
        {
            packageComponents = getPackageComponents(pkg);
        }
        // Must follow the assignment above, because the quoted list is derived from
        // packageComponents.
        getQuotedPackageComponents();
    }

    /**
     * ctor for OScriptPackage
     */
    public ExportPackage(IOScriptPackage pkg)
    {
        packageComponents = getPackageComponents(pkg);
        getQuotedPackageComponents();
    }

    /*
     * get the package components of an OScriptPackage
     */
    private List<String> getPackageComponents(IOScriptPackage pkg)
    {
        String packageName = pkg.getFullPackageName().toString();
        // For example, "Alpha::Beta Gamma" gives ["Alpha", "Beta Gamma"].
        String[] components = packageName.split("::");
        return Arrays.asList(components);
    }

    private List<String> getPackageComponents(IOSpaceObject ospaceObject)
    {
        List<String> components;

        // Recursion base: a root or orphan object yields a single component, its OSpace name.
        if (ospaceObject.isRootObject() || ospaceObject.isOrphan())
        {
            String ospace = ExportUtils.getOspaceName(ospaceObject);
            components = new ArrayList<String>();
            components.add(ospace);
        }
        else
        {
            // we recurse changing up the path to this object
            IOSpaceObject parent = ospaceObject.getInheritedParent();
            // The object's own name is never added, only its ancestors' names. For a chain root R,
            // then A, then B, B yields [ospace, normalized A].
            components = getPackageComponents(parent);

            // A root parent adds nothing, since the OSpace name already stands for it.
            if (!parent.isRootObject())
            {
                String parentName = ExportUtils.getNameOfObject(ospaceObject
                        .getInheritedParent());
                String packageComponent = normalizeName(parentName);
                components.add(packageComponent);
            }
        }

        HLogger
                .getLogger()
                .trace(
                        "getPackageComponents returns %s",
                        HLoggerUtils.ListToString(components));
        return components;
    }

    private void getQuotedPackageComponents()
    {
        quotedPackageComponents = new ArrayList<String>();

        if (packageComponents == null)
        {
            HLogger.getLogger().error(
                    "getQuotedPackageComponents() called with null");
            return;
        }
        for (String packageComponent : packageComponents)
        {
            // The pattern matches any component holding at least one whitespace character, so "My
            // Pkg" becomes "#'My Pkg'#" while "MyPkg" stays as is.
            String quotedPackageComponent = packageComponent.matches("^(.*\\s+.*)+$") ?
                    ExportUtils.quoteName(packageComponent) :
                    packageComponent;

            if (packageComponent.matches("^(.*\\s+.*)+$"))
            {
                HLogger
                        .getLogger()
                        .debug(
                                "package component = '%s', quoted package component = '%s'",
                                packageComponent, quotedPackageComponent);
            }
            quotedPackageComponents.add(quotedPackageComponent);
        }
    }

    /**
     * All package names are normalized.
     * This insures that the directory names and package names are identical.
     */
    private String normalizeName(String identifier)
    {
        boolean first = true;
        StringBuffer normalizedIdentifier = new StringBuffer();

        // Each character that is invalid for its position becomes '_'. For example, "9a-b" gives
        // "_a_b": the '9' cannot start an identifier and the '-' is never allowed.
        identifier = StringUtils.stripWhiteSpace(identifier);
        for (char ch : identifier.toCharArray())
        {
            if (first)
            {
                first = false;
                if (Character.isLetter(ch) || ch == '_')
                {
                    normalizedIdentifier.append(ch);
                }
                else
                {
                    normalizedIdentifier
                            .append(ExportUtils.IDENTIFIER_REPLACEMENT_CHAR);
                }
            }
            else
            {
                if (Character.isLetterOrDigit(ch) || ch == '_')
                {
                    normalizedIdentifier.append(ch);
                }
                else
                {
                    normalizedIdentifier
                            .append(ExportUtils.IDENTIFIER_REPLACEMENT_CHAR);
                }
            }
        }

        // Keywords are matched ignoring case, so "If" gets a trailing '_' and becomes "If_".
        if (ExportUtils.isAKeyword(normalizedIdentifier.toString()))
        {
            normalizedIdentifier.append(ExportUtils.IDENTIFIER_REPLACEMENT_CHAR);
        }

        return normalizedIdentifier.toString();
    }

    public IPath getDirectoryPath()
    {
        // Directories use the raw, unquoted components, so a name with spaces maps to a folder of
        // that same name.
        String directory = StringUtils.join(packageComponents, '/');
        return new Path(directory);
    }

    public String toString()
    {
        // The text form uses the quoted components, so it reads as package syntax, for example
        // "Alpha::#'Beta Gamma'#".
        String pkg = StringUtils.join(quotedPackageComponents, "::");
        return pkg;
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof ExportPackage))
            return false;
        ExportPackage otherPackage = (ExportPackage) other;
        // Equality compares raw components only, so quoting never affects it.
        return packageComponents.equals(otherPackage.packageComponents);
    }

    public PackageName toPackageName()
    {
        return PackageName.getPackageName(packageComponents);
    }

    private List<String> packageComponents;
    private List<String> quotedPackageComponents;
}
