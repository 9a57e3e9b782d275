/*
 * Holds a single resource name, set at construction and read back.
 */
package com.weldero.wizard;

public class JarResource {
    private String name;

    public JarResource( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
