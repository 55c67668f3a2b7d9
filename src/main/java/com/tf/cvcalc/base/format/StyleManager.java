package com.tf.cvcalc.base.format;

import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Reads the value of text typed into a cell: numbers (with thousands
 * separators, currency sign, exponent, parentheses for negatives), percents,
 * dates and times (as serial numbers of the 1900 date system) and, on request,
 * the booleans TRUE and FALSE (1 and 0).
 */
public class StyleManager {
	private static final String[] DATE_PATTERNS = {
		"M/d/yyyy", "M/d/yy", "yyyy-M-d", "yyyy/M/d", "d-MMM-yyyy", "d-MMM-yy", "d MMM yyyy",
		"MMM d, yyyy", "MMMM d, yyyy", "MMMM d yyyy", "MMM d yyyy", "d-MMMM-yyyy", "M/d", "d-MMM", "MMM d", "MMM-yy", "MMMM-yy"
	};
	private static final String[] TIME_PATTERNS = { "H:mm", "H:mm:ss", "h:mm a", "h:mm:ss a", "h a" };

	private FormatSet formatSet;

	public StyleManager(FormatSet formatSet) {
		this.formatSet = formatSet;
	}

	/**
	 * Reads a number, percent, date or time; booleans too when
	 * <code>acceptBooleans</code> is set.
	 * @throws NumberFormatException when the text is none of these
	 */
	public final double parse(String text, boolean acceptBooleans) throws NumberFormatException {
		return parseValue(text, acceptBooleans, Locale.getDefault());
	}

	/**
	 * Reads a number, percent, date or time; with <code>boolWithDate</code> also
	 * TRUE and FALSE.
	 * @throws NumberFormatException when the text is none of these
	 */
	public final double parseValue(String text, boolean boolWithDate) throws NumberFormatException {
		return parseValue(text, boolWithDate, Locale.getDefault());
	}

	final double parseValue(String text, boolean acceptBooleans, Locale locale) throws NumberFormatException {
		if (text == null)
			throw new NumberFormatException("null");
		String s = text.trim();
		if (s.length() == 0)
			throw new NumberFormatException(text);
		if (acceptBooleans) {
			if (s.equalsIgnoreCase("TRUE"))
				return 1;
			if (s.equalsIgnoreCase("FALSE"))
				return 0;
		}
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
		Double number = parseNumber(s, symbols.getDecimalSeparator(), symbols.getGroupingSeparator(),
				symbols.getCurrencySymbol());
		if (number != null)
			return number.doubleValue();
		if (s.indexOf(symbols.getGroupingSeparator()) < 0) {
			try {
				return formatSet.parseNumber(s, false);
			} catch (NumberFormatException e) {
				// not a number in the locale's notation either: try a date
			}
		}
		Double date = parseDateTime(s, locale);
		if (date != null)
			return date.doubleValue();
		throw new NumberFormatException(text);
	}

	/** Reads a number with optional sign, parentheses, currency, grouping, exponent and percent sign. */
	private static Double parseNumber(String s, char decimal, char group, String currency) {
		boolean negative = false;
		int percent = 0;
		if (s.startsWith("(") && s.endsWith(")")) {
			negative = true;
			s = s.substring(1, s.length() - 1).trim();
		}
		while (s.endsWith("%")) {
			percent++;
			s = s.substring(0, s.length() - 1).trim();
		}
		if (s.startsWith("-") || s.startsWith("+")) {
			negative ^= s.charAt(0) == '-';
			s = s.substring(1).trim();
		}
		if (s.startsWith("$"))
			s = s.substring(1).trim();
		else if (currency != null && currency.length() > 0 && s.startsWith(currency))
			s = s.substring(currency.length()).trim();
		if (s.startsWith("-") && !negative) {
			negative = true;
			s = s.substring(1).trim();
		}
		if (s.length() == 0)
			return null;
		// digits with thousands separators in groups of three before the decimal separator
		StringBuffer plain = new StringBuffer();
		int i = 0;
		int digitsInGroup = 0;
		boolean grouped = false;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c)) {
				plain.append(c);
				digitsInGroup++;
			} else if (c == group && plain.length() > 0 && (grouped ? digitsInGroup == 3 : digitsInGroup <= 3)) {
				grouped = true;
				digitsInGroup = 0;
			} else {
				break;
			}
		}
		if (grouped && digitsInGroup != 3)
			return null;
		if (i < s.length() && s.charAt(i) == decimal) {
			plain.append('.');
			for (i++; i < s.length() && Character.isDigit(s.charAt(i)); i++)
				plain.append(s.charAt(i));
		}
		if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E') && !grouped) {
			int start = i;
			StringBuffer exp = new StringBuffer("E");
			i++;
			if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-'))
				exp.append(s.charAt(i++));
			int digits = 0;
			for (; i < s.length() && Character.isDigit(s.charAt(i)); i++, digits++)
				exp.append(s.charAt(i));
			if (digits == 0)
				i = start;
			else
				plain.append(exp);
		}
		if (i != s.length() || plain.length() == 0 || plain.toString().equals("."))
			return null;
		double value;
		try {
			value = Double.parseDouble(plain.toString());
		} catch (NumberFormatException e) {
			return null;
		}
		for (int p = 0; p < percent; p++)
			value /= 100;
		return new Double(negative ? -value : value);
	}

	/** Reads a date, a time or a date followed by a time, as a serial number of the 1900 system. */
	private Double parseDateTime(String s, Locale locale) {
		for (int t = 0; t < TIME_PATTERNS.length; t++) {
			Double time = parseTime(s, TIME_PATTERNS[t], locale);
			if (time != null)
				return time;
		}
		for (int d = 0; d < DATE_PATTERNS.length; d++) {
			Double date = parseDate(s, DATE_PATTERNS[d], locale);
			if (date != null)
				return date;
			for (int t = 0; t < TIME_PATTERNS.length; t++) {
				int split = s.lastIndexOf(' ');
				while (split > 0) {
					Double day = parseDate(s.substring(0, split).trim(), DATE_PATTERNS[d], locale);
					Double time = day == null ? null : parseTime(s.substring(split + 1).trim(), TIME_PATTERNS[t], locale);
					if (day != null && time != null)
						return new Double(day.doubleValue() + time.doubleValue());
					split = s.lastIndexOf(' ', split - 1);
				}
			}
		}
		return null;
	}

	private static Double parseDate(String s, String pattern, Locale locale) {
		Date date = parseWhole(s, pattern, locale);
		if (date == null && !locale.equals(Locale.US))
			date = parseWhole(s, pattern, Locale.US);
		if (date == null)
			return null;
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		if (pattern.indexOf('y') < 0)
			year = LocalDate.now(ZoneId.systemDefault()).getYear();
		int day = pattern.indexOf('d') < 0 ? 1 : cal.get(Calendar.DAY_OF_MONTH);
		LocalDate local = LocalDate.of(year, cal.get(Calendar.MONTH) + 1, day);
		if (local.getYear() < 1900)
			return null;
		return new Double(FormatSet.toSerial(local, 0));
	}

	private static Double parseTime(String s, String pattern, Locale locale) {
		Date date = parseWhole(s, pattern, Locale.US);
		if (date == null)
			return null;
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		int seconds = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
		return new Double(seconds / 86400.0);
	}

	private static Date parseWhole(String s, String pattern, Locale locale) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setLenient(false);
		Calendar start = new GregorianCalendar(1930, Calendar.JANUARY, 1);
		format.set2DigitYearStart(start.getTime());
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(s, pos);
		if (date == null || pos.getIndex() != s.length())
			return null;
		return date;
	}
}
