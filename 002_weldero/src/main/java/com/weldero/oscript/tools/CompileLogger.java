/*
 * Prints each type-check error to standard output, prefixed with the filename last given to
 * setFilename, and keeps it in a list that getErrors returns directly and clear empties;
 * OLLBuilder makes one logger per source file.
 */
package com.weldero.oscript.tools;

import com.weldero.oscript.tools.errors.TypeCheckError;

import java.util.LinkedList;
import java.util.List;

/** A simple logger that displays errors but also collects them.
 * 
 *
 */
public class CompileLogger {

	private String filename;
	List<TypeCheckError> errors = new LinkedList<TypeCheckError>();
	
	public void setFilename(String fname) { filename = fname; }

	public void log(TypeCheckError typeCheckError) {
		System.out.println("In file " + filename + " " + typeCheckError.getLocation() + 
							": " + typeCheckError.getMessage());
		errors.add(typeCheckError);
	}

	public void clear() {
		errors.clear();
	}
	
	public List<TypeCheckError> getErrors() {
		return errors;
	}
}
