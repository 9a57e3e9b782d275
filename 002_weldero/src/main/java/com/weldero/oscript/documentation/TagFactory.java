/*
 * Chooses the tag class from the first word of the text, compared in lower case. Any word starting
 * with @param (including @param** or @paramfeature) gives Param, and @returnfeature words give
 * ReturnFeature. Exactly @return gives Return, and anything else gives a plain Tag. The parsers
 * return null when their pattern fails.
 */
package com.weldero.oscript.documentation;

import com.weldero.oscript.documentation.tags.Param;
import com.weldero.oscript.documentation.tags.Return;
import com.weldero.oscript.documentation.tags.ReturnFeature;

public class TagFactory
{
	public static Tag newTag(String text)
	{
		String prefix = text.trim().split("\\s+", 2)[0].toLowerCase();
		if( prefix.startsWith("@param") )
			return Param.fromText(text);
		else if( prefix.startsWith("@returnfeature") )
			return ReturnFeature.fromText(text);
		else if( prefix.equals("@return") )
			return Return.fromText(text);
		else
			return new Tag(text);			
	}
}
