package com.quavero.fs;

import com.quavero.close.CloseTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileTools
{
	/**
	 * 读取文件开头的至多maxLength个字节
	 */
	public static byte[] readFile(String path, int maxLength) throws IOException
	{
		return readFile(path, 0, maxLength);
	}
	
	/**
	 * 从offset开始读取至多maxLength个字节; an offset at or past the end gives an empty array.
	 */
	public static byte[] readFile(String path, long offset, int maxLength) throws IOException
	{
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try
		{
			byte[] data = new byte[(int)Math.max(0, Math.min(maxLength, file.length() - offset))];
			file.seek(offset);
			file.readFully(data);
			return data;
		}
		finally
		{
			CloseTools.close(file);
		}
	}
	
	/**
	 * 写入整个文件; an existing file is replaced only when overwrite is true.
	 */
	public static boolean writeFile(String path, byte[] data, boolean overwrite) throws IOException
	{
		File file = new File(path);
		if (!overwrite && file.exists())
			return false;
		FileOutputStream fos = new FileOutputStream(file);
		try
		{
			fos.write(data);
		}
		finally
		{
			CloseTools.close(fos);
		}
		return true;
	}
}
