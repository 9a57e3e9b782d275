/*
 * Supplies built-in datatypes and classes to the OScript language model.
 */
package com.weldero.oclipse.model.language;

import java.util.List;

public interface IBuiltinDataLoader
{

    public List<BuiltinDatatype> getDatatypes();

    public List<BuiltinClass> getClasses();
}
