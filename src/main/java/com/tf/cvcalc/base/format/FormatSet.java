/*
 * Turns cell values into display text through Excel-style number format codes, and keeps those
 * codes by id. formatValue splits a code into sections with splitSections and picks one by the
 * value's sign, zero or bracketed condition. It hands that section to Section, which tokenizes it,
 * classifies it in analyse and then writes general, date and time, fraction, scientific or plain
 * digits; the last two go through emit. getFormatType, getDecimals and applyRounding read the same
 * analysis of a code's first section, text values go through formatText, and booleans ignore the
 * code. The id table starts with the built-in codes and grows through definePattern, while toDate,
 * toSerial and weekday convert day numbers of the 1900 and 1904 systems.
 */
package com.tf.cvcalc.base.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The workbook's number formatter and its set of number format codes by id
 * (the built-in ids 0-49 and the custom ones the {@link FormatRegistry} adds).
 * It turns a value into the text a cell shows through an Excel number format
 * code: General, fixed decimals, thousands separators, percent, scientific,
 * fractions, dates and times in the workbook's date system (0 = 1900, 1 = 1904),
 * literal text, colours and conditions, and up to four sections for positive,
 * negative, zero and text values.
 */
public class FormatSet {
	/** First id of a custom number format. */
	public static final int FIRST_CUSTOM_ID = 164;

	/**
	 * The array index is the format id, so the 50 entries cover ids 0 to 49. The null entries at
	 * 23 to 36 are ids with no code: the constructor skips them, so hasPattern is false for them
	 * and getPattern falls back to General.
	 */
	private static final String[] BUILT_IN = {
		"General", "0", "0.00", "#,##0", "#,##0.00",
		"\"$\"#,##0_);(\"$\"#,##0)", "\"$\"#,##0_);[Red](\"$\"#,##0)",
		"\"$\"#,##0.00_);(\"$\"#,##0.00)", "\"$\"#,##0.00_);[Red](\"$\"#,##0.00)",
		"0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??",
		"m/d/yyyy", "d-mmm-yy", "d-mmm", "mmm-yy", "h:mm AM/PM", "h:mm:ss AM/PM",
		"h:mm", "h:mm:ss", "m/d/yyyy h:mm",
		null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		"#,##0_);(#,##0)", "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)", "#,##0.00_);[Red](#,##0.00)",
		"_(* #,##0_);_(* (#,##0);_(* \"-\"_);_(@_)",
		"_(\"$\"* #,##0_);_(\"$\"* (#,##0);_(\"$\"* \"-\"_);_(@_)",
		"_(* #,##0.00_);_(* (#,##0.00);_(* \"-\"??_);_(@_)",
		"_(\"$\"* #,##0.00_);_(\"$\"* (#,##0.00);_(\"$\"* \"-\"??_);_(@_)",
		"mm:ss", "[h]:mm:ss", "mm:ss.0", "##0.0E+0", "@"
	};

	/**
	 * These fixed codes are always formatted with '.' and ',' whatever the locale, so the date and
	 * time texts of the formula bar do not depend on the user's separators.
	 */
	private static final String DATE_PATTERN = "m/d/yyyy";
	private static final String TIME_PATTERN = "h:mm:ss AM/PM";
	private static final String DATE_TIME_PATTERN = "m/d/yyyy h:mm:ss AM/PM";

	/** Format codes by id (Integer to String). */
	private Hashtable patterns = new Hashtable();

	/**
	 * Only the non-null built-in codes are stored, so the Hashtable's keys are exactly the ids
	 * that have a code until definePattern adds more.
	 */
	public FormatSet() {
		for (int i = 0; i < BUILT_IN.length; i++) {
			if (BUILT_IN[i] != null)
				patterns.put(new Integer(i), BUILT_IN[i]);
		}
	}

	// ---------------------------------------------------------------- format ids

	/** Returns the format code with the given id; an unknown id is General. */
	final String getPattern(int id) {
		// An unknown id, including a null slot of BUILT_IN, yields "General" instead of null, so
		// callers can always split the result.
		String pattern = (String) patterns.get(new Integer(id));
		return pattern == null ? BUILT_IN[0] : pattern;
	}

	/** Returns true when a format code is known under the given id. */
	final boolean hasPattern(int id) {
		return patterns.containsKey(new Integer(id));
	}

	/** Records a format code under an id. */
	final void definePattern(int id, String pattern) {
		// An existing id is overwritten. FormatRegistry.intern calls this with a fresh id from 164
		// upwards, so built-in codes stay as they are.
		patterns.put(new Integer(id), pattern);
	}

	// ---------------------------------------------------------------- formatting

	/** Formats a text value with the text section of a format code. */
	public final char[] format(String pattern, String text) {
		return formatText(pattern, text).toCharArray();
	}

	/** Formats a boolean value: TRUE or FALSE, whatever the number format. */
	public final char[] format(String pattern, boolean value) {
		// The code is not read at all, so even a text or date format shows a boolean as TRUE or
		// FALSE.
		return (value ? "TRUE" : "FALSE").toCharArray();
	}

	/** Formats a number with a format code, dates in the given date system (0 = 1900, 1 = 1904). */
	public final char[] format(String pattern, double value, int dateSystem) {
		// The separators are fixed to '.' and ','; the locale's own separators are not used here.
		return formatValue(pattern, value, dateSystem, '.', ',').toCharArray();
	}

	/** Formats a date serial number as a short date (m/d/yyyy). */
	public final String formatDate(double value, int dateSystem) {
		return formatValue(DATE_PATTERN, value, dateSystem, '.', ',');
	}

	/** Formats the time part of a date serial number as the formula bar shows it (h:mm:ss AM/PM). */
	public final String formatTime(double value, int dateSystem) {
		return formatValue(TIME_PATTERN, value, dateSystem, '.', ',');
	}

	/** Formats a date serial number as date and time (m/d/yyyy h:mm:ss AM/PM). */
	public final String formatDateTime(double value, int dateSystem) {
		return formatValue(DATE_TIME_PATTERN, value, dateSystem, '.', ',');
	}

	/** Returns the kind of a format code, one of the {@link FormatTypes} constants. */
	public final int getFormatType(String pattern) {
		// Only the first section decides, and the order of the tests matters. "m/d/yyyy h:mm" has
		// both date and time and gives DATE_TIME; "@" has text and no digit placeholders and gives
		// TEXT; "0.00E+00" is SCIENTIFIC before any other check; "0.00%" is PERCENT; "#,##0.00"
		// reaches the grouping test and gives GROUPED.
		Section section = new Section(firstSection(pattern));
		if (section.general)
			return FormatTypes.GENERAL;
		if (section.date || section.time)
			return section.date && section.time ? FormatTypes.DATE_TIME : section.date ? FormatTypes.DATE : FormatTypes.TIME;
		if (section.text && section.placeholders == 0)
			return FormatTypes.TEXT;
		if (section.exponent)
			return FormatTypes.SCIENTIFIC;
		if (section.fraction)
			return FormatTypes.FRACTION;
		if (section.percent > 0)
			return FormatTypes.PERCENT;
		if (section.grouping)
			return FormatTypes.GROUPED;
		return FormatTypes.NUMBER;
	}

	/**
	 * Returns the number of decimals a format code rounds to: -1 when it does not
	 * round (General, dates, text), -2 when it rounds otherwise (percent, scaled,
	 * scientific, fraction; see {@link #applyRounding}).
	 */
	final int getDecimals(String pattern) {
		// "#,##0.00" gives 2, and "0.00%" gives -2 because its digits are scaled by 100 before
		// rounding. "@" and a code made only of literal text have no placeholders and give -1.
		Section section = new Section(firstSection(pattern));
		if (section.general || section.date || section.time || section.placeholders == 0)
			return -1;
		if (section.exponent || section.fraction || section.percent > 0 || section.scale > 0)
			return -2;
		return section.fracDigits;
	}

	/** Rounds a value to what the format with the given id shows of it. */
	public final double applyRounding(int formatId, double value) {
		// The rounding repeats the steps the section's formatter takes, so the value equals what
		// the cell shows, only without the text around it.
		Section section = new Section(firstSection(getPattern(formatId)));
		if (section.general || section.date || section.time || section.placeholders == 0)
			return value;
		double abs = Math.abs(value);
		double sign = value < 0 ? -1 : 1;
		// Example with "# ?/?" and 2.3: fractionOf finds whole 2 and the best fraction 2/7 with
		// denominators up to 9. The value becomes 2 + 2/7, about 2.2857.
		if (section.fraction) {
			long[] f = section.fractionOf(abs);
			return sign * (f[0] + (f[2] == 0 ? 0 : (double) f[1] / f[2]));
		}
		if (section.exponent) {
			// A zero value is returned here because the logarithm in exponentOf has no finite
			// result for zero.
			if (abs == 0)
				return 0;
			// Example with "0.00E+00" and 12345: the exponent is 4, so the mantissa 1.2345 rounds
			// to 1.23. Moving the point back gives 12300.
			int exp = section.exponentOf(abs);
			BigDecimal mantissa = toDecimal(abs).movePointLeft(exp).setScale(section.fracDigits, RoundingMode.HALF_UP);
			return sign * mantissa.movePointRight(exp).doubleValue();
		}
		// Each '%' multiplies by 100 and each scaling comma divides by 1000. With "#,##0," the
		// value 1234567 becomes 1234.567…, rounds to 1235 and is divided back to about 1235000.
		double factor = Math.pow(100, section.percent) / Math.pow(1000, section.scale);
		BigDecimal shown = toDecimal(abs * factor).setScale(section.fracDigits, RoundingMode.HALF_UP);
		return sign * shown.doubleValue() / factor;
	}

	// ---------------------------------------------------------------- parsing

	/**
	 * Parses a number written with the locale's separators (and, unless
	 * <code>javaLocaleOnly</code>, also in US notation).
	 * @throws NumberFormatException if the whole text is not a number
	 */
	public final double parseNumber(String text, boolean javaLocaleOnly) throws NumberFormatException {
		// The text is trimmed first, so surrounding spaces never make it fail. When javaLocaleOnly
		// is false, text the default locale rejects gets a second try in US notation, where '.' is
		// the decimal point.
		String s = text.trim();
		Number n = parseWith(NumberFormat.getNumberInstance(), s);
		if (n == null && !javaLocaleOnly)
			n = parseWith(NumberFormat.getNumberInstance(Locale.US), s);
		if (n == null)
			throw new NumberFormatException(text);
		return n.doubleValue();
	}

	/**
	 * Parses typed text (number, percent, currency, date, time or boolean) with
	 * the separators of the given locale and stores the value in the result.
	 * @throws NumberFormatException if the text is no value
	 */
	public final void parseFormatted(Locale locale, FormatParseResult result, String text, boolean javaLocaleOnly)
			throws NumberFormatException {
		// The given locale is tried first, or the default locale when it is null. Only when that
		// throws and javaLocaleOnly is false is the text parsed again in US notation. A failure of
		// the second try propagates to the caller.
		StyleManager parser = new StyleManager(this);
		try {
			result.value = parser.parseValue(text, true, locale == null ? Locale.getDefault() : locale);
		} catch (NumberFormatException e) {
			if (javaLocaleOnly)
				throw e;
			result.value = parser.parseValue(text, true, Locale.US);
		}
	}

	private static Number parseWith(NumberFormat nf, String s) {
		ParsePosition pos = new ParsePosition(0);
		Number n = nf.parse(s, pos);
		// Demanding that the parse position reach the end rejects text such as "12abc", which
		// NumberFormat would otherwise read as 12. An empty string is rejected as well.
		if (n == null || pos.getIndex() != s.length() || s.length() == 0)
			return null;
		return n;
	}

	// ---------------------------------------------------------------- engine

	/** Formats a text value: the fourth section, or a single text section, replaces '@' with the text. */
	final String formatText(String pattern, String text) {
		// Only a fourth section, or a code made of a single section that contains '@', formats
		// text. With any other code, such as "0.00" or a code of two or three sections, the text
		// comes back unchanged.
		Vector sections = splitSections(pattern);
		String section = null;
		if (sections.size() >= 4)
			section = (String) sections.elementAt(3);
		else if (sections.size() == 1 && new Section((String) sections.elementAt(0)).text)
			section = (String) sections.elementAt(0);
		if (section == null)
			return text;
		StringBuffer sb = new StringBuffer();
		Vector tokens = tokenize(section);
		for (int i = 0; i < tokens.size(); i++) {
			Token t = (Token) tokens.elementAt(i);
			// Example: the code @" kg" with the text 5 gives "5 kg". ELAPSED tokens add nothing
			// here.
			if (t.kind == Token.CHAR && t.c == '@')
				sb.append(text);
			else if (t.kind == Token.LITERAL)
				sb.append(t.text);
			else if (t.kind == Token.CHAR)
				sb.append(t.c);
		}
		return sb.toString();
	}

	/** Formats a number with a format code. */
	final String formatValue(String pattern, double value, int dateSystem, char decimal, char group) {
		// NaN and infinities cannot be formatted, so they show the error text.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return "#NUM!";
		Vector sections = splitSections(pattern);
		int count = Math.min(sections.size(), 4);
		Section chosen = null;
		boolean signed = true;
		Section first = new Section((String) sections.elementAt(0));
		Section second = count > 1 ? new Section((String) sections.elementAt(1)) : null;
		// A condition in the first or second section switches to conditional choice. Up to three
		// sections are tried in order, and the first one without a condition or whose condition
		// holds is used. With "[>100]0;[<0]0.0" the value 50 matches neither, so it is shown as
		// General, "50".
		if (first.condition != null || (second != null && second.condition != null)) {
			// conditional sections: the first whose condition holds, else the next without one
			for (int i = 0; i < Math.min(count, 3) && chosen == null; i++) {
				Section s = i == 0 ? first : i == 1 ? second : new Section((String) sections.elementAt(i));
				if (s.condition == null || s.matches(value))
					chosen = s;
			}
			if (chosen == null)
				return general(value, decimal);
			// the second section of a conditional code shows negative values without their sign
			signed = chosen != second;
		} else if (value < 0 && count >= 2) {
			// Without conditions, a negative value uses the second section with its sign removed,
			// so that section supplies any sign itself. Example: "0.0;(0.0)" with -2.5 gives
			// "(2.5)". With a single section the sign is kept and the formatter writes '-'.
			chosen = second;
			signed = false;
		} else if (value == 0 && count >= 3) {
			// Zero uses the third section only when there are at least three; with two sections
			// zero goes to the first. A fourth, text section is never chosen for a number.
			chosen = new Section((String) sections.elementAt(2));
		} else {
			chosen = first;
		}
		// An empty section hides the value: ";;;" shows nothing for every number, and "0;;" shows
		// nothing for negatives and zero.
		if (chosen.tokens.size() == 0)
			return "";
		return chosen.format(signed ? value : Math.abs(value), dateSystem, decimal, group);
	}

	private static String firstSection(String pattern) {
		// splitSections always returns at least one element, because its last step adds the
		// remaining buffer, so element 0 exists even for an empty code.
		return (String) splitSections(pattern).elementAt(0);
	}

	/** Splits a format code into its sections at the ';' outside quotes and brackets. */
	static Vector splitSections(String pattern) {
		Vector sections = new Vector();
		if (pattern == null)
			pattern = "General";
		StringBuffer sb = new StringBuffer();
		boolean quoted = false;
		boolean bracket = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// A backslash outside quotes copies the next character along with it, so an escaped
			// ';' does not split the code. tokenize later turns the pair into a literal.
			if (c == '\\' && !quoted && i + 1 < pattern.length()) {
				sb.append(c).append(pattern.charAt(++i));
				continue;
			}
			// Quotes are only recognised outside brackets and brackets only outside quotes, so a
			// ';' inside "a;b" or inside a bracket stays part of the section.
			if (c == '"' && !bracket)
				quoted = !quoted;
			else if (c == '[' && !quoted)
				bracket = true;
			else if (c == ']' && !quoted)
				bracket = false;
			// The separating ';' itself is dropped. A trailing ';' leaves an empty last section,
			// which formatValue shows as an empty string.
			if (c == ';' && !quoted && !bracket) {
				sections.addElement(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		sections.addElement(sb.toString());
		return sections;
	}

	/** A piece of a format section: a literal text, a format character or a bracketed elapsed-time part. */
	private static final class Token {
		/**
		 * For LITERAL, text is the shown text and c the character that opened it; a null text
		 * marks a condition. For CHAR, c is one format character. For ELAPSED, c is the first
		 * letter in lower case and text the whole lower-case run, e.g. [hh] gives 'h' and "hh".
		 */
		static final int LITERAL = 0;
		static final int CHAR = 1;
		static final int ELAPSED = 2;
		int kind;
		char c;
		String text;

		Token(int kind, char c, String text) {
			this.kind = kind;
			this.c = c;
			this.text = text;
		}
	}

	/** Splits a section into literals, format characters and elapsed-time parts; colours are dropped. */
	private static Vector tokenize(String section) {
		Vector tokens = new Vector();
		int n = section.length();
		for (int i = 0; i < n; i++) {
			char c = section.charAt(i);
			switch (c) {
			case '"': {
				// A missing closing quote makes the literal run to the end of the section. Setting
				// i to end lets the loop's increment skip the closing quote.
				int end = section.indexOf('"', i + 1);
				if (end < 0)
					end = n;
				tokens.addElement(new Token(Token.LITERAL, c, section.substring(i + 1, end)));
				i = end;
				break;
			}
			case '\\':
				// A backslash at the very end of a section is dropped with nothing shown.
				if (i + 1 < n)
					tokens.addElement(new Token(Token.LITERAL, c, String.valueOf(section.charAt(++i))));
				break;
			case '_':
				// a space as wide as the next character
				i++;
				// The character after '_' is consumed and shown as one space, so "_)" pads a
				// positive number where a negative one shows ')'.
				tokens.addElement(new Token(Token.LITERAL, c, " "));
				break;
			case '*':
				// fill with the next character: nothing to fill in plain text
				i++;
				// The repeat character after '*' is consumed and nothing is written.
				break;
			case '[': {
				int end = section.indexOf(']', i + 1);
				if (end < 0)
					end = n;
				String inside = section.substring(i + 1, end);
				String lower = inside.toLowerCase();
				// [h], [mm] or [SS] become elapsed-time parts, read case-insensitively; a mixed
				// run such as [hm] is not one.
				if (lower.length() > 0 && (lower.matches("h+") || lower.matches("m+") || lower.matches("s+"))) {
					tokens.addElement(new Token(Token.ELAPSED, lower.charAt(0), lower));
				} else if (inside.startsWith("$")) {
					// A currency bracket shows the text after '$' up to the first '-', so [$USD]
					// shows "USD". Any other bracket that is not a condition, such as a colour
					// name, adds no token.
					int dash = inside.indexOf('-');
					tokens.addElement(new Token(Token.LITERAL, c, dash < 0 ? inside.substring(1) : inside.substring(1, dash)));
				} else if (inside.length() > 0 && "<>=".indexOf(inside.charAt(0)) >= 0) {
					tokens.addElement(new Token(Token.LITERAL, '[', null)); // condition marker, not shown
				}
				i = end;
				break;
			}
			default:
				// Every other character, including digits, letters, spaces and punctuation,
				// becomes a CHAR token that analyse and the formatters interpret.
				tokens.addElement(new Token(Token.CHAR, c, null));
			}
		}
		// drop the condition markers
		for (int i = tokens.size() - 1; i >= 0; i--) {
			// Walking backwards keeps removeElementAt from shifting tokens that have not been
			// visited yet. The condition's text survives in Section.condition, which the
			// constructor reads straight from the source.
			Token t = (Token) tokens.elementAt(i);
			if (t.kind == Token.LITERAL && t.text == null)
				tokens.removeElementAt(i);
		}
		return tokens;
	}

	private static boolean isPlaceholder(char c) {
		return c == '0' || c == '#' || c == '?';
	}

	/** One parsed section of a format code. */
	private static final class Section {
		Vector tokens;
		/**
		 * The raw text of the section's condition without brackets, e.g. "<=100", or null when the
		 * section has none.
		 */
		String condition;
		boolean general;
		boolean date;
		boolean time;
		boolean text;
		boolean ampm;
		boolean exponent;
		boolean fraction;
		boolean grouping;
		/**
		 * The number of '%' characters; each one multiplies the value by 100 before rounding.
		 */
		int percent;
		/**
		 * The number of scaling commas; each one divides the value by 1000. "0.0,," gives 2, which
		 * divides by a million.
		 */
		int scale;
		/**
		 * The count of all '0', '#' and '?' characters. intDigits, fracDigits, numDigits and
		 * denDigits split this count by zone, and exponent digits are counted here only.
		 */
		int placeholders;
		int intDigits;
		int fracDigits;
		int numDigits;
		int denDigits;
		/**
		 * The denominator written as digits after '/', such as 16 in "# ?/16", or 0 when the
		 * fraction chooses its own denominator.
		 */
		long fixedDenominator;

		Section(String source) {
			// Each bracket pair is checked, and a later condition replaces an earlier one. An
			// unclosed '[' ends the scan.
			int open = source.indexOf('[');
			while (open >= 0) {
				int close = source.indexOf(']', open);
				if (close < 0)
					break;
				String inside = source.substring(open + 1, close);
				if (inside.length() > 0 && "<>=".indexOf(inside.charAt(0)) >= 0)
					condition = inside;
				open = source.indexOf('[', close);
			}
			tokens = tokenize(source);
			analyse();
		}

		private void analyse() {
			// zone follows the position in the number: '.' moves from integer to decimals, 'E'
			// with a sign to the exponent, and '/' to the denominator after the numerator digits
			// are moved.
			int zone = 0; // 0 integer, 1 decimals, 2 exponent, 3 numerator, 4 denominator
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind == Token.ELAPSED) {
					time = true;
					continue;
				}
				if (t.kind != Token.CHAR)
					continue;
				char c = t.c;
				char lc = Character.toLowerCase(c);
				if (lc == 'g' && matchesWord(i, "general")) {
					general = true;
					// Together with the loop's own increment this skips all seven letters of
					// "general".
					i += 6;
					continue;
				}
				if ((lc == 'a') && (matchesWord(i, "am/pm") || matchesWord(i, "a/p"))) {
					ampm = true;
					time = true;
					// The skip leaves the loop increment to pass the last letter: 4 more for
					// "am/pm" and 2 for "a/p".
					i += matchesWord(i, "am/pm") ? 4 : 2;
					continue;
				}
				if (lc == 'y' || lc == 'd') {
					date = true;
				} else if (lc == 'h' || lc == 's') {
					time = true;
				} else if (lc == 'm') {
					// 'm' is ambiguous, so isMinute decides by its neighbours whether it is a
					// minute or a month.
					if (isMinute(i))
						time = true;
					else
						date = true;
				} else if (c == '@') {
					text = true;
				} else if (isPlaceholder(c)) {
					placeholders++;
					if (zone == 0)
						intDigits++;
					else if (zone == 1)
						fracDigits++;
					else if (zone == 3)
						numDigits++;
					else if (zone == 4)
						denDigits++;
				} else if (c == '.' && zone == 0 && !date && !time) {
					// A '.' counts as the decimal point only in the integer zone and before any
					// date or time letter; in "mm:ss.0" it stays for the sub-second digits of
					// formatDate.
					zone = 1;
				} else if (c == ',' && (zone == 0 || zone == 1)) {
					// A comma between placeholders groups thousands, as in "#,##0". A comma that
					// follows placeholders but precedes no placeholder scales by 1000 instead. A
					// comma after literal text does neither.
					if (prevIsPlaceholderOrComma(i) && nextIsPlaceholder(i))
						grouping = true;
					else if (prevIsPlaceholderOrComma(i))
						scale++;
				} else if (c == '%') {
					percent++;
				} else if ((c == 'E' || c == 'e') && i + 1 < tokens.size() && isSign(i + 1) && placeholders > 0) {
					exponent = true;
					zone = 2;
					i++;
				} else if (c == '/' && placeholders > 0 && zone == 0) {
					// Example "# ??/??": the integer zone first counts 3 placeholders. The run of
					// 2 just before '/' becomes the numerator, leaving 1 integer digit, and the
					// two after '/' are counted as the denominator.
					fraction = true;
					// the last run of placeholders before '/' is the numerator
					int run = 0;
					for (int j = i - 1; j >= 0; j--) {
						Token p = (Token) tokens.elementAt(j);
						if (p.kind == Token.CHAR && isPlaceholder(p.c))
							run++;
						else
							break;
					}
					numDigits = run;
					intDigits -= run;
					zone = 4;
					// a fixed denominator
					StringBuffer digits = new StringBuffer();
					// Digits right after '/' that do not begin with '0' form a fixed denominator,
					// e.g. "?/8" or "# ?/16".
					for (int j = i + 1; j < tokens.size(); j++) {
						Token d = (Token) tokens.elementAt(j);
						if (d.kind == Token.CHAR && Character.isDigit(d.c) && !(d.c == '0' && digits.length() == 0))
							digits.append(d.c);
						else if (d.kind == Token.CHAR && d.c == '0' && digits.length() > 0)
							digits.append(d.c);
						else
							break;
					}
					if (digits.length() > 0)
						fixedDenominator = Long.parseLong(digits.toString());
				}
			}
			// A fixed denominator such as 10 has '0' characters that were counted as denominator
			// placeholders; the reset keeps them from setting the padding width.
			if (fraction && fixedDenominator > 0)
				denDigits = 0;
		}

		private boolean isSign(int i) {
			Token t = (Token) tokens.elementAt(i);
			return t.kind == Token.CHAR && (t.c == '+' || t.c == '-');
		}

		/**
		 * A word matches only across CHAR tokens and case-insensitively, so a quoted or escaped
		 * letter in the middle breaks the match.
		 */
		private boolean matchesWord(int i, String word) {
			if (i + word.length() > tokens.size())
				return false;
			for (int k = 0; k < word.length(); k++) {
				Token t = (Token) tokens.elementAt(i + k);
				if (t.kind != Token.CHAR || Character.toLowerCase(t.c) != word.charAt(k))
					return false;
			}
			return true;
		}

		/**
		 * Commas are skipped backwards, so in "0,," the second comma also sees the '0'. Any
		 * non-CHAR token or a non-placeholder character gives false.
		 */
		private boolean prevIsPlaceholderOrComma(int i) {
			for (int j = i - 1; j >= 0; j--) {
				Token t = (Token) tokens.elementAt(j);
				if (t.kind != Token.CHAR)
					return false;
				if (t.c == ',')
					continue;
				return isPlaceholder(t.c);
			}
			return false;
		}

		private boolean nextIsPlaceholder(int i) {
			if (i + 1 >= tokens.size())
				return false;
			Token t = (Token) tokens.elementAt(i + 1);
			return t.kind == Token.CHAR && isPlaceholder(t.c);
		}

		/** An 'm' means minutes right after an hour part or right before a seconds part. */
		private boolean isMinute(int i) {
			// Looking back over separators and other 'm's, an hour part, or an elapsed [h], makes
			// this a minute; a year, day or seconds letter ends the backward search. Example:
			// "h:mm" gives minutes, while "m/d/yyyy" gives a month.
			for (int j = i - 1; j >= 0; j--) {
				Token t = (Token) tokens.elementAt(j);
				char lc = Character.toLowerCase(t.c);
				if (t.kind == Token.ELAPSED)
					return t.c == 'h';
				if (t.kind != Token.CHAR || lc == 'm')
					continue;
				if (lc == 'h')
					return true;
				if (lc == 'y' || lc == 'd' || lc == 's')
					break;
			}
			// The rest of the current 'm' run is skipped so its own letters do not decide the
			// forward search.
			int j = i;
			while (j < tokens.size() && ((Token) tokens.elementAt(j)).kind == Token.CHAR
					&& Character.toLowerCase(((Token) tokens.elementAt(j)).c) == 'm')
				j++;
			// Looking ahead, a seconds part makes it minutes, as in "mm:ss", and any other date or
			// time letter makes it a month, as in "mmm-yy".
			for (; j < tokens.size(); j++) {
				Token t = (Token) tokens.elementAt(j);
				char lc = Character.toLowerCase(t.c);
				if (t.kind == Token.ELAPSED)
					return t.c == 's';
				if (t.kind != Token.CHAR)
					continue;
				if (lc == 's')
					return true;
				if (lc == 'y' || lc == 'd' || lc == 'h' || lc == 'm')
					return false;
			}
			return false;
		}

		boolean matches(double value) {
			String op;
			String rest;
			// The two-character operators are checked first so that "<=5" is not read as "<" with
			// the limit "=5".
			if (condition.startsWith("<=") || condition.startsWith(">=") || condition.startsWith("<>")) {
				op = condition.substring(0, 2);
				rest = condition.substring(2);
			} else {
				op = condition.substring(0, 1);
				rest = condition.substring(1);
			}
			double limit;
			try {
				limit = Double.parseDouble(rest.trim());
			} catch (NumberFormatException e) {
				// A condition whose limit is not a number never matches, so that section is passed
				// over.
				return false;
			}
			if (op.equals("<"))
				return value < limit;
			if (op.equals("<="))
				return value <= limit;
			if (op.equals(">"))
				return value > limit;
			if (op.equals(">="))
				return value >= limit;
			if (op.equals("<>"))
				return value != limit;
			// "=" and any other leading character compare for equality.
			return value == limit;
		}

		String format(double value, int dateSystem, char decimal, char group) {
			// The order matters: a General section is checked before a date, and a text section
			// without digits shows numbers as General. Fractions are tried before the exponent and
			// plain digits.
			if (general)
				return formatGeneralSection(value, decimal);
			if (date || time)
				return formatDate(value, dateSystem);
			if (placeholders == 0 && text)
				return general(value, decimal); // a text format shows numbers as General
			if (placeholders == 0)
				return literals(value < 0);
			if (fraction)
				return formatFraction(value, decimal, group);
			if (exponent)
				return formatScientific(value, decimal);
			return formatNumber(value, decimal, group);
		}

		/** The section's literal text only (a number format without digits). */
		private String literals(boolean negative) {
			// A negative value gets a leading '-' before the literal text, and '@' characters are
			// dropped.
			StringBuffer sb = new StringBuffer(negative ? "-" : "");
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind == Token.LITERAL)
					sb.append(t.text);
				else if (t.kind == Token.CHAR && t.c != '@')
					sb.append(t.c);
			}
			return sb.toString();
		}

		/**
		 * Literals around the word keep their place: "General\" kg\"" with 12.5 gives "12.5 kg".
		 */
		private String formatGeneralSection(double value, char decimal) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind == Token.LITERAL) {
					sb.append(t.text);
				} else if (t.kind == Token.CHAR) {
					if (matchesWord(i, "general")) {
						sb.append(general(value, decimal));
						i += 6;
					} else {
						sb.append(t.c);
					}
				}
			}
			return sb.toString();
		}

		// ---- numbers

		private String formatNumber(double value, char decimal, char group) {
			boolean negative = value < 0;
			// Percent and scaling are applied before rounding, so "0%" with 0.256 rounds 25.6 to
			// 26.
			double abs = Math.abs(value) * Math.pow(100, percent) / Math.pow(1000, scale);
			BigDecimal rounded = toDecimal(abs).setScale(fracDigits, RoundingMode.HALF_UP);
			String plain = rounded.toPlainString();
			int dot = plain.indexOf('.');
			String intPart = dot < 0 ? plain : plain.substring(0, dot);
			String fracPart = dot < 0 ? "" : plain.substring(dot + 1);
			// An integer part of zero is dropped so that '#' shows nothing; emit writes the 0 back
			// only where the code has a '0' placeholder. "0.00" with 0.5 gives "0.50", and "#.00"
			// gives ".50".
			if (intPart.equals("0"))
				intPart = "";
			StringBuffer sb = new StringBuffer();
			if (negative)
				sb.append('-');
			// Example "#,##0.00" with -1234.5: the rounded text "1234.50" splits into "1234" and
			// "50", and emit places them as "1,234.50". The result is "-1,234.50".
			emit(sb, intPart, fracPart, null, decimal, group);
			return sb.toString();
		}

		private String formatScientific(double value, char decimal) {
			boolean negative = value < 0;
			double abs = Math.abs(value);
			int exp = 0;
			BigDecimal mantissa = BigDecimal.ZERO.setScale(fracDigits);
			if (abs != 0) {
				exp = exponentOf(abs);
				mantissa = toDecimal(abs).movePointLeft(exp).setScale(fracDigits, RoundingMode.HALF_UP);
				int step = Math.max(1, intDigits);
				// Rounding can carry the mantissa up to the next power, so the exponent moves up
				// one step and the rounding is redone. "0.00E+00" with 9.999 first gives 10.00 at
				// exponent 0, then 1.00 at exponent 1: "1.00E+01".
				if (mantissa.compareTo(BigDecimal.TEN.pow(step)) >= 0) {
					exp += step;
					mantissa = toDecimal(abs).movePointLeft(exp).setScale(fracDigits, RoundingMode.HALF_UP);
				}
			}
			String plain = mantissa.toPlainString();
			int dot = plain.indexOf('.');
			String intPart = dot < 0 ? plain : plain.substring(0, dot);
			String fracPart = dot < 0 ? "" : plain.substring(dot + 1);
			// A zero value keeps its "0" so that 0 shows as "0.00E+00".
			if (intPart.equals("0") && abs != 0)
				intPart = "";
			StringBuffer sb = new StringBuffer();
			if (negative)
				sb.append('-');
			emit(sb, intPart, fracPart, new Integer(exp), decimal, ',');
			return sb.toString();
		}

		/** The exponent for scientific notation: a multiple of the integer digit count (engineering formats). */
		int exponentOf(double abs) {
			int step = Math.max(1, intDigits);
			// The two exact decimal comparisons set exp so that 10^exp is at most abs and
			// 10^(exp+1) is above it, even where the floating logarithm lands on the wrong side of
			// an integer.
			int exp = (int) Math.floor(Math.log10(abs));
			if (toDecimal(abs).compareTo(BigDecimal.ONE.movePointRight(exp + 1)) >= 0)
				exp++;
			else if (toDecimal(abs).compareTo(BigDecimal.ONE.movePointRight(exp)) < 0)
				exp--;
			// The floor keeps negative exponents a multiple of the step too: with "##0.0E+0",
			// 0.0001 has exponent -4, which becomes -6, shown as "100.0E-6".
			return (int) Math.floor((double) exp / step) * step;
		}

		/**
		 * Writes the section with the digits placed: integer digits right-aligned
		 * over the integer placeholders, decimals left-aligned, exponent digits.
		 */
		private void emit(StringBuffer sb, String intPart, String fracPart, Integer exponentValue, char decimal, char group) {
			// integer part: one entry per placeholder, the extra leading digits go to the first one
			String[] intCells = new String[intDigits];
			// intCells gets one entry per integer placeholder. The first entry also takes the
			// digits that do not fit, so "0" with 1234567 still shows every digit. With "#,##0"
			// the first cell gets "1,234," and the others "5", "6" and "7".
			int len = intPart.length();
			int p = 0;
			for (int i = 0; i < tokens.size() && p < intDigits; i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind == Token.CHAR && isPlaceholder(t.c)) {
					int pos = intDigits - 1 - p; // digits to its right
					StringBuffer cell = new StringBuffer();
					if (p == 0 && len > intDigits) {
						for (int k = 0; k < len - intDigits; k++)
							appendGrouped(cell, intPart.charAt(k), len - 1 - k, group);
					}
					// A placeholder with no digit left writes a grouped '0' for '0' and a space
					// for '?', and writes nothing for '#'.
					if (pos < len)
						appendGrouped(cell, intPart.charAt(len - 1 - pos), pos, group);
					else if (t.c == '0')
						appendGrouped(cell, '0', pos, group);
					else if (t.c == '?')
						cell.append(' ');
					intCells[p] = cell.toString();
					p++;
				}
				// Only placeholders before the decimal point fill integer cells.
				if (t.kind == Token.CHAR && t.c == '.')
					break;
			}
			int intIndex = 0;
			int fracIndex = 0;
			int expIndex = 0;
			int zone = 0;
			String expDigits = null;
			boolean expNegative = false;
			if (exponentValue != null) {
				int e = exponentValue.intValue();
				expNegative = e < 0;
				expDigits = String.valueOf(Math.abs(e));
			}
			int expPlaceholders = 0;
			// The exponent placeholders are counted ahead so that the exponent's digits can be
			// right-aligned over them in the writing pass.
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				if (exponentValue != null && t.kind == Token.CHAR && (t.c == 'E' || t.c == 'e') && i + 1 < tokens.size()
						&& isSign(i + 1))
					for (int j = i + 2; j < tokens.size(); j++) {
						Token d = (Token) tokens.elementAt(j);
						if (d.kind == Token.CHAR && isPlaceholder(d.c))
							expPlaceholders++;
					}
			}
			// trailing decimals that '#' and '?' leave out
			int fracShown = fracPart.length();
			// Trailing zero decimals are dropped where their placeholder is '#' or '?', and
			// dropping stops at the first '0' placeholder from the right. "0.0#" with 1.5 has
			// decimals "50" and shows "1.5".
			String fracPlaceholders = placeholderChars(1);
			while (fracShown > 0 && fracPart.charAt(fracShown - 1) == '0' && fracPlaceholders.charAt(fracShown - 1) != '0')
				fracShown--;
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind == Token.LITERAL) {
					sb.append(t.text);
					continue;
				}
				if (t.kind != Token.CHAR)
					continue;
				char c = t.c;
				if (zone == 0 && isPlaceholder(c)) {
					if (intIndex < intDigits)
						sb.append(intCells[intIndex]);
					intIndex++;
				} else if (zone == 0 && c == '.') {
					sb.append(decimal);
					zone = 1;
				} else if (zone == 1 && isPlaceholder(c)) {
					// A decimal placeholder past the shown digits writes a space for '?' and
					// nothing for '#'.
					if (fracIndex < fracShown)
						sb.append(fracPart.charAt(fracIndex));
					else if (c == '?')
						sb.append(' ');
					fracIndex++;
				} else if ((zone == 0 || zone == 1) && exponentValue != null && (c == 'E' || c == 'e') && i + 1 < tokens.size()
						&& isSign(i + 1)) {
					// A negative exponent always shows '-'. A positive one shows '+' only for
					// "E+", so "E-" writes positive exponents without a sign.
					char sign = ((Token) tokens.elementAt(i + 1)).c;
					sb.append(c);
					if (expNegative)
						sb.append('-');
					else if (sign == '+')
						sb.append('+');
					i++;
					zone = 2;
				} else if (zone == 2 && isPlaceholder(c)) {
					// The exponent digits are right-aligned, the first placeholder takes the
					// overflow, and '0' placeholders pad. "E+00" writes exponent 4 as "04" and 123
					// as "123".
					int pos = expPlaceholders - 1 - expIndex;
					if (expIndex == 0 && expDigits.length() > expPlaceholders)
						sb.append(expDigits.substring(0, expDigits.length() - expPlaceholders));
					if (pos < expDigits.length())
						sb.append(expDigits.charAt(expDigits.length() - 1 - pos));
					else if (c == '0')
						sb.append('0');
					else if (c == '?')
						sb.append(' ');
					expIndex++;
				} else if (c == ',') {
					// grouping and scaling commas are not shown; a comma outside the digits is
					if (!prevIsPlaceholderOrComma(i))
						sb.append(c);
				} else {
					// Other characters such as '%', '(', ')' or spaces are copied as they are; the
					// value was already multiplied for '%'.
					sb.append(c);
				}
			}
		}

		private void appendGrouped(StringBuffer sb, char digit, int digitsRight, char group) {
			sb.append(digit);
			// A separator follows each digit that has a multiple of three digits to its right, so
			// 1234567 gets one after the 1 and after the 4.
			if (grouping && digitsRight > 0 && digitsRight % 3 == 0)
				sb.append(group);
		}

		/** The placeholder characters of a zone, in order (1 = decimals). */
		private String placeholderChars(int wanted) {
			StringBuffer sb = new StringBuffer();
			// Zone 1 collects the decimal placeholders in order; they tell emit which trailing
			// zeros may be dropped.
			int zone = 0;
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind != Token.CHAR)
					continue;
				if (t.c == '.' && zone == 0)
					zone = 1;
				else if ((t.c == 'E' || t.c == 'e') && i + 1 < tokens.size() && isSign(i + 1))
					zone = 2;
				else if (isPlaceholder(t.c) && zone == wanted)
					sb.append(t.c);
			}
			return sb.toString();
		}

		// ---- fractions

		/** Returns {whole, numerator, denominator} of a non-negative value as the section shows it. */
		long[] fractionOf(double abs) {
			long whole = 0;
			double f = abs;
			// Without integer placeholders the fraction is improper: "?/?" with 2.5 keeps whole 0
			// and shows "5/2".
			if (intDigits > 0) {
				whole = (long) Math.floor(abs);
				f = abs - whole;
			}
			long num;
			long den;
			if (fixedDenominator > 0) {
				// A fixed denominator simply rounds the numerator: "# ?/16" with 2.3 gives 2 5/16.
				den = fixedDenominator;
				num = Math.round(f * den);
			} else {
				// One denominator digit searches up to 9 and two up to 99. A code with no
				// denominator placeholders still searches up to 9.
				long max = (long) Math.pow(10, Math.max(1, denDigits)) - 1;
				den = 1;
				num = Math.round(f);
				double best = Math.abs(f - num);
				for (long d = 2; d <= max && best > 0; d++) {
					long n = Math.round(f * d);
					double err = Math.abs(f - (double) n / d);
					// The small tolerance keeps the first, smaller denominator when a later one is
					// only as good. The search stops as soon as the error is zero.
					if (err < best - 1e-12) {
						best = err;
						num = n;
						den = d;
					}
				}
			}
			// A fraction that rounds up to a whole one moves into the whole part: "# ?/?" with
			// 0.99 becomes 1 and 0/1.
			if (intDigits > 0 && num == den) {
				whole++;
				num = 0;
			}
			return new long[] { whole, num, den };
		}

		private String formatFraction(double value, char decimal, char group) {
			boolean negative = value < 0;
			long[] f = fractionOf(Math.abs(value));
			long whole = f[0];
			long num = f[1];
			long den = f[2];
			// A zero numerator with a whole part hides the fraction. When the whole part is zero
			// too, "0" is shown so the cell is not empty.
			boolean hideFraction = intDigits > 0 && num == 0;
			String intPart = whole == 0 ? "" : String.valueOf(whole);
			if (hideFraction && whole == 0)
				intPart = "0";
			StringBuffer out = new StringBuffer();
			// The sign is written only when something nonzero is shown, so a tiny negative value
			// that rounds to 0 shows no '-'.
			if (negative && (whole != 0 || num != 0))
				out.append('-');
			// integer part
			String[] intCells = new String[Math.max(0, intDigits)];
			int len = intPart.length();
			int p = 0;
			int ph = 0;
			// The integer cells are built as in emit, but a '0' placeholder without a digit writes
			// a plain '0'.
			for (int i = 0; i < tokens.size() && p < intDigits; i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind == Token.CHAR && isPlaceholder(t.c)) {
					int pos = intDigits - 1 - p;
					StringBuffer cell = new StringBuffer();
					if (p == 0 && len > intDigits)
						for (int k = 0; k < len - intDigits; k++)
							appendGrouped(cell, intPart.charAt(k), len - 1 - k, group);
					if (pos < len)
						appendGrouped(cell, intPart.charAt(len - 1 - pos), pos, group);
					else if (t.c == '0')
						cell.append('0');
					else if (t.c == '?')
						cell.append(' ');
					intCells[p++] = cell.toString();
				}
			}
			// The numerator is right-aligned by padding on the left and the denominator
			// left-aligned by padding on the right, so fractions in a column line up at '/'.
			String numText = pad(String.valueOf(num), numDigits, true);
			String denText = fixedDenominator > 0 ? String.valueOf(den) : pad(String.valueOf(den), denDigits, false);
			int zone = 0; // 0 integer, 3 numerator, 4 denominator
			boolean numDone = false;
			boolean denDone = false;
			int seen = 0;
			StringBuffer fractionText = new StringBuffer();
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				// Text before the numerator goes into the result directly, and text from the
				// numerator on is collected apart so it can be blanked when the fraction is
				// hidden.
				StringBuffer target = zone == 0 ? out : fractionText;
				if (t.kind == Token.LITERAL) {
					target.append(t.text);
					continue;
				}
				if (t.kind != Token.CHAR)
					continue;
				char c = t.c;
				if (zone == 0 && isPlaceholder(c)) {
					if (seen < intDigits) {
						out.append(intCells[seen]);
						seen++;
						if (seen == intDigits)
							zone = 3;
					} else {
						// A placeholder after all integer cells are used belongs to the numerator;
						// stepping i back processes it again in zone 3.
						zone = 3;
						i--;
					}
					continue;
				}
				// With no integer part any character ends zone 0, so everything goes into the
				// fraction text.
				if (zone == 0 && intDigits == 0)
					zone = 3;
				if (zone == 3) {
					if (isPlaceholder(c)) {
						if (!numDone)
							fractionText.append(numText);
						numDone = true;
					} else if (c == '/') {
						fractionText.append('/');
						zone = 4;
					} else if (!numDone && intDigits > 0 && c == ' ') {
						out.append(c);
					} else {
						fractionText.append(c);
					}
				} else if (zone == 4) {
					// The denominator zone also takes plain digits, so a fixed denominator such as
					// 16 is written once.
					if (isPlaceholder(c) || Character.isDigit(c)) {
						if (!denDone)
							fractionText.append(denText);
						denDone = true;
					} else {
						fractionText.append(c);
					}
				} else {
					out.append(c);
				}
			}
			// A hidden fraction is replaced by as many spaces as it has characters, so whole
			// numbers still line up. "# ?/?" with 2.3 gives "2 2/7" and with 2.0 gives "2"
			// followed by four spaces.
			if (hideFraction) {
				for (int k = 0; k < fractionText.length(); k++)
					out.append(' ');
			} else {
				out.append(fractionText);
			}
			return out.toString();
		}

		private static String pad(String digits, int width, boolean left) {
			StringBuffer sb = new StringBuffer(digits);
			while (sb.length() < width) {
				if (left)
					sb.insert(0, ' ');
				else
					sb.append(' ');
			}
			return sb.toString();
		}

		// ---- dates and times

		private String formatDate(double value, int dateSystem) {
			// Negative values and values past the last date show hashes. Codes without year or day
			// letters, such as "[h]:mm", may go past the last date.
			if (value < 0 || !DateChecker.isValidDate(dateSystem, value) && !onlyElapsed())
				return negativeDateText();
			int subDigits = subSecondDigits();
			double scaleSub = Math.pow(10, subDigits);
			// the value in units of the shown precision, rounded once
			long units = Math.round(value * 86400.0 * scaleSub);
			// Rounding to the shown precision once before splitting lets a carry flow into the
			// larger fields. 59.6 seconds under "h:mm:ss" becomes the next minute instead of
			// showing 60 seconds.
			long totalSeconds = (long) Math.floor(units / scaleSub);
			long sub = units - (long) (totalSeconds * scaleSub);
			long day = totalSeconds / 86400;
			long secOfDay = totalSeconds % 86400;
			int hour = (int) (secOfDay / 3600);
			int minute = (int) (secOfDay % 3600 / 60);
			int second = (int) (secOfDay % 60);
			int[] ymd = toDate(day, dateSystem);
			// Month and weekday names are always the US English ones, whatever the locale.
			DateFormatSymbols names = DateFormatSymbols.getInstance(Locale.US);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind == Token.LITERAL) {
					sb.append(t.text);
					continue;
				}
				if (t.kind == Token.ELAPSED) {
					// Elapsed parts count from the whole value, days included: "[h]:mm:ss" with
					// 1.5 gives "36:00:00".
					long elapsed = t.c == 'h' ? totalSeconds / 3600 : t.c == 'm' ? totalSeconds / 60 : totalSeconds;
					sb.append(zeroPad(elapsed, t.text.length()));
					continue;
				}
				char c = t.c;
				char lc = Character.toLowerCase(c);
				int run = runLength(i, lc);
				// The case of the first letter decides the case of the marker: "AM/PM" writes "AM"
				// or "PM", and "am/pm" writes "am" or "pm".
				if (lc == 'a' && matchesWord(i, "am/pm")) {
					sb.append(hour < 12 ? (c == 'a' ? "am" : "AM") : (c == 'a' ? "pm" : "PM"));
					i += 4;
				} else if (lc == 'a' && matchesWord(i, "a/p")) {
					sb.append(hour < 12 ? (c == 'a' ? 'a' : 'A') : (c == 'a' ? 'p' : 'P'));
					i += 2;
				} else if (lc == 'y') {
					// One or two 'y' letters show the last two digits of the year, and three or
					// more show four digits.
					sb.append(run <= 2 ? zeroPad(ymd[0] % 100, 2) : zeroPad(ymd[0], 4));
					i += run - 1;
				} else if (lc == 'm') {
					// A minute run shows at most two digits. A month shows as its number for "m",
					// as two digits for "mm", as a short name for "mmm", as a full name for
					// "mmmm", and as the first letter for five or more.
					if (isMinute(i))
						sb.append(zeroPad(minute, Math.min(run, 2)));
					else if (run == 1)
						sb.append(ymd[1]);
					else if (run == 2)
						sb.append(zeroPad(ymd[1], 2));
					else if (run == 3)
						sb.append(names.getShortMonths()[ymd[1] - 1]);
					else if (run == 4)
						sb.append(names.getMonths()[ymd[1] - 1]);
					else
						sb.append(names.getMonths()[ymd[1] - 1].charAt(0));
					i += run - 1;
				} else if (lc == 'd') {
					// One or two 'd' letters show the day of the month, three a short weekday
					// name, and four or more the full name.
					if (run <= 2) {
						sb.append(zeroPad(ymd[2], run));
					} else {
						int weekday = weekday(day, dateSystem);
						sb.append(run == 3 ? names.getShortWeekdays()[weekday] : names.getWeekdays()[weekday]);
					}
					i += run - 1;
				} else if (lc == 'h') {
					int h = hour;
					// With an AM/PM marker anywhere in the section hours run from 1 to 12, so hour
					// 0 shows as 12 and hour 18 as 6. 0.75 under "h:mm AM/PM" gives "6:00 PM".
					if (ampm) {
						h = hour % 12;
						if (h == 0)
							h = 12;
					}
					sb.append(zeroPad(h, Math.min(run, 2)));
					i += run - 1;
				} else if (lc == 's') {
					sb.append(zeroPad(second, Math.min(run, 2)));
					i += run - 1;
				} else if (c == '.' && subDigits > 0 && i + 1 < tokens.size() && ((Token) tokens.elementAt(i + 1)).c == '0') {
					sb.append('.');
					sb.append(zeroPad(sub, subDigits));
					i += runLength(i + 1, '0');
				} else if (lc == 'e') {
					sb.append(ymd[0]);
					i += run - 1;
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		private boolean onlyElapsed() {
			// Only year and day letters count as a date here, so "h:mm" and "[h]:mm" are both
			// treated as time-only codes.
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind == Token.CHAR && "yYdD".indexOf(t.c) >= 0)
					return false;
			}
			return true;
		}

		/** Excel shows a date it cannot show as a row of hashes. */
		private static String negativeDateText() {
			return "########";
		}

		private int subSecondDigits() {
			// The first '.' followed by '0' sets the sub-second precision, capped at milliseconds.
			for (int i = 0; i < tokens.size(); i++) {
				Token t = (Token) tokens.elementAt(i);
				if (t.kind == Token.CHAR && t.c == '.' && i + 1 < tokens.size()) {
					Token n = (Token) tokens.elementAt(i + 1);
					if (n.kind == Token.CHAR && n.c == '0')
						return Math.min(3, runLength(i + 1, '0'));
				}
			}
			return 0;
		}

		private int runLength(int i, char lower) {
			// Counts a run of CHAR tokens with the same letter, case-insensitively, starting at i.
			int n = 0;
			while (i + n < tokens.size()) {
				Token t = (Token) tokens.elementAt(i + n);
				if (t.kind != Token.CHAR || Character.toLowerCase(t.c) != lower)
					break;
				n++;
			}
			return n;
		}
	}

	/** Converts a day number of a date system to {year, month, day}. */
	static int[] toDate(long serial, int dateSystem) {
		// The 1904 system counts plainly from its base day, with 0 as the base day itself.
		if (dateSystem == 1) {
			LocalDate d = LocalDate.of(1904, 1, 1).plusDays(serial);
			return new int[] { d.getYear(), d.getMonthValue(), d.getDayOfMonth() };
		}
		if (serial == 0)
			return new int[] { 1900, 1, 0 };
		if (serial == 60)
			return new int[] { 1900, 2, 29 }; // the day Excel counts in 1900
		// Below 60 the base is one day later than from 61 on. This leaves room for the extra day
		// 60, so serials 59 and 61 land on consecutive calendar days.
		LocalDate d = serial < 60 ? LocalDate.of(1899, 12, 31).plusDays(serial) : LocalDate.of(1899, 12, 30).plusDays(serial);
		return new int[] { d.getYear(), d.getMonthValue(), d.getDayOfMonth() };
	}

	/** Converts a date to its day number in a date system. */
	static long toSerial(LocalDate date, int dateSystem) {
		if (dateSystem == 1)
			return date.toEpochDay() - LocalDate.of(1904, 1, 1).toEpochDay();
		long serial = date.toEpochDay() - LocalDate.of(1899, 12, 30).toEpochDay();
		// Dates before the extra day are counted one lower, the inverse of toDate's later base
		// below 60, so no date comes out as 60.
		if (date.isBefore(LocalDate.of(1900, 3, 1)))
			serial--;
		return serial;
	}

	/** Day of the week (1 = Sunday ... 7 = Saturday) of a day number. */
	private static int weekday(long serial, int dateSystem) {
		long epoch = dateSystem == 1 ? LocalDate.of(1904, 1, 1).toEpochDay() + serial
				: LocalDate.of(1899, 12, 30).toEpochDay() + serial;
		int iso = LocalDate.ofEpochDay(epoch).getDayOfWeek().getValue(); // 1 = Monday
		// ISO numbering starts at Monday 1 and ends at Sunday 7. The modulo turns it into Sunday 1
		// to Saturday 7, the indexes that the weekday arrays of DateFormatSymbols use.
		return iso % 7 + 1;
	}

	private static String zeroPad(long value, int width) {
		// Shorter numbers are padded with leading zeros; longer ones are kept whole, so
		// zeroPad(123, 2) gives "123".
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < width; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	/** The shortest exact decimal of a double. */
	static BigDecimal toDecimal(double value) {
		// Double.toString gives the shortest text that reads back as the same double, so rounding
		// sees the typed digits. With "0.00", 1.005 rounds to 1.01, where the exact binary value,
		// slightly below 1.005, would give 1.00.
		return new BigDecimal(Double.toString(value));
	}

	/**
	 * The General format: up to 11 characters, that is 10 significant digits
	 * for ordinary values, scientific notation for very large and very small ones.
	 */
	static String general(double value, char decimal) {
		if (value == 0)
			return "0";
		double abs = Math.abs(value);
		String sign = value < 0 ? "-" : "";
		String text;
		// Values of 1e11 or more, or below 1e-9, switch to scientific notation with a mantissa of
		// at most five decimals.
		if (abs >= 1e11 || abs < 1e-9) {
			BigDecimal bd = toDecimal(abs);
			// precision minus scale minus 1 is the position of the leading digit. For 123456789012
			// this gives 11, so the result is "1.23457E+11"; for 1e-10 it gives -10 and "1E-10".
			int exp = bd.precision() - bd.scale() - 1;
			BigDecimal mantissa = bd.movePointLeft(exp).setScale(5, RoundingMode.HALF_UP);
			// A mantissa that rounds up to 10 moves to the next exponent, so 9.999996E+11 shows as
			// "1E+12".
			if (mantissa.compareTo(BigDecimal.TEN) >= 0) {
				exp++;
				mantissa = bd.movePointLeft(exp).setScale(5, RoundingMode.HALF_UP);
			}
			String m = mantissa.stripTrailingZeros().toPlainString();
			text = m + "E" + (exp < 0 ? "-" : "+") + zeroPad(Math.abs(exp), 2);
		} else {
			// The integer digits and decimals share 10 digits: 2/3 has one integer digit and shows
			// "0.666666667", and 1234.56789012 keeps 6 decimals, "1234.56789".
			int intLen = abs >= 1 ? (int) Math.floor(Math.log10(abs)) + 1 : 1;
			int decimals = Math.max(0, 10 - intLen);
			BigDecimal bd = toDecimal(abs).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
			// stripTrailingZeros turns a whole number such as 1000 into 1E+3; setting the scale
			// back to 0 writes it as "1000".
			text = bd.scale() < 0 ? bd.setScale(0).toPlainString() : bd.toPlainString();
		}
		// Only the decimal point is localised; General never groups thousands.
		if (decimal != '.')
			text = text.replace('.', decimal);
		return sign + text;
	}
}
