package com.quavero.fts;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Common base for file-transfer back ends; createObject picks one by URL scheme. Most operations
 * take paths relative to the client's current directory.
 */
public abstract class FtClient 
{
	protected String m_rootDirectory = "";		//默认当前工作目录
	protected String m_lastError = "";
	protected IFtMSGNotify msgNotify = null;
	
	/**
	 * 判断是否以盘符或'/'开头
	 * @param path
	 * @return
	 */
	static boolean hasDrive(String path)
	{
		// For example, "/x" and "C:" return true, while "C", "" and "x/y" return false.
		if (path.length() >= 1 && path.charAt(0) == '/')
		{
			return true;
		}
		else if (path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':')
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 从URI中解析用户名和密码
	 * @param uri
	 * @return [用户名, 密码], 不存在时为空字符串
	 */
	static String[] resolveUserInfo(URI uri)
	{
		String[] validatePair = new String[2];
		
		String userInfo = uri.getUserInfo();
		if (userInfo == null)
		{
			validatePair[0] = "";
			validatePair[1] = "";
			return validatePair;
		}
		
		// Splits at the first colon only, so "u:p:q" gives user "u" and password "p:q". A user
		// with no colon gets an empty password.
		int pos = userInfo.indexOf(":");
		if (pos == -1)
		{
			validatePair[0] = userInfo;
			validatePair[1] = "";
		}
		else
		{
			validatePair[0] = userInfo.substring(0, pos);
			validatePair[1] = userInfo.substring(pos+1);
		}
		
		return validatePair;
	}
	
	/**
	 * 工厂方法
	 * @param url, 工作目录
	 * @return
	 * @throws IOException 
	 */
	public static FtClient createObject(String url, String root) throws IOException, URISyntaxException
	{
		LocalClient lc;
		
		// An empty url selects the local file system, the same as the "file" scheme. root becomes
		// both the initial and the current directory.
		if (url.length() == 0)
		{
			if (root.length() == 0)
			{
				throw new IOException("在file协议下, root参数应该传递<drive:>/, 不能传递空字符串");
			}
			else if (!hasDrive(root))
			{
				throw new IOException("在file协议下, root参数应该传递<drive:>/, 不能传递空字符串");
			}
			lc = new LocalClient();
			lc.m_initPath = root;
			lc.m_curPath = lc.m_initPath;
			return lc;
		}
		
		// A malformed url throws URISyntaxException. A url without a scheme leaves protocol null,
		// and the comparison below then throws NullPointerException.
		URI uri = new URI(url);
		String protocol = uri.getScheme();
		FtsClient tsClient = null;
		String[] arrayUser = null;
		if (protocol.compareToIgnoreCase("fts") == 0)
		{
			String hostName = uri.getHost();
			// getPort returns -1 when the URL has no port, which is replaced by DEFAULT_PORT.
			int tsPort = uri.getPort();
			//未指定端口时使用默认端口
			if (tsPort <= 0)
				tsPort = FtsClient.DEFAULT_PORT;
			tsClient = new FtsClient(hostName, tsPort, root);
			
			arrayUser = resolveUserInfo(uri);
			// Login is attempted only when a user name is present. The password may be empty, and
			// the session is always "".
			if (arrayUser == null 
					|| arrayUser.length == 0
					|| arrayUser[0].length() == 0)
				return tsClient;
			else
			{
				tsClient.login(arrayUser[0], arrayUser[1], "");
				return tsClient;
			}
		}
		else if (protocol.compareToIgnoreCase("ftp") == 0)
		{
			return null;
		}
		else if (protocol.compareToIgnoreCase("file") == 0)
		{
			if (root.length() == 0)
			{
				throw new IOException("在file协议下, root参数应该传递<drive:>/, 不能传递空字符串");
			}
			else if (!hasDrive(root))
			{
				throw new IOException("在file协议下, root参数应该传递<drive:>/, 不能传递空字符串");
			}
			lc = new LocalClient();
			lc.m_initPath = root;
			lc.m_curPath = lc.m_initPath;
			return lc;
		}
		else
		{
			// Unknown schemes throw an unchecked exception, not IOException.
			throw new RuntimeException("未被支持的协议类型");
		}
	}
	
	/**
	 * 尝试连接
	 * @throws IOException
	 */
	public abstract void connect()throws IOException;
	
	/**
	 * 断开联接
	 * @throws IOException
	 */
	public abstract void disconnect()throws IOException;
	
	/**
	 * 是否已经连接
	 */
	public abstract boolean isConnected();	
	
	/**
	 * 登录, 本地目录不需要实现
	 * @param loginID	登录账号或用户名
	 * @param password	密码
	 * @param session
	 * @throws IOException
	 */
	public abstract String login(String loginID, String password, String session)throws IOException;
	
	/**
	 * 设置登录ID
	 * @param loginID
	 * @param password
	 */
	public abstract void setLoginID(String loginID, String password);
	
	/**
	 * 切换当前工作目录
	 * @param path
	 * @return 成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean chdir(String path) throws IOException;
	
	/**
	 * 获取当前工作目录
	 * @return 获取默认工作目录
	 * @throws IOException 
	 */
	public abstract String getCwd()throws IOException;
	
	
	/**
	 * 带状态的列表
	 * @param pattern
	 * @param argWildcharMatch, 使用通配符匹配
	 * @return
	 * @throws IOException
	 */
	public abstract List<FileInfo> listEx(String pattern, boolean argWildcharMatch) throws IOException;
	
	/**
	 * 列出目录下的文件列表
	 * @param pattern 列出目录或文件的表达式
	 * @return 返回FileInfo列表
	 * @throws IOException 
	 */
	public abstract List<FileInfo> list(String pattern) throws IOException;
	
	/**
	 * 创建目录
	 * @param dirname	目录名
	 * @return 创建成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean mkdir(String dirname) throws IOException;
	
	/**
	 * 删除目录
	 * @param dirname	目录名
	 * @return 删除成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean rmdir(String dirname) throws IOException;
	
	/**
	 * 删除文件
	 * @param filename	文件
	 * @param flush 
	 * @return 删除成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean unlink(String filename, boolean flush) throws IOException;
	
	/**
	 * 将源文件重命名为目标文件
	 * @param src
	 * @param dst
	 * @return 成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean rename(String src, String dst) throws IOException;
	
	/**
	 * copy文件
	 * @param src
	 * @param dst
	 * @return 成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean copy(String src, String dst) throws IOException;
	
	/**
	 * 获取文件信息
	 * @param filePath
	 * @return filePath的文件属性
	 * @throws IOException 
	 */
	public abstract FileInfo getFileInfo(String filePath) throws IOException;
	
	/**
	 * 删除目录包括子目录
	 * @param directory
	 * @return 删除成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean deleteDirectory(String directory) throws IOException;
	
	/**
	 * copy目录包括子目录
	 * @param src
	 * @param dst
	 * @return copy成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean copyDirectory(String src, String dst) throws IOException;
	
	/**
	 * 上传文件
	 * @param remoteFile
	 * @param buffer
	 * @return 上传成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean upload(String remoteFile, byte[] buffer, int offset, int length)throws IOException;
	
	/**
	 * 上传文件
	 * @param remoteFile
	 * @param buffer
	 * @return 上传成功返回true, 失败返回false
	 * @throws IOException 
	 */
	public boolean upload(String remoteFile, byte[] buffer)throws IOException
	{
		// Sends the whole array; buffer must not be null.
		return upload(remoteFile, buffer, 0, buffer.length);
	}
	
	/**
	 * 截尾式下载，也就是从偏移位置开始下载
	 * @param remoteFile
	 * @param offset
	 * @param length
	 * @return
	 * @throws IOException 
	 */
	public abstract byte[] download(String remoteFile, int offset, int length) throws IOException;
	
	
	/**
	 * 下载文件
	 * @param remoteFile
	 * @return
	 * @throws IOException 
	 */
	public abstract byte[] download(String remoteFile) throws IOException;
	
	/**
	 * 
	 * @param remoteFile	远程文件路径
	 * @param localFile		本地文件路径
	 * @param overwrite 如果本地文件已经存在, 是否覆盖?
	 * @return	下载成功,true, 失败, false
	 * @throws IOException 
	 */
	public abstract boolean downloadToFile(String remoteFile, String localFile, boolean overwrite) throws IOException;
	
	/**
	 * 
	 * @param remoteFile	远程文件路径
	 * @param localFile		本地文件路径
	 * @param callback	传输进度回调函数
	 * @param overwrite 如果本地文件已经存在, 是否覆盖?
	 * @return	下载成功,true, 失败, false
	 * @throws IOException 
	 */
	public abstract boolean downloadToFile(String remoteFile, String localFile, IFtMSGNotify callback, boolean overwrite) throws IOException;
	
	/**
	 * 上传文件
	 * @param localFile
	 * @param remoteFile
	 * @param overwrite 如果远程文件已经存在, 是否覆盖?
	 * @return	上传成功,true, 失败, false
	 * @throws IOException 
	 */
	public abstract boolean uploadFile(String localFile, String remoteFile, boolean overwrite) throws IOException;
	
	/**
	 * 上传文件
	 * @param localFile
	 * @param remoteFile
	 * @param callback, 传输状态回调
	 * @param overwrite 如果远程文件已经存在, 是否覆盖?
	 * @return	上传成功,true, 失败, false
	 * @throws IOException 
	 */
	public abstract boolean uploadFile(String localFile, String remoteFile, boolean overwrite, IFtMSGNotify callback) throws IOException;

	/**
	 * 下载目录
	 * @param remote
	 * @param local
	 * @param overwrite 如果本地目录已经存在, 是否覆盖?
	 * @return
	 * @throws IOException
	 */
	public abstract boolean downloadDirectory(String remote, String local, boolean overwrite) throws IOException;
	
	/**
	 * 下载目录
	 * @param remote
	 * @param local
	 * @param callback, 传输状态回调
	 * @param overwrite 如果本地目录已经存在, 是否覆盖?
	 * @return
	 * @throws IOException
	 */
	public abstract boolean downloadDirectory(String remote, String local, IFtMSGNotify callback, boolean overwrite) throws IOException;
	
	/**
	 * 上传目录
	 * @param local
	 * @param remote
	 * @param overwrite 如果远程目录已经存在, 是否覆盖?
	 * @return
	 * @throws IOException
	 */
	public abstract boolean uploadDirectory(String local, String remote, boolean overwrite) throws IOException;
	
	/**
	 * 上传目录
	 * @param local
	 * @param remote
	 * @param callback, 传输状态回调
	 * @param overwrite 如果远程目录已经存在, 是否覆盖?
	 * @return
	 * @throws IOException
	 */
	public abstract boolean uploadDirectory(String local, String remote, boolean overwrite, IFtMSGNotify callback) throws IOException;
	
	/**
	 * 设置文件是否只读
	 * @param filePath 文件路径
	 * @param readonly, 是否只读
	 * @return 成果返回true, 失败返回false
	 * @throws IOException 
	 */
	public abstract boolean setReadonly(String filePath, boolean readonly) throws IOException;
	

	/**
	 * LocalClient never clears this field, so after a later successful call it can still describe
	 * an earlier failure.
	 */
	public String getLastError() {
		return this.m_lastError;
	}
}
