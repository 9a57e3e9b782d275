/*
 * Value holder for one named, typed attribute with long and short descriptions; instances sort by
 * name.
 */
package com.weldero.oclipse.model.language;

public class Attribute implements Comparable<Attribute>
{
    private String name;

    private String type;

    private String description;

    private String shortDescription;

    public Attribute(String name, String type, String description, String shortDesc)
    {
        this.name = name;
        this.type = type;
        this.description = description;
        this.shortDescription = shortDesc;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getDescription()
    {
        return description;
    }

    public String getShortDescription()
    {
        return shortDescription;
    }

    /**
     * Uses case-sensitive String.compareTo, so at the first differing position uppercase letters
     * sort before lowercase ones, e.g. ALIAS_NODE comes before AssocType.
     */
    public int compareTo(Attribute o)
    {
        String name1 = getName();
        String name2 = o.getName();
        return name1.compareTo(name2);
    }
}
