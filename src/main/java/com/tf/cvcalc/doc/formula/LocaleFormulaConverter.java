/*
 * Rewrites formula text from the separators of a default FormatSymbols to those of a FormatSymbols
 * built for an empty locale: decimal and list separators outside quotes, plus decimal and array
 * row separators inside braces, while quoted text is left alone. Both convert overloads return the
 * input untouched when the two symbol sets have the same separators; otherwise the char[] overload
 * rewrites the caller's array in place. A decimal separator that is not surrounded by digit runs
 * bounded by operator characters or the ends of the text makes conversion fail with a plain
 * Exception.
 */
package com.tf.cvcalc.doc.formula;

import java.util.Locale;

import com.tf.cvcalc.base.format.FormatSymbols;

class LocaleFormulaConverter
{
    final FormulaCompiler compiler;
    FormatSymbols localeFormat;
    FormatSymbols defaultFormat;


    public LocaleFormulaConverter( FormulaCompiler compiler)
    {
        this.compiler = compiler;
        Locale loc = new Locale("", "");

        localeFormat = new FormatSymbols(loc);
        defaultFormat = new FormatSymbols();
    }

    public final String convert(String string) throws Exception
    {
        if (defaultFormat.hasSameSeparators(localeFormat))
        {
            return string;
        }

        char[] formula = string.toCharArray();
        char[] newFormula;

        newFormula = convertChars(formula, defaultFormat, localeFormat);

        return new String(newFormula);
    }

    public final char[] convert(char[] formula) throws Exception
    {
        if (defaultFormat.hasSameSeparators(localeFormat))
        {
            return formula;
        }
        return convertChars(formula, defaultFormat, localeFormat);
    }

    private char[] convertChars(char[] formula, FormatSymbols localeFormat1,
            FormatSymbols localeFormat2) throws Exception
    {
        localeFormat1.getGroupingSeparator();
        char decimal = localeFormat1.getDecimalSeparator();
        char listSeparator = localeFormat1.getListSeparator();
        localeFormat1.getArrayRowSeparator();

        char newListSeparator = localeFormat2.getListSeparator();
        localeFormat2.getArrayRowSeparator();
        char newDecimal = localeFormat2.getDecimalSeparator();
        localeFormat2.getGroupingSeparator();

        // No copy is made, so changes go into the array passed in.
        char[] newFormula = formula;

        for (int i = 0; i < newFormula.length; i++)
        {
            char token = newFormula[i];
            if (token == '\"')
            {
                // Resumes after the closing quote, so separators inside text are not converted.
                i = skipQuoted(newFormula, i);
            }
            else if (token == '{')
            { // array constant
                // convertArray returns the index of the closing brace, and this loop continues
                // after it.
                i = convertArray(newFormula, i, localeFormat1, localeFormat2);
            }
            else if (token == decimal)
            {
                // E.g. in 1.5+2 the dot has digits on both sides bounded by the start and by +, so
                // it is converted; in A1.5 the letter before the digits rejects it.
                if(isOperatorBoundary(formula, i))
                    newFormula[i] = newDecimal;
                else
                    throw new Exception();
            }
            else if (token == listSeparator)
            {
                newFormula[i] = newListSeparator;
            }
        }

        return newFormula;
    }

    /**
     * Walks left and right from index over digits; each side passes when it reaches an operator
     * character or the end of the text, and fails on any other character.
     */
    private boolean isOperatorBoundary(char[] formula, int index)
    {
        for(int i = index - 1; i >= 0; i--)
        {
            char c = formula[i];
            if(Character.isDigit(c))
                continue;
            if(isOperatorChar(c))
                break;
            return false;
        }
        for(int i = index + 1; i < formula.length; i++)
        {
            char c = formula[i];
            if(Character.isDigit(c))
                continue;
            if(isOperatorChar(c))
                break;
            return false;
        }

        return true;
    }

    private boolean isOperatorChar( char ch)
    {
        switch (ch)
        {
        case ' ':
        case '+':
        case ';':
        case '&':
        case ',':
        case '-':
        case '*':
        case '/':
        case '%':
        case '^':
        case '=':
        case '(':
        case ')':
        case '{':
        case '}':
        case '\\':
            return true;
        }
        return false;
    }

    private int convertArray(char[] formula, int i, FormatSymbols localeFormat1,
            FormatSymbols localeFormat2) throws Exception
    {
        char oldDecimalSeparator = localeFormat1.getDecimalSeparator();
        char oldArrayRowSeparator = localeFormat1.getArrayRowSeparator();
        char newArrayRowSeparator = localeFormat2.getArrayRowSeparator();
        char newDecimalSeparator = localeFormat2.getDecimalSeparator();
        // Scans from the opening brace to the first closing brace outside quotes; without one it
        // returns the last index so the caller's loop ends.
        for (int j = i; j < formula.length - 1; j++)
        {
            char c = formula[j];
            if (c == '}')
                return j;

            if (c == '\"')
            {
                j = skipQuoted(formula, j);
            }
            else if (c == oldDecimalSeparator)
            {
                if(isOperatorBoundary(formula, j))
                    formula[j] = newDecimalSeparator;
                else
                    throw new Exception();
            }
            else if (c == oldArrayRowSeparator)
            {
                formula[j] = newArrayRowSeparator;
            }
        }
        return formula.length - 1;
    }

    /**
     * Returns the index of the closing quote, stepping over a doubled quote as an escaped one;
     * e.g. in "a""b",1 the pair at indices 2 and 3 is passed and 5 is returned. Unterminated text
     * returns the last index.
     */
    private int skipQuoted(char[] formula, int i)
    {
        for (int j = i + 1; j < formula.length - 1; j++)
        {
            if (formula[j] == '\"')
            {
                if (formula[j + 1] == '\"')
                    j++;
                else
                    return j;
            }
        }
        return formula.length - 1;
    }
}
