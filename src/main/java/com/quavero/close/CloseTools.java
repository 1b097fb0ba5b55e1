package com.quavero.close;

import java.io.Closeable;
import java.io.IOException;

/**
 * 在finally中安静地关闭流和Socket
 */
public final class CloseTools
{
	/**
	 * Closes c when it is not null; an IOException from close is ignored.
	 */
	public static void close(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
		}
	}
}
