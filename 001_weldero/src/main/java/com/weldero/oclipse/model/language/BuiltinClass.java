/*
 * Describes one built-in OScript class or package: its name, its description, and read-only sorted
 * lists of methods and attributes at class and instance level. The constructors sort the given
 * lists and wrap them. getClassMethod finds a class method by name ignoring case, and instances
 * order themselves by name.
 */
package com.weldero.oclipse.model.language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BuiltinClass implements Comparable<BuiltinClass>
{

    String fName;
    String fDescription;
    List<Attribute> fClassAttributes;
    List<ClassMethod> fClassMethods;
    List<Attribute> fInstanceAttributes;
    List<ClassMethod> fInstanceMethods;

    /**
     * Sorts the caller's four lists in place, so they must be mutable, then exposes read-only
     * views of them. Later changes the caller makes through its own references still show through
     * these views.
     */
    public BuiltinClass(String name, String description,
                        List<ClassMethod> classMethods, List<Attribute> classAttributes,
                        List<ClassMethod> instanceMethods, List<Attribute> instanceAttributes)
    {
        fName = name;
        fDescription = description;

        Collections.sort(classMethods);
        fClassMethods = Collections.unmodifiableList(classMethods);

        Collections.sort(classAttributes);
        fClassAttributes = Collections.unmodifiableList(classAttributes);

        Collections.sort(instanceMethods);
        fInstanceMethods = Collections.unmodifiableList(instanceMethods);

        Collections.sort(instanceAttributes);
        fInstanceAttributes = Collections.unmodifiableList(instanceAttributes);
    }

    /**
     * Class-level only; the instance method and attribute lists are new empty lists.
     */
    public BuiltinClass(String name, String description,
                        List<ClassMethod> classMethods, List<Attribute> classAttributes)
    {
        fName = name;
        fDescription = description;

        Collections.sort(classMethods);
        fClassMethods = Collections.unmodifiableList(classMethods);

        Collections.sort(classAttributes);
        fClassAttributes = Collections.unmodifiableList(classAttributes);

        fInstanceMethods = new ArrayList<ClassMethod>(0);
        fInstanceAttributes = new ArrayList<Attribute>(0);
    }

    public String getName()
    {
        return fName;
    }

    public String getDescription()
    {
        return fDescription;
    }

    public List<ClassMethod> getClassMethods()
    {
        return fClassMethods;
    }

    /**
     * Linear scan comparing lowercased names, so get and GET both match a method named Get.
     * Returns the first match in sorted order, or null for a null or unknown name.
     */
    public ClassMethod getClassMethod(String methodName)
    {
        ClassMethod retval = null;
        if (methodName != null)
        {
            methodName = methodName.toLowerCase();
            Iterator<ClassMethod> iterator = getClassMethods().iterator();
            ClassMethod method;
            while (iterator.hasNext())
            {
                method = iterator.next();
                if (method.getName().toLowerCase().equals(methodName))
                {
                    retval = method;
                    break;
                }
            }
        }
        return retval;
    }

    public List<Attribute> getClassAttributes()
    {
        return fClassAttributes;
    }

    public List<ClassMethod> getInstanceMethods()
    {
        return fInstanceMethods;
    }

    public List<Attribute> getInstanceAttributes()
    {
        return fInstanceAttributes;
    }

    /**
     * Case-sensitive order by name, unlike the case-insensitive getClassMethod lookup.
     */
    public int compareTo(BuiltinClass o)
    {
        String name1 = getName();
        String name2 = o.getName();
        return name1.compareTo(name2);
    }

}
