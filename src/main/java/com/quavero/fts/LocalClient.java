/*
 * Performs the client operations directly on the local file system. Relative paths are resolved
 * with PathUtil.getAbsPath against m_curPath, which chdir moves and disconnect resets to
 * m_initPath; a path checked with hasDrive that starts with '/' or a drive letter is refused with
 * m_lastError set. connect and setLoginID do nothing, login only returns a fixed string and
 * isConnected always returns true. Each callback overload delegates to its plain version and
 * reports no progress, only raising the cancel flag when that returns or throws.
 */
package com.quavero.fts;

import com.quavero.close.CloseTools;
import com.quavero.fs.FileTools;
import com.quavero.fs.FilenamePatternFilter;
import com.quavero.fs.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class LocalClient extends FtClient
{
	/**
	 * Set from the root argument of FtClient.createObject; disconnect returns m_curPath to it.
	 */
	protected String m_initPath = "";
	protected String m_curPath = "";
	
	@Override
	public void connect() throws IOException 
	{
	}

	@Override
	public void disconnect() 
	{
		// Only the directory is reset; there is no connection to close.
		m_curPath = m_initPath;
	}

	@Override
	public boolean isConnected() 
	{
		return true;
	}

	@Override
	public String login(String loginID, String password, String session) 
	{
		return "connected";
	}

	@Override
	public void setLoginID(String loginID, String password) 
	{
		
	}

	/**
	 * Moves only to an existing directory; a missing target returns false with m_lastError
	 * unchanged.
	 */
	@Override
	public boolean chdir(String path) throws IOException 
	{
		if (hasDrive(path))
		{
			m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		// The result becomes the new m_curPath, so later relative paths resolve from it.
		String chdirPath = PathUtil.getAbsPath(m_curPath, path);	//绝对路径
		
		if (new File(chdirPath).isDirectory())
		{
			m_curPath = chdirPath;
			return true;
		}
		return false;
	}

	@Override
	public String getCwd() 
	{
		return this.m_curPath;
	}
	
	@Override
	public List<FileInfo> list(String pattern) 
	{
		if (hasDrive(pattern))
		{
			m_lastError = "路径不应该包含盘符";
			return null;
		}
		
		// dirAndName[0] is listed and dirAndName[1] filters entry names; null comes back when that
		// directory cannot be listed. Each entry gets all three times from lastModified and
		// read-only false.
		String[] dirAndName = PathUtil.splitFilePathAndName(PathUtil.getAbsPath(m_curPath, pattern));
		File[] files = new File(dirAndName[0]).listFiles(new FilenamePatternFilter(dirAndName[1]));
		if (null == files)
			return null;
		
		LinkedList<FileInfo> results = new LinkedList<FileInfo>();
		for(int i=0; i<files.length; i++)
		{
			File fl = files[i];
			boolean isDir = fl.isDirectory();
			long fileLen = fl.length();
			long lastModifyTime = fl.lastModified();
			FileInfo fi = new FileInfo(isDir, false, fileLen, lastModifyTime, lastModifyTime, lastModifyTime, fl.getPath());
			results.addLast(fi);
		}
		return results;
	}
	
	@Override
	public boolean mkdir(String dirname) 
	{
		if (hasDrive(dirname))
		{
			m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String result = PathUtil.getAbsPath(m_curPath, dirname);
		File fp = new File(result);
		// An existing directory counts as success; File.mkdir creates only the last level, so a
		// missing parent makes it return false.
		if (fp.isDirectory())
			return true;
		return fp.mkdir();
	}
	
	@Override
	public boolean rmdir(String dirname) 
	{
		if (hasDrive(dirname))
		{
			m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String path = PathUtil.getAbsPath(m_curPath, dirname);
		File fp = new File(path);
		// File.delete removes only an empty directory, so a non-empty one returns false;
		// deleteDirectory handles whole trees.
		if (fp.isDirectory())
		{
			return fp.delete();
		}
		return false;
	}

	@Override
	public boolean unlink(String filename, boolean flush) 
	{
		if (hasDrive(filename))
		{
			m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String path = PathUtil.getAbsPath(m_curPath, filename);
		File fp = new File(path);
		// Only regular files are deleted; a directory path returns false.
		if (fp.isFile())
		{
			return fp.delete();
		}
		return false;
	}

	@Override
	public boolean rename(String src, String dst) 
	{
		if (hasDrive(src) || hasDrive(dst))
		{
			m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String srcPath = PathUtil.getAbsPath(m_curPath, src);
		String dstPath = PathUtil.getAbsPath(m_curPath, dst);
		File srcFile = new File(srcPath);
		File dstFile = new File(dstPath);
		// File.renameTo reports failure as false rather than an exception.
		return srcFile.renameTo(dstFile);
	}

	@Override
	public boolean copy(String src, String dst) throws IOException 
	{
		if (hasDrive(src) || hasDrive(dst))
		{
			m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String srcPath = PathUtil.getAbsPath(m_curPath, src);
		String dstPath = PathUtil.getAbsPath(m_curPath, dst);
		// Always overwrites an existing destination.
		return PathUtil.copyFile(srcPath, dstPath, true);
	}

	@Override
	public FileInfo getFileInfo(String filePath) 
	{
		if (hasDrive(filePath))
		{
			m_lastError = "路径不应该包含盘符";
			return null;
		}
		
		String path = PathUtil.getAbsPath(m_curPath, filePath);
		File file = new File(path);
		// A missing path gives null, as FtsClient does.
		if (!file.exists())
			return null;
		boolean isDirectory = file.isDirectory();
		long length = file.length();
		long lastModifyTime = file.lastModified();
		
		// The path stored is the resolved absolute path, and all three times come from
		// lastModified.
		return new FileInfo(isDirectory, false, length, lastModifyTime, lastModifyTime, lastModifyTime, path);
	}

	@Override
	public boolean deleteDirectory(String directory) throws IOException 
	{
		if (hasDrive(directory))
		{
			this.m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String path = PathUtil.getAbsPath(m_curPath, directory);
		
		return PathUtil.deleteDirectory(path);
	}

	@Override
	public boolean copyDirectory(String src, String dst) throws IOException 
	{
		if (hasDrive(src) || hasDrive(dst))
		{
			this.m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String srcPath = PathUtil.getAbsPath(m_curPath, src);
		String dstPath = PathUtil.getAbsPath(m_curPath, dst);
		return PathUtil.copyDirectory(srcPath, dstPath);
	}

	@Override
	public boolean upload(String remoteFile, byte[] buffer, int offset, int length) throws IOException 
	{
		if (hasDrive(remoteFile))
		{
			this.m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String remote = PathUtil.getAbsPath(m_curPath, remoteFile);
		FileOutputStream fos = null;
		try
		{
			// FileOutputStream creates or truncates the file; any exception propagates after the
			// stream is closed, so true means all bytes were written.
			fos = new FileOutputStream(remote);
			fos.write(buffer, offset, length);
		}
		finally
		{
			CloseTools.close(fos);
		}
		
		return true;
	}

	@Override
	public byte[] download(String remoteFile) throws IOException 
	{
		if (hasDrive(remoteFile))
		{
			this.m_lastError = "路径不应该包含盘符";
			return null;
		}
		
		// Reading stops with null once the total passes 10485760 bytes, so a file of exactly that
		// size is still returned whole.
		final int MAX_LEN = 10*1024*1024;
		String filePath = PathUtil.getAbsPath(m_curPath, remoteFile);
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(filePath);
			int chunkLen = 1024;
			// Starts at 4096 bytes and grows as chunks arrive.
			ByteArrayOutputStream content = new ByteArrayOutputStream(chunkLen * 4);
			byte[] chunk = new byte[chunkLen] ;
			int readLen = 0;
			int sumLen = 0;
			// read returns -1 at the end and, with a non-empty buffer, never 0, so the loop ends
			// only at end of file.
			while((readLen = fis.read(chunk)) > 0)
			{
				content.write(chunk, 0, readLen);
				sumLen += readLen;
				if (sumLen > MAX_LEN)
				{
					m_lastError = "下载的文件过大";
					return null;
				}
			}
			return content.toByteArray();
		}
		finally
		{
			CloseTools.close(fis);
		}
	}

	@Override
	public byte[] download(String remoteFile, int offset, int length) throws IOException 
	{
		if (hasDrive(remoteFile))
		{
			this.m_lastError = "路径不应该包含盘符";
			return null;
		}
		
		// Up to length bytes from offset; fewer where the file ends first.
		return FileTools.readFile(PathUtil.getAbsPath(m_curPath, remoteFile), offset, length);
	}

	@Override
	public boolean downloadToFile(String remoteFile, String localFile, IFtMSGNotify callback, boolean overwrite) throws IOException 
	{
		// The copy runs without progress reports; the callback is told when it has ended, as
		// FtsClient does.
		try
		{
			return downloadToFile(remoteFile, localFile, overwrite);
		}
		finally
		{
			// Raised in finally, so the callback sees the flag even when the copy throws.
			if (callback != null)
				callback.setCancelFlag(true);
		}
	}

	@Override
	public boolean downloadToFile(String remoteFile, String localFile, boolean overwrite) throws IOException 
	{
		if (hasDrive(remoteFile))
		{
			this.m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String remotePath = PathUtil.getAbsPath(this.m_curPath, remoteFile);
		// Only remoteFile is checked with hasDrive; localFile is resolved against m_curPath the
		// same way.
		String dstPath = PathUtil.getAbsPath(this.m_curPath, localFile);
		
		return PathUtil.copyFile(remotePath, dstPath, overwrite);
	}

	@Override
	public boolean uploadFile(String localFile, String remoteFile, boolean overwrite, IFtMSGNotify callback) throws IOException 
	{
		try
		{
			return uploadFile(localFile, remoteFile, overwrite);
		}
		finally
		{
			if (callback != null)
				callback.setCancelFlag(true);
		}
	}

	@Override
	public boolean uploadFile(String localFile, String remoteFile, boolean overwrite) throws IOException 
	{
		if (hasDrive(remoteFile))
		{
			this.m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		// Only remoteFile is checked with hasDrive, as in downloadToFile.
		String srcPath = PathUtil.getAbsPath(this.m_curPath, localFile);
		String dstPath = PathUtil.getAbsPath(this.m_curPath, remoteFile);
		return PathUtil.copyFile(srcPath, dstPath, overwrite);
	}
	
	

	@Override
	public boolean downloadDirectory(String remote, String local, IFtMSGNotify callback, boolean overwrite) throws IOException 
	{
		try
		{
			return downloadDirectory(remote, local, overwrite);
		}
		finally
		{
			if (callback != null)
				callback.setCancelFlag(true);
		}
	}

	@Override
	public boolean downloadDirectory(String remote, String local, boolean overwrite) throws IOException 
	{
		if (hasDrive(remote))
		{
			this.m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String remotePath = PathUtil.getAbsPath(this.m_curPath, remote);
		String dstPath = PathUtil.getAbsPath(this.m_curPath, local);
		File dir= new File(dstPath);
		// With overwrite false an existing destination fails; with true copyDirectory runs into it
		// as is.
		if(!overwrite && dir.exists())
		{
			this.m_lastError = "目录已经存在";
			return false;
		}
		return PathUtil.copyDirectory(remotePath, dstPath);
	}

	@Override
	public boolean uploadDirectory(String local, String remote, boolean overwrite, IFtMSGNotify callback) throws IOException 
	{
		try
		{
			return uploadDirectory(local, remote, overwrite);
		}
		finally
		{
			if (callback != null)
				callback.setCancelFlag(true);
		}
	}

	@Override
	public boolean uploadDirectory(String local, String remote, boolean overwrite) throws IOException 
	{
		if (hasDrive(remote))
		{
			this.m_lastError = "路径不应该包含盘符";
			return false;
		}
		
		String srcPath = PathUtil.getAbsPath(this.m_curPath, local);
		String dstPath = PathUtil.getAbsPath(this.m_curPath, remote);
		if(!overwrite && new File(dstPath).exists())
		{
			this.m_lastError = "目录已经存在";
			return false;
		}
		return PathUtil.copyDirectory(srcPath, dstPath);
	}
	

	@Override
	public boolean setReadonly(String filePath, boolean readonly) throws IOException 
	{
		// Always throws an unchecked RuntimeException, not IOException, so callers catching only
		// IOException do not see it.
		throw new RuntimeException("not support");
	}

	@Override
	public List<FileInfo> listEx(String pattern, boolean argWildcharMatch)
			throws IOException {
		// With argWildcharMatch, the same name pattern is also listed in every subfolder.
		List<FileInfo> result = list(pattern);
		// Without wildcard matching, or when the top directory cannot be listed, the plain list
		// result is returned.
		if (result == null || !argWildcharMatch)
			return result;
		// The split uses the unresolved pattern, so each recursive pattern stays relative: a
		// subfolder name goes between the directory part and the name part, and matches come
		// parent first, then subfolder by subfolder.
		String[] dirAndName = PathUtil.splitFilePathAndName(pattern);
		for (File dir : new File(PathUtil.getAbsPath(m_curPath, dirAndName[0])).listFiles())
		{
			if (dir.isDirectory())
				result.addAll(listEx(PathUtil.getAbsPath(dirAndName[0], dir.getName() + "/" + dirAndName[1]), true));
		}
		return result;
	}
}
