package com.tf.cvcalc.base.format;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A number written as plain text the way formulas and unformatted values show it:
 * up to 15 significant digits, no trailing zeros, scientific notation (1E+20,
 * 1E-10) for very large and very small values, thousands separators on request.
 */
public class NumberText {
	private final String text;

	public NumberText(double value, boolean grouped) {
		this.text = toText(value, grouped);
	}

	public final String getText() {
		return text;
	}

	private static String toText(double value, boolean grouped) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return "#NUM!";
		if (value == 0)
			return "0";
		BigDecimal bd = new BigDecimal(value).round(new MathContext(15)).stripTrailingZeros();
		double abs = Math.abs(value);
		if (abs >= 1e15 || abs < 1e-9) {
			int exp = bd.precision() - bd.scale() - 1;
			String mantissa = bd.movePointLeft(exp).stripTrailingZeros().toPlainString();
			return mantissa + "E" + (exp < 0 ? "-" : "+") + (Math.abs(exp) < 10 ? "0" : "") + Math.abs(exp);
		}
		String plain = bd.toPlainString();
		if (!grouped)
			return plain;
		boolean negative = plain.startsWith("-");
		if (negative)
			plain = plain.substring(1);
		int dot = plain.indexOf('.');
		String intPart = dot < 0 ? plain : plain.substring(0, dot);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < intPart.length(); i++) {
			int right = intPart.length() - i;
			if (i > 0 && right % 3 == 0)
				sb.append(',');
			sb.append(intPart.charAt(i));
		}
		if (dot >= 0)
			sb.append(plain.substring(dot));
		return (negative ? "-" : "") + sb.toString();
	}
}
