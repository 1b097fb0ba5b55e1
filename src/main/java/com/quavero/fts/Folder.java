/*
 * Writes a directory tree into a tagged binary stream and rebuilds such a stream under a base
 * directory. serialize emits a tag 2 record with the folder path relative to m_basePath, then
 * writes each entry as a tag 1 file record or recurses into it as a subfolder. deserialize reads
 * records until the stream ends, creating directories and writing files after checking each target
 * stays under m_basePath. setFolder must run before either method; an optional IFtMSGNotify is
 * given name, size and progress and is polled for cancellation.
 */
package com.quavero.fts;

import com.quavero.close.CloseTools;
import com.quavero.fs.PathUtil;
import com.quavero.msg.Msg;
import com.quavero.string.StringTools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class Folder 
{
	/**
	 * m_folder must begin with m_basePath; serialize cuts that prefix off to form relative paths,
	 * and deserialize places everything under m_basePath.
	 */
	protected String m_folder;
	protected String m_basePath;
	public void setFolder(String folder, String basePath)
	{
		this.m_folder = folder;
		this.m_basePath = basePath;
	}
	
	public boolean serialize(DataOutputStream dos, IFtMSGNotify msgCallback) throws IOException
	{
		FileInputStream fis = null;
		final int bufferLen = 32*1024;
		byte[] buf = new byte[bufferLen];
		
		File srcDir = new File(m_folder);
		File[] files = srcDir.listFiles();
		if (null == files)
			return false;
		
		try
		{
			//目录标记
			dos.writeInt(2);
			// When m_folder is the base itself the remainder is empty after trimming slashes, and
			// '.' is sent so deserialize maps it to its own base.
			String filePath = StringTools.rtrim(m_folder.substring(m_basePath.length()), "/\\");
			if (0 == filePath.length())
				filePath = ".";
			byte[] filePathBytes = Msg.getBytes(filePath);
			dos.writeInt(filePathBytes.length);
			dos.write(filePathBytes);
			
			for (int i=0; i<files.length; i++)
			{
				File fl = files[i];
				if (fl.isFile())
				{
					String relativePath = fl.getAbsolutePath().substring(m_basePath.length()+1);
					
					//序列化文件
					dos.writeInt(1);
					
					filePathBytes = Msg.getBytes(relativePath);
					dos.writeInt(filePathBytes.length);
					dos.write(filePathBytes);
					
					//创建文件属性结构
					int fileModTime = (int)(PathUtil.getFileModTime(fl.getAbsolutePath())/1000);
					int fileAttr = 8;
					dos.writeInt(fileAttr);
					dos.writeInt(fileModTime);
					dos.writeInt(fileModTime);
					
					//创建文件长度结构
					long fileLen = fl.length();
					dos.writeLong(fileLen);
					
					//输入文件数据
					fis = new FileInputStream(fl.getAbsolutePath());
					int n = 0;
					if (msgCallback != null)
					{
						msgCallback.setCurrFile(relativePath);
						msgCallback.setTotal(fl.length());
					}
					long transferLen = 0;
					while(true)
					{
						if (msgCallback != null)
						{
							if (msgCallback.getCancelFlag())
								break;
						}
						n = fis.read(buf);
						if (n < 0)
							break;
						dos.write(buf, 0, n);
						transferLen += n;
						if (msgCallback != null)
						{
							msgCallback.setProg(transferLen);
						}
						
						if (n < bufferLen)
							break;
					}
					
					CloseTools.close(fis);
				}
				else
				{
					// Anything not a regular file is recursed into with the same base, so
					// subfolders are written depth-first, each opening with its own tag 2 record.
					Folder subFolder = new Folder();
					subFolder.setFolder(fl.getAbsolutePath(), m_basePath);
					subFolder.serialize(dos, msgCallback);
				}
			}
			
			// The cancel flag is left alone: serialize recurses for each subfolder, and the caller
			// raises the flag once the whole transfer has ended.
			return true;
		}
		finally
		{
			CloseTools.close(fis);
		}
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links, so a received name like ../x fails. The added
	 * separator keeps a sibling /data2 from matching base /data.
	 */
	private boolean isInsideBase(String path) throws IOException
	{
		String base = new File(this.m_basePath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	/**
	 * Returns true only when the stream ends at a record boundary; false for a bad length, an
	 * unknown tag, a path outside the base or a failed directory creation.
	 */
	public boolean deserialize(DataInputStream dis, IFtMSGNotify msgCallback) throws IOException
	{
		final int MAX_FILE_LEN = 260;
		final int bufferLen = 32*1024;
		byte[] pathBuf = new byte[MAX_FILE_LEN];
		byte[] nameBuf = new byte[MAX_FILE_LEN];
		
		String filePath = "";
		String fileName = "";
		int pathLen = 0;
		int nameLen = 0;
		int attr = 0;
		int createDate = 0, modDate = 0;
		long fileLen = 0;
		int flushLen = 0;
		long transferLen = 0;
		
		int tag = 0;
		
		FileOutputStream fos = null;
		byte[] buf = new byte[bufferLen];
		
		try
		{
			while(true)
			{
				try
				{
					// The stream has no end marker. The end of stream here is the normal end and
					// returns true; any other IOException is thrown.
					tag = dis.readInt();
				}
				catch (EOFException e)
				{
					//数据读取完毕
					return true;
				}
				
				if (tag == 2)
				{
					pathLen = dis.readInt();
					if (pathLen <= 0)
						return false;
					
					// A socket may hand over fewer bytes than asked for, so the name is read fully.
					dis.readFully(pathBuf, 0, pathLen);
					
					filePath = Msg.newString(pathBuf, 0, pathLen);
					if (filePath.compareTo(".") == 0)
					{
						filePath = this.m_basePath;
					}
					else
					{
						filePath = this.m_basePath + "/" + filePath;
					}
					
					if (!isInsideBase(filePath))
						return false;
					
					if (!PathUtil.createDirectory(filePath))
						return false;
				}
				else if (tag == 1)
				{
					nameLen = dis.readInt();
					if (nameLen < 0)
						return false;
					
					dis.readFully(nameBuf, 0, nameLen);
					fileName = Msg.newString(nameBuf, 0, nameLen);
					
					filePath = PathUtil.getAbsPath(this.m_basePath, fileName);
					
					if (!isInsideBase(filePath))
						return false;
	
					if (!PathUtil.createDirectory(PathUtil.getFilePath(filePath)))
						return false;
					
					attr = dis.readInt();
					createDate = dis.readInt();
					modDate = dis.readInt();
					fileLen = dis.readLong();
					System.out.print("fileLength ==== "+fileLen);
					fos = new FileOutputStream(filePath);
					
					if (msgCallback != null)
					{
						msgCallback.setCurrFile(filePath);
						msgCallback.setTotal(fileLen);
					}
					transferLen = fileLen;
					long recvAll = 0;
					// Each read asks for at most 32 KiB or the bytes left, so it never consumes
					// the next record: a 40000-byte file takes 32768 then up to 7232 more.
					while(transferLen > 0)
					{
						if (transferLen > bufferLen)
							flushLen = bufferLen;
						else
							flushLen = (int)(transferLen);
						
						if (msgCallback != null)
						{
							if (msgCallback.getCancelFlag())
								break;
						}
						int recvLen = dis.read(buf, 0, flushLen);
						if (recvLen < 0)
							throw new EOFException("stream ended inside " + filePath);
						fos.write(buf, 0, recvLen);
						transferLen -= recvLen;
						
						recvAll += recvLen;
						if (msgCallback != null) 
						{						
							msgCallback.setProg(recvAll); 
						}
					}
					
					CloseTools.close(fos);
					// Multiplying by 1000L keeps the arithmetic long; an int product would
					// overflow for any second count above about 2.1 million.
					new File(filePath).setLastModified(modDate*1000L);
				}
				else
				{
					return false;
				}
			}
		}
		finally
		{
			if (msgCallback != null)
			{
				// Raised on every exit, normal or not, so a callback reused for another transfer
				// must be cleared first.
				msgCallback.setCancelFlag(true);
			}
			CloseTools.close(fos);
		}
	}
}
