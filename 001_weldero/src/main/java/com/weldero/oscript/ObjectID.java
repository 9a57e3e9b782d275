/*
 * Wraps a long object ID whose low 24 bits hold the local ID and whose upper bits hold the OSpace
 * ID, with hex parsing and formatting and equality by value.
 */
package com.weldero.oscript;

import com.weldero.oclipse.model.oscript.IOSpace;

public class ObjectID {

	public static final ObjectID NONE = new ObjectID(0);
    private static final long LOCAL_ID_MASK = 0xFFFFFF;
    private long id;

    public ObjectID(long id){
        this.id = id;
    }
    
    /**
     * Accepts hex with or without a leading #; null input throws NullPointerException, and non-hex
     * text throws NumberFormatException.
     */
    public ObjectID(String objectID){
    	if(objectID.startsWith("#"))
    		id = Long.parseLong(objectID.substring(1), 16);
    	else
    		id = Long.parseLong(objectID, 16);
    }

    public ObjectID(IOSpace ospace, long localObjectID){
    	long globalObjectID;

    	// localObjectID is not masked, so it must fit in 24 bits; for OSpace 3 and local 0x1A the
    	// ID is 0x300001A, printed as #300001a.
    	globalObjectID = ospace.getID() << 24;
       	id = globalObjectID | localObjectID;
    }

    //
    // access
    //

    public long getID(){
    	return id;
    }
    
    //
    // utility
    //

    public String toString(){
    	return "#" + Long.toHexString(id);
    }
    
    public long getLocalObjectID(){
    	return id & LOCAL_ID_MASK;
    }

    public String getLocalHexID(boolean prefix){
    	String hexID;

    	hexID = Long.toHexString(getLocalObjectID());
    	if (prefix)
    		hexID = "#" + hexID;
    	
    	return hexID;
    }
    
    public long getOSpaceID(){
    	return id >>> 24;
    }

    //
    // java overrides
    //
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high and low 32 bits together, consistent with equals, which compares only id.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectID other = (ObjectID) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
