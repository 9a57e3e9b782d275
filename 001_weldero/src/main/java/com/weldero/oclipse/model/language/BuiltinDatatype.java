package com.weldero.oclipse.model.language;

/**
 * One builtin OScript datatype, such as DAPINODE, with its description.
 */
public class BuiltinDatatype implements Comparable<BuiltinDatatype>
{
    private String name;

    private String description;

    public BuiltinDatatype(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    /**
     * Orders by name, case-sensitive, like Attribute.
     */
    public int compareTo(BuiltinDatatype o)
    {
        return name.compareTo(o.name);
    }
}
