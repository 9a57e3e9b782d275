/*
 * Value holder for one method signature: name, parameter strings, return type, and long and short
 * descriptions, ordered by name.
 */
package com.weldero.oclipse.model.language;

import java.util.List;

public class ClassMethod implements Comparable<ClassMethod>
{
    private String name;

    private String description;

    private String shortDesc;

    private String returnType;

    private List<String> params;

    public ClassMethod(String name, List<String> params, String returnType,
                       String description, String shortDesc)
    {
        this.name = name;
        // Keeps the caller's list rather than a copy, so the caller must not refill that list for
        // another method.
        this.params = params;
        this.returnType = returnType;
        this.description = description;
        this.shortDesc = shortDesc;
    }

    public String getName()
    {
        return name;
    }

    public List<String> getParams()
    {
        return params;
    }

    public String getReturnType()
    {
        return returnType;
    }

    public String getDescription()
    {
        return description;
    }

    public String getShortDesc()
    {
        return shortDesc;
    }

    /**
     * Case-sensitive by name; BuiltinClass relies on this order when it sorts its method lists.
     */
    public int compareTo(ClassMethod o)
    {
        String name1 = getName();
        String name2 = o.getName();
        return name1.compareTo(name2);
    }
}
