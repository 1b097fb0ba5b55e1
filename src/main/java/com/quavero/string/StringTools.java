package com.quavero.string;

public final class StringTools
{
	/**
	 * 去掉右端属于chars的字符, 例如 rtrim("/a//", "/\\") 返回 "/a"
	 */
	public static String rtrim(String s, String chars)
	{
		int end = s.length();
		while (end > 0 && chars.indexOf(s.charAt(end - 1)) >= 0)
			end--;
		return s.substring(0, end);
	}
}
