package com.quavero.fs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * 文件名通配符过滤: '*' matches any run of characters, '?' exactly one, everything else itself.
 */
public class FilenamePatternFilter implements FilenameFilter
{
	private final Pattern m_pattern;
	
	public FilenamePatternFilter(String pattern)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
		{
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		m_pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
	}
	
	@Override
	public boolean accept(File dir, String name)
	{
		return m_pattern.matcher(name).matches();
	}
}
