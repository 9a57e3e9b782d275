/*
 * Edits a date feature whose value is text of the form "D/year/month/day:hour:minute:second",
 * shown as 12-hour time fields plus month, day and year. The two static helpers convert between
 * that text and field values: parseDateValueString splits the text into a DateInfo, and
 * createFormattedDateStringFromFields builds it back from raw field input. createDialogArea builds
 * the widgets and then calls initFields, which fills them from the feature's current value, or
 * from the current local time when the value is missing or does not parse. saveFeature rebuilds
 * the text from the widgets and writes it with OScriptModelUtils.setFeature.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.OScriptModelUtils;

import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for editing a date feature.
 */
public class EditDateFeatureDialog extends AbstractEditFeatureDialog {
	
	/**
	 * Plain holder for the six numbers parsed from a date value; the numbers are not
	 * range-checked.
	 */
	public static class DateInfo {
		public int year;
		public int month;
		public int day;
		public int hour;
		public int minute;
		public int second;
	}
	
	/**
	 * Only unsigned decimal digits are captured, and matches() requires the whole string to fit,
	 * so leading or trailing text is rejected.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("D/(\\d+)/(\\d+)/(\\d+)\\:(\\d+)\\:(\\d+)\\:(\\d+)");

	/**
	 * Combo index is month minus one, so index 0 is month 1 in the stored text.
	 */
	private static final String[] MONTH_COMBO_CONTENTS = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

	/**
	 * Indexes into the AM/PM combo, so they must match the item order set in createDialogArea.
	 */
	private static final int AM = 0;
	private static final int PM = 1;
	
	/**
	 * Never returns null: a string that does not match, or a digit group too large for an int,
	 * throws IllegalArgumentException instead.
	 */
	public static DateInfo parseDateValueString(final String formattedDateValue) {
		DateInfo retval = null;
		final Matcher matcher = DATE_PATTERN.matcher(formattedDateValue);
		if(matcher.matches()) {
			try {
				retval = new DateInfo();
				retval.year = Integer.parseInt(matcher.group(1));
				retval.month = Integer.parseInt(matcher.group(2));
				retval.day = Integer.parseInt(matcher.group(3));
				retval.hour = Integer.parseInt(matcher.group(4));
				retval.minute = Integer.parseInt(matcher.group(5));
				retval.second = Integer.parseInt(matcher.group(6));
			} catch(NumberFormatException e) {
					throw new IllegalArgumentException();
			}

		} else {
			throw new IllegalArgumentException();
		}
		
		return retval;
	}
	
	/**
	 * Takes raw widget input, with month and AM/PM as zero-based combo indexes and hour in 12-hour
	 * form. It returns the stored text with a 24-hour hour and seconds fixed at 0, and throws
	 * IllegalArgumentException for non-numeric or out-of-range input.
	 */
	public static String createFormattedDateStringFromFields(final String yearFieldVal, final int monthFieldSelection, 
			final String dayFieldVal, final String hourFieldVal, 
			final String minuteFieldVal, final int amPmFieldSelection) {
		// validate the parameters
		int year;
		int month;
		int day;
		int hour;
		int minute;

		try {
			year = Integer.parseInt(yearFieldVal);
			// A selection index of 2 becomes month 3.
			month = monthFieldSelection + 1;
			day = Integer.parseInt(dayFieldVal);
			hour = Integer.parseInt(hourFieldVal);
			minute = Integer.parseInt(minuteFieldVal);
		} catch(NumberFormatException e ) {
			throw new IllegalArgumentException();
		}

		// Hour is checked in 12-hour form, before the AM/PM shift, so only 1 to 12 passes here.
		if(year < 0 || day < 0 || day > 31 || hour < 1 || hour > 12 || minute < 0 || minute > 59) {
			throw new IllegalArgumentException();
		}

		// the hour is validated, so we adjust it based on the AM/PM input
		if(amPmFieldSelection == PM) {
			// Examples: 3 PM becomes 15, 12 PM stays 12, 12 AM becomes 0, and 9 AM stays 9.
			if(hour != 12) {
				hour += 12;
			}
		} else {
			if(hour == 12) {
				hour = 0;
			}
		}

		// the seconds field is currently unsupported by the UI, so we force it to be zero
		final String formattedString = "D/" + year + "/" + month + "/" + day + ":" + hour + ":" + minute + ":0";

		return formattedString;
	}

	
	// dialog components
	private Text fHourBox;
	private Text fMinuteBox;
	private Combo fAmPmCombo;
	
	private Combo fMonthCombo;
	private Text fDayBox;
	private Text fYearBox;
	
	/**
	 * Constructs a new EditDateFeatureDialog.
	 * 
	 * @param parentShell the parent shell
	 * @param feature the feature to edit
	 */
	public EditDateFeatureDialog(Shell parentShell, IFeature feature) {
		super(parentShell, feature);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		GridData gridData;
		Label label;
		
		// Nine columns put all nine controls on one row: hour, colon, minute, AM/PM, comma, month,
		// day, comma, year.
		layout.numColumns = 9;
		area.setLayout(layout);
		
		// hour text box
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumWidth = 24;
		
		fHourBox = new Text(area, SWT.SINGLE | SWT.BORDER);
		fHourBox.setLayoutData(gridData);
		// Two characters for hour, minute and day; the year box allows four.
		fHourBox.setTextLimit(2);
		
		// colon label
		label = new Label(area, SWT.CENTER);
		label.setText(":");
		
		// minute text box
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumWidth = 24;
		
		fMinuteBox = new Text(area, SWT.SINGLE | SWT.BORDER);
		fMinuteBox.setLayoutData(gridData);
		fMinuteBox.setTextLimit(2);
		
		// am/pm combo
		fAmPmCombo = new Combo(area, SWT.READ_ONLY);
		fAmPmCombo.setItems(new String[] {"AM", "PM"});
		fAmPmCombo.select(AM);
		
		// comma label
		label = new Label(area, SWT.CENTER);
		label.setText(",");
		
		// month combo box
		fMonthCombo = new Combo(area, SWT.READ_ONLY);
		fMonthCombo.setItems(MONTH_COMBO_CONTENTS);
		fMonthCombo.select(0);
		
		// day text box
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumWidth = 24;
		
		fDayBox = new Text(area, SWT.SINGLE | SWT.BORDER);
		fDayBox.setLayoutData(gridData);
		fDayBox.setTextLimit(2);
		
		// comma label
		label = new Label(area, SWT.CENTER);
		label.setText(",");
		
		// year text box
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumWidth = 36;
		
		fYearBox = new Text(area, SWT.SINGLE | SWT.BORDER);
		fYearBox.setLayoutData(gridData);
		fYearBox.setTextLimit(4);
		
		// The fields are still filled below, so a read-only dialog shows the value without
		// allowing edits.
		if(fReadOnly) {
			fHourBox.setEnabled(false);
			fMinuteBox.setEnabled(false);
			fAmPmCombo.setEnabled(false);
			fMonthCombo.setEnabled(false);
			fDayBox.setEnabled(false);
			fYearBox.setEnabled(false);
		}
		
		// This must run after the widgets exist, because it writes into them.
		initFields();
		
		return area;
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.weldero.oclipse.ui.dialogs.AbstractEditFeatureDialog#saveFeature()
	 */
	@Override
	protected boolean saveFeature() {
		// Any invalid input shows an error and returns false; otherwise the result of setFeature
		// is returned.
		boolean ok = true;

		try {
			String formattedString = createFormattedDateStringFromFields();
			ok = OScriptModelUtils.setFeature(fFeature, formattedString);
		} catch(IllegalArgumentException e) {
			ok = false;
			MessageDialog.openError(getShell(), "Save Date Feature", "The date you entered is not valid.");
		}
		
		return ok;
	}

	private String createFormattedDateStringFromFields() {
		final String formattedString = createFormattedDateStringFromFields(fYearBox.getText(), fMonthCombo.getSelectionIndex(), fDayBox.getText(), fHourBox.getText(), fMinuteBox.getText(), fAmPmCombo.getSelectionIndex());

		return formattedString;
	}

	/**
	 * A null value, or one that does not parse, falls back to the current local date and time.
	 */
	private void initFields() {
		final String dateValue = fFeature.getValue();
		
		boolean validDate = false;
		if(dateValue != null) {
			try {
				final DateInfo dateInfo = parseDateValueString(dateValue);
				if(dateInfo != null) {
					setDateFields(dateInfo.year, dateInfo.month, dateInfo.day, dateInfo.hour, dateInfo.minute);
					validDate = true;
				} 
				// else we do nothing...validDate is already false...drop out of the try/catch statement and set the defaults
				
			} catch(IllegalArgumentException e) {
				// we do nothing...validDate is already false...drop out of the try/catch statement and set the defaults
			}
		}
		
		if(!validDate) {
			setDefaultDateValue();
		}
	}
	
	
	private void setDefaultDateValue() {
		final GregorianCalendar cal = new GregorianCalendar();
		// Calendar months are zero-based, hence the +1; HOUR_OF_DAY is 0 to 23 and setDateFields
		// converts it to 12-hour form.
		setDateFields(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH) + 1, cal.get(GregorianCalendar.DAY_OF_MONTH), cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE));
	}
	
	
	/**
	 * Takes a 1-based month and a 24-hour hour. Example hours: 0 shows as 12 AM, 12 as 12 PM, 13
	 * as 1 PM, and 11 as 11 AM.
	 */
	private void setDateFields(final int year, final int month, final int day, int hour, final int minute) {
		fYearBox.setText(String.valueOf(year));
		fMonthCombo.select(month - 1);
		fDayBox.setText(String.valueOf(day));
		
		if(hour > 11) {
			fAmPmCombo.select(PM);
			if(hour > 12) {
				hour -= 12;
			}
		} else {
			fAmPmCombo.select(AM);
			if(hour == 0) {
				hour = 12;
			}
		}
		
		fHourBox.setText(String.valueOf(hour));
		
		String minuteString = String.valueOf(minute);
		// Pads single-digit minutes, so 5 is shown as "05".
		if(minute < 10) {
			minuteString = "0" + minuteString;
		}
		fMinuteBox.setText(minuteString);
	}
	
}
