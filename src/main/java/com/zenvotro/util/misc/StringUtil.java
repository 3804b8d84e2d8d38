package com.zenvotro.util.misc;

import java.util.StringTokenizer;

public class StringUtil {

	/**
	 * @return the part of s after the last ch, e.g. "a.b.Name" gives "Name"; s when there is no ch
	 */
	public static String lastSubstring(String s, char ch) {
		return s.substring(s.lastIndexOf(ch) + 1);
	}

	/**
	 * @return the non-empty parts of s between the ch separators
	 */
	public static String[] splitString(String s, char ch) {
		StringTokenizer tokens = new StringTokenizer(s, String.valueOf(ch));
		String[] parts = new String[tokens.countTokens()];
		for (int i = 0; i < parts.length; i++)
			parts[i] = tokens.nextToken();
		return parts;
	}
}
