package com.quavero.fts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/** Test helper: writes files and reads a whole tree back for comparison. */
class TreeFiles
{
	static File write(File dir, String path, String text) throws IOException
	{
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}
	
	static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
	
	/** A tree of files before and after subfolders, one of them over 32 KiB. */
	static void sample(File dir) throws IOException
	{
		for (int i = 0; i < 5; i++)
			write(dir, "f" + i + ".txt", "top " + i);
		write(dir, "s1/x.txt", "x");
		write(dir, "s1/deep/y.txt", new String(new char[40000]).replace('\0', 'y'));
		write(dir, "s2/z.txt", "z");
	}
	
	/** Relative path to content ("/" for a folder). */
	static Map<String, String> tree(File dir) throws IOException
	{
		Map<String, String> result = new TreeMap<String, String>();
		for (File file : dir.listFiles())
		{
			if (file.isDirectory())
			{
				result.put(file.getName(), "/");
				for (Map.Entry<String, String> e : tree(file).entrySet())
					result.put(file.getName() + "/" + e.getKey(), e.getValue());
			}
			else
				result.put(file.getName(), read(file));
		}
		return result;
	}
	
	/** A notifier that keeps the progress and the cancel flag. */
	static class Progress implements IFtMSGNotify
	{
		boolean m_cancel;
		long m_prog;
		
		public void setTotal(long value) {}
		public void setProg(long value) { m_prog = value; }
		public boolean getCancelFlag() { return m_cancel; }
		public void setCancelFlag(boolean value) { m_cancel = value; }
		public void setCurrFile(String filePath) {}
	}
}
