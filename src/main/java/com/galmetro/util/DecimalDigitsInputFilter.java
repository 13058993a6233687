package com.galmetro.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Lets a number field hold at most digitsBefore digits before the decimal point and digitsAfter
 * after it: with (5, 2) "12345.67" passes, "123456" and "1.234" are refused.
 */
public class DecimalDigitsInputFilter implements InputFilter
{
	private final Pattern pattern;

	public DecimalDigitsInputFilter(int digitsBefore, int digitsAfter)
	{
		pattern = Pattern.compile("[0-9]{0," + digitsBefore + "}(\\.[0-9]{0," + digitsAfter + "})?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		// null keeps the change, "" drops it
		return pattern.matcher(result).matches() ? null : "";
	}
}
