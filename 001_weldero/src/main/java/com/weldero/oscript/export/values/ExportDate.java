package com.weldero.oscript.export.values;

import com.weldero.oclipse.model.oscript.IOScriptValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats a date value.  In OS, date's have the form: D/YYYY/MM/DD:HH:MM:SS, but in OScript the format must be: YYYY-MM-DDTHH:MM:SS
 */
public class ExportDate extends ExportValue {
	public ExportDate(IOScriptValue value) {
		super(value);
	}
	private String formatDate(String oscriptDateString) throws ParseException {
		// Single-letter input fields accept unpadded numbers; the output pads month, day, hour,
		// minute and second to two digits.
		DateFormat inputDateFormat = new SimpleDateFormat("'D'/y/M/d:H:m:s");
    	DateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	Date date = inputDateFormat.parse(oscriptDateString);
    	return outputDateFormat.format(date);
	}
	public String toString() {
		try {
			String valueString = formatDate (value.getValueString());
			return valueString;
		} catch(ParseException px) {
			// An unparseable date is fatal rather than skipped.
			throw new Error("Invalid date format from object", px);
		}
	}
}
