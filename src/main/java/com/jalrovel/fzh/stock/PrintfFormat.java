package com.jalrovel.fzh.stock;

import java.util.Locale;

/**
 * C printf-style formatting of one value, e.g. new PrintfFormat("%8.2f").sprintf(1.5).
 */
public class PrintfFormat {
	private final String fmt;

	public PrintfFormat(String fmt) {
		this.fmt = fmt;
	}

	public String sprintf(int x) {
		return String.format(Locale.US, fmt, x);
	}

	public String sprintf(double x) {
		return String.format(Locale.US, fmt, x);
	}
}
