package com.quavero.fs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;

/**
 * 路径计算和目录操作. Paths use '/' and '\\' alike as separators; the results use '/'.
 */
public final class PathUtil
{
	/**
	 * Resolves path against base and folds "." and "..": getAbsPath("/a/b", "../c") is "/a/c". A path
	 * that starts with '/', '\\' or a drive ("C:") stays itself, only folded.
	 */
	public static String getAbsPath(String base, String path)
	{
		String prefix = "";
		if (path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':')
			prefix = path.substring(0, 2);
		if (path.startsWith("/", prefix.length()) || path.startsWith("\\", prefix.length()))
			prefix += "/";
		if (prefix.length() == 0 && base.length() > 0)
			return getAbsPath("", base + "/" + path);
		
		// ".." above the root of an absolute path stays at the root; in a relative path it is kept.
		LinkedList<String> parts = new LinkedList<String>();
		for (String part : path.substring(prefix.length()).split("[/\\\\]+"))
		{
			if (part.length() == 0 || part.equals("."))
				continue;
			if (part.equals("..") && !parts.isEmpty() && !parts.getLast().equals(".."))
				parts.removeLast();
			else if (!part.equals("..") || prefix.length() == 0)
				parts.addLast(part);
		}
		StringBuilder sb = new StringBuilder(prefix);
		for (String part : parts)
		{
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/')
				sb.append('/');
			sb.append(part);
		}
		return sb.toString();
	}
	
	/**
	 * 文件所在的目录
	 */
	public static String getFilePath(String path)
	{
		return splitFilePathAndName(path)[0];
	}
	
	/**
	 * [目录, 最后一段]: "/a/b" gives ["/a", "b"], "/b" gives ["/", "b"] and "b" gives ["", "b"].
	 */
	public static String[] splitFilePathAndName(String path)
	{
		int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		if (pos < 0)
			return new String[] {"", path};
		String dir = path.substring(0, pos);
		if (dir.length() == 0 || dir.endsWith(":"))
			dir = path.substring(0, pos + 1);
		return new String[] {dir, path.substring(pos + 1)};
	}
	
	/**
	 * 创建目录, 包括不存在的上级目录. An existing directory counts as success.
	 */
	public static boolean createDirectory(String path)
	{
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
	
	/**
	 * 文件修改时间(毫秒), 0 when the file does not exist
	 */
	public static long getFileModTime(String path)
	{
		return new File(path).lastModified();
	}
	
	/**
	 * False when src is not a file, or dst exists and overwrite is false.
	 */
	public static boolean copyFile(String src, String dst, boolean overwrite) throws IOException
	{
		File srcFile = new File(src);
		File dstFile = new File(dst);
		if (!srcFile.isFile() || (!overwrite && dstFile.exists()))
			return false;
		Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
	
	/**
	 * 复制目录及子目录到dst, 已存在的文件被覆盖
	 */
	public static boolean copyDirectory(String src, String dst) throws IOException
	{
		File[] files = new File(src).listFiles();
		if (files == null || !createDirectory(dst))
			return false;
		for (File file : files)
		{
			String target = dst + "/" + file.getName();
			boolean ok = file.isDirectory() ? copyDirectory(file.getPath(), target) : copyFile(file.getPath(), target, true);
			if (!ok)
				return false;
		}
		return true;
	}
	
	/**
	 * 删除目录及其内容. A link inside it is removed, not followed.
	 */
	public static boolean deleteDirectory(String path)
	{
		File[] files = new File(path).listFiles();
		if (files == null)
			return false;
		for (File file : files)
		{
			boolean ok = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? deleteDirectory(file.getPath()) : file.delete();
			if (!ok)
				return false;
		}
		return new File(path).delete();
	}
}
