/*
 * Client for a remote file server. Each operation is sent as a Msg command over a pooled TCP
 * connection, and the reply is read back into the same Msg. Every public operation follows one
 * pattern: reject paths with a drive (per FtClient.hasDrive), resolve the path against m_curPath,
 * borrow a connection and send the command. The connection is returned to the static shared POOL
 * in finally, unless an IOException caused it to be discarded. Large files and whole directories
 * travel over a second socket to the same address, on the port the server names in __fts_port, and
 * __fts_id is written on that socket first. m_curPath and m_loginId are per-instance state that
 * chdir and login update, and every command except login sends login_id.
 */
package com.quavero.fts;

import com.quavero.close.CloseTools;
import com.quavero.fs.FileTools;
import com.quavero.fs.PathUtil;
import com.quavero.msg.Msg;
import com.quavero.net.ConnectionPool;
import com.quavero.util.TbsSystem;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

/** 用于操作文件管理中心(FtsServer)的类, 通过此类客户端可以调用FtsServer提供的各种功能，
 * 主要包括以下方面：
 * 1.上传文件/目录，下载文件/目录
 * 2.远程操作文件：增加目录，删除目录，删除文件/目录，设置只读属性等等
 * 3.查询文件信息
 */
public class FtsClient extends FtClient {
	/**
	 * createObject uses this when the URL has no port; the constructors take the port explicitly.
	 */
	static public final int DEFAULT_PORT = 1240;

	// 与服务器连接的简单封装
	class _Connection {
		/**
		 * The borrowed pooled socket; a new _Connection wraps it on each _borrow, and _return or
		 * _discard hand this socket back to POOL.
		 */
		Socket m_socket;
		/**
		 * Stream wrappers created once per borrow over the socket's own streams.
		 */
		DataInputStream m_is;
		/**
		 * _return flushes this stream before pooling the socket, and a failed flush sends the
		 * socket to discard instead.
		 */
		DataOutputStream m_os;

		_Connection(Socket s) throws IOException {
			m_socket = s;
			m_is = new DataInputStream(m_socket.getInputStream());
			m_os = new DataOutputStream(m_socket.getOutputStream());
		}

		void send(Msg msg) throws IOException {
			msg.send(m_os);
		}

		/**
		 * Fills the given Msg from the socket; list and listEx also call this directly to pull
		 * each further entry of a multi-message reply.
		 */
		void recv(Msg msg) throws EOFException, IOException {
			msg.receive(m_is);
		}
	}

	// //////////////////////////////////////////////////////////////////////////

	// a pool to reuse the connections to fts
	protected static final ConnectionPool POOL = new ConnectionPool();

	/**
	 * Every request starts from a Msg whose command field names the server operation; callers add
	 * their own fields before calling request.
	 */
	protected static Msg newCommand(String command) throws IOException {
		Msg msg = new Msg();
		msg.setValue("command", command);
		return msg;
	}

	// the address of the remote server
	private String m_address = "";
	// the port of the remote server
	private int m_port;
	// the current working directory
	private String m_curPath = "";
	// the login id
	private String m_loginId = "";

	// //////////////////////////////////////////////////////////////////////////

	public FtsClient(String address, final int port, String sPath) throws IOException {
		// Delegates with an empty login id, so commands carry an empty login_id until login or
		// setLoginId supplies one.
		this(address, port, sPath, "");
	}

	public FtsClient(String address, final int port, String path, String id) throws IOException {
		m_address = address;
		m_port = port;
		m_curPath = path;
		m_loginId = id;
		// Borrows and immediately returns one pooled socket, so an IOException from POOL.borrow
		// propagates out of the constructor rather than surfacing on the first command.
		_test();
	}

	// //////////////////////////////////////////////////////////////////////////

	// inherited from FtClient
	public void connect() throws IOException {
	}

	// inherited from FtClient
	public void disconnect() {
	}

	// inherited from FtClient
	public boolean isConnected() {
		// Connections are borrowed per call rather than held, so there is no connection state to
		// report; connect and disconnect are empty for the same reason.
		return true;
	}

	// //////////////////////////////////////////////////////////////////////////

	public void request(_Connection conn, Msg msg) throws IOException {
		// The reply is received into the same Msg the request was built in, so callers read reply
		// fields from msg after this returns. m_lastError is overwritten by every request,
		// including successful ones, with whatever getValue returns for the reply's error field.
		conn.send(msg);
		conn.recv(msg);

		m_lastError = msg.getValue("error");
	}

	// //////////////////////////////////////////////////////////////////////////

	/** inherited from FtClient */
	public String login(String user, String pwd, String session) throws IOException {
		// Connection handling used by every command method: on IOException the connection is
		// discarded and conn set to null, so finally does not also return it to the pool; on any
		// other exit finally returns it.
		_Connection conn = _borrow();
		try {
			Msg msg = newCommand("login");
			msg.setValue("uid", user);
			msg.setValue("password", pwd);
			msg.setValue("remote_ip", session);
			request(conn, msg);

			// The server-issued id replaces any id set earlier and is sent as login_id by all
			// later commands.
			m_loginId = msg.getValue("login_id");

			return m_loginId;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	@Deprecated
	public void setLoginID(String id, String pwd) {
		// The pwd argument is ignored; only the id is stored, exactly as setLoginId does.
		m_loginId = id;
	}

	public void setLoginId(String id) {
		m_loginId = id;
	}

	/** inherited from FtClient */
	public boolean chdir(String sPath) throws IOException {
		// Paths that FtClient.hasDrive flags are rejected with IllegalArgumentException before any
		// connection is borrowed; the same check opens every path-taking method.
		if (FtClient.hasDrive(sPath))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			// Relative paths are resolved against m_curPath here and in every other command, and
			// only the resolved path is sent.
			sPath = PathUtil.getAbsPath(m_curPath, sPath);

			Msg msg = newCommand("chdir");
			msg.setValue("dir", sPath);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			boolean ok = msg.getBoolean("success");
			// m_curPath changes only after the server confirms the directory, so a failed chdir
			// leaves the base for later relative paths unchanged.
			if (ok)
				m_curPath = sPath;
			return ok;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public String getCwd() {
		return m_curPath;
	}

	/** inherited from FtClient */
	public List<FileInfo> list(String sPath) throws IOException {
		if (FtClient.hasDrive(sPath))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			sPath = PathUtil.getAbsPath(m_curPath, sPath);

			Msg msg = newCommand("list");
			msg.setValue("pattern", sPath);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			// A failed listing returns null rather than an empty list, so callers must tell the
			// two apart.
			if (!msg.getBoolean("success"))
				return null;

			LinkedList<FileInfo> results = new LinkedList<FileInfo>();
			// The reply is a sequence of messages: the first reply already holds the first entry,
			// and each conn.recv refills msg with the next, until a message carrying the end key
			// arrives. A first reply that already has end yields an empty list.
			while (!msg.existValue("end")) {
				// receive the file information to result
				int attrib = msg.getInt("attrib");
				long ct = msg.getLong("time_create");
				long at = msg.getLong("time_access");
				long mt = msg.getLong("time_write");
				long size = msg.getLong("size");
				String name = msg.getValue("name");

				// Bit 0x10 of attrib is passed in the isDir position and bit 0x01 in the readonly
				// position, matching the argument order getFileInfo uses; attrib 0x11 sets both.
				// Times are multiplied by 1000, and are passed in the order create, write, access
				// even though they are read as create, access, write.
				FileInfo fi = new FileInfo((attrib & 0x10) != 0, (attrib & 0x01) != 0, size, ct * 1000, mt * 1000,
						at * 1000, name);
				results.addLast(fi);

				// receive the next message
				conn.recv(msg);
			}
			return results;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public boolean mkdir(String sDir) throws IOException {
		if (FtClient.hasDrive(sDir))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			sDir = PathUtil.getAbsPath(m_curPath, sDir);

			Msg msg = newCommand("mkdir");
			msg.setValue("dir", sDir);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			// A false return is the server's refusal; only transport failures throw.
			boolean ok = msg.getBoolean("success");
			if (!ok)
				m_lastError = msg.getValue("error");
			return ok;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public boolean rmdir(String sDir) throws IOException {
		if (FtClient.hasDrive(sDir))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			sDir = PathUtil.getAbsPath(m_curPath, sDir);

			Msg msg = newCommand("rmdir");
			msg.setValue("dir", sDir);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			boolean ok = msg.getBoolean("success");
			if (!ok)
				m_lastError = msg.getValue("error");
			return ok;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public boolean unlink(String fn, boolean bDir) throws IOException {
		if (FtClient.hasDrive(fn))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			fn = PathUtil.getAbsPath(m_curPath, fn);

			Msg msg = newCommand("unlink");
			msg.setValue("filename", fn);
			// bDir travels to the server as the force flag.
			msg.setValue("force", bDir);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			boolean ok = msg.getBoolean("success");
			if (!ok)
				m_lastError = msg.getValue("error");
			return ok;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public boolean rename(String oldname, String newname) throws IOException {
		if (FtClient.hasDrive(oldname) || FtClient.hasDrive(newname))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			// Both names resolve against the same m_curPath, so a relative newname is relative to
			// the working directory, not to oldname's directory.
			oldname = PathUtil.getAbsPath(m_curPath, oldname);
			newname = PathUtil.getAbsPath(m_curPath, newname);

			Msg msg = newCommand("rename");
			msg.setValue("oldname", oldname);
			msg.setValue("newname", newname);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			boolean ok = msg.getBoolean("success");
			if (!ok)
				m_lastError = msg.getValue("error");
			return ok;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public boolean copy(String oFile, String dFile) throws IOException {
		if (FtClient.hasDrive(oFile) || FtClient.hasDrive(dFile))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			// Only the two names are sent, so the copy happens on the server and no file data
			// passes through this client.
			oFile = PathUtil.getAbsPath(m_curPath, oFile);
			dFile = PathUtil.getAbsPath(m_curPath, dFile);

			Msg msg = newCommand("copy");
			msg.setValue("oldname", oFile);
			msg.setValue("newname", dFile);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			boolean ok = msg.getBoolean("success");
			if (!ok)
				m_lastError = msg.getValue("error");
			return ok;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public FileInfo getFileInfo(String sFilename) throws IOException {
		if (hasDrive(sFilename))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			sFilename = PathUtil.getAbsPath(m_curPath, sFilename);

			Msg msg = newCommand("getfileinfo");
			msg.setValue("filename", sFilename);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			boolean ok = msg.getBoolean("success");
			if (!ok)
				return null;

			boolean isDir = msg.getBoolean("is_dir");
			boolean isReadonly = msg.getBoolean("is_readonly");
			// Times are scaled by 1000 exactly as list scales them, so FileInfo gets the same
			// units from both calls.
			long createTime = msg.getLong("create_time") * 1000;
			long writeTime = msg.getLong("modify_time") * 1000;
			long accessTime = msg.getLong("access_time") * 1000;
			long size = msg.getLong("length");
			// The returned name comes from the reply, not from sFilename.
			String fn = msg.getValue("filename");
			return new FileInfo(isDir, isReadonly, size, createTime, writeTime, accessTime, fn);
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public boolean deleteDirectory(String sDir) throws IOException {
		if (hasDrive(sDir))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			sDir = PathUtil.getAbsPath(m_curPath, sDir);

			Msg msg = newCommand("delete_dir");
			msg.setValue("dir", sDir);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			// The outcome is returned as is; the reply's error text is still available through
			// m_lastError, set by request.
			return msg.getBoolean("success");
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public boolean copyDirectory(String sDirFrom, String sDirTo) throws IOException {
		if (hasDrive(sDirFrom) || hasDrive(sDirTo))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			sDirFrom = PathUtil.getAbsPath(m_curPath, sDirFrom);
			sDirTo = PathUtil.getAbsPath(m_curPath, sDirTo);

			Msg msg = newCommand("copy_dir");
			msg.setValue("old_dir", sDirFrom);
			msg.setValue("new_dir", sDirTo);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			return msg.getBoolean("success");
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public boolean setReadonly(String sFilename, boolean readonly) throws IOException {
		if (hasDrive(sFilename))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			sFilename = PathUtil.getAbsPath(m_curPath, sFilename);

			Msg msg = newCommand("set_readonly");
			msg.setValue("filename", sFilename);
			msg.setValue("readonly", readonly);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			return msg.getBoolean("success");
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}

	}

	/** inherited from FtClient */
	public boolean upload(String path, byte[] data, int nOffset, int nSize) throws IOException {
		if (hasDrive(path))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			path = PathUtil.getAbsPath(m_curPath, path);

			Msg msg = newCommand("upload");
			msg.setValue("filename", path);
			// Only data[nOffset, nOffset + nSize) goes into the message; for example, nOffset 4
			// and nSize 10 send bytes 4 to 13, in one round trip with no side channel.
			msg.setValue("data", data, nOffset, nSize);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			return msg.getBoolean("success");
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public byte[] download(String path) throws IOException {
		if (hasDrive(path))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			path = PathUtil.getAbsPath(m_curPath, path);

			Msg msg = newCommand("download");
			msg.setValue("filename", path);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			if (!msg.getBoolean("success"))
				return null;

			// The whole file arrives inside the reply's data field and is held in memory; null
			// means the server reported failure.
			return msg.getData("data");
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public byte[] download(String remotePath, int startPos, int sizeRequire) throws IOException {
		if (hasDrive(remotePath))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			remotePath = PathUtil.getAbsPath(m_curPath, remotePath);

			Msg msg = newCommand("download");
			msg.setValue("filename", remotePath);
			// startPos is sent as startpos and sizeRequire as endpos.
			msg.setValue("startpos", startPos);
			msg.setValue("endpos", sizeRequire);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			if (!msg.getBoolean("success"))
				return null;

			return msg.getData("data");
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}

	/** inherited from FtClient */
	public boolean downloadToFile(String remotePath, String filename, IFtMSGNotify arg, boolean bOverwrite)
			throws IOException {
		if (hasDrive(remotePath))
			throw new IllegalArgumentException("路径不应该包含盘符");
		remotePath = PathUtil.getAbsPath(m_curPath, remotePath);

		File f = new File(filename);
		// The local path is canonicalised once, before the overwrite check and the retries, so
		// every attempt writes to the same file.
		filename = f.getCanonicalPath();
		if (!bOverwrite && f.exists())
			return false;

		// Up to 10 attempts: each false from _downloadFile is followed by TbsSystem.sleep(1000),
		// including after the tenth, and then false is returned. An IOException from
		// _downloadFile, which includes a server refusal, leaves the loop at once and propagates.
		int nTry = 0;
		do {
			nTry++;
			boolean ok = _downloadFile(remotePath, filename, arg);
			if (ok)
				return true;
			TbsSystem.sleep(1000);
		} while (nTry < 10);

		return false;
	}

	/** inherited from FtClient */
	public boolean downloadToFile(String remotePath, String filename, boolean bOverwrite) throws IOException {
		if (hasDrive(remotePath))
			throw new IllegalArgumentException("路径不应该包含盘符");
		remotePath = PathUtil.getAbsPath(m_curPath, remotePath);

		File f = new File(filename);
		filename = f.getCanonicalPath();
		if (!bOverwrite && f.exists())
			return false;

		// Same retry scheme as the notifier overload, but without progress callbacks.
		int nTry = 0;
		do {
			nTry++;
			boolean ok = _downloadFile(remotePath, filename, null);
			if (ok)
				return true;
			TbsSystem.sleep(1000);
		} while (nTry < 10);

		return false;
	}

	/** inherited from FtClient */
	public boolean uploadFile(String localFile, String remotePath, boolean bOverwrite) throws IOException {
		if (hasDrive(remotePath))
			throw new IllegalArgumentException("路径不应该包含盘符");
		remotePath = PathUtil.getAbsPath(m_curPath, remotePath);

		// determine if we should send this file
		final int threshold = 1048576;

		// The threshold is 1048576, the same 1024 * 1024 the notifier overload spells out: a file
		// of exactly 1048576 bytes goes inline and one of 1048577 bytes goes through _uploadFile.
		// File.length is 0 for a missing file, so a missing local file takes the inline branch.
		File f = new File(localFile);
		if (f.length() <= threshold) {
			// The file is small enough to be bundle here
			_Connection conn = _borrow();
			try {
				// The whole file is read into memory and sent in a single upload command together
				// with the overwrite flag.
				byte[] data = FileTools.readFile(localFile, threshold);

				Msg msg = newCommand("upload");
				msg.setValue("filename", remotePath);
				msg.setValue("data", data);
				msg.setValue("login_id", m_loginId);
				msg.setValue("overwrite", bOverwrite);
				request(conn, msg);

				return msg.getBoolean("success");
			} catch (IOException e) {
				_discard(conn);
				conn = null;
				throw e;
			} finally {
				if (conn != null)
					_return(conn);
			}
		} else {
			// This short pause runs once, before the first side-channel attempt.
			TbsSystem.sleep(100);

			// The file is large enough to be sent through the side channel
			int nTry = 0;
			// At most 10 calls to _uploadFile, with sleep(1000) after each false. f.length() is
			// read again on each attempt, so a file that changes between attempts is announced
			// with its current size.
			do {
				nTry++;
				boolean ok = _uploadFile(localFile, remotePath, f.length(), bOverwrite, null);
				if (ok)
					return true;
				TbsSystem.sleep(1000);
			} while (nTry < 10);
			return false;
		}
	}

	/** inherited from FtClient */
	public boolean uploadFile(String localFile, String remotePath, boolean bOverwrite, IFtMSGNotify arg)
			throws IOException {
		if (hasDrive(remotePath))
			throw new IllegalArgumentException("路径不应该包含盘符");
		remotePath = PathUtil.getAbsPath(m_curPath, remotePath);

		// determine if we should send this file
		final int threshold = 1024 * 1024;

		File f = new File(localFile);
		if (f.length() <= threshold) {
			// The file is small enough to be bundle here
			_Connection conn = _borrow();
			try {
				if (arg != null) {
					// The notifier learns the file name before any I/O, so it is set even if
					// reading the file fails.
					arg.setCurrFile(localFile);
				}

				byte[] data = FileTools.readFile(localFile, threshold);

				Msg msg = newCommand("upload");
				msg.setValue("filename", remotePath);
				msg.setValue("data", data);
				msg.setValue("login_id", m_loginId);
				msg.setValue("overwrite", bOverwrite);
				request(conn, msg);

				if (arg != null) {
					// The cancel flag is set after the reply and again in finally, so it ends up
					// true on every exit from this branch, exceptions included.
					arg.setCancelFlag(true);
				}

				return msg.getBoolean("success");
			} catch (IOException e) {
				_discard(conn);
				conn = null;
				throw e;
			} finally {
				if (arg != null) {
					arg.setCancelFlag(true);
				}
				if (conn != null)
					_return(conn);
			}
		} else {
			TbsSystem.sleep(100);

			// The file is large enough to be sent through the side channel
			int nTry = 0;
			do {
				nTry++;
				boolean ok = _uploadFile(localFile, remotePath, f.length(), bOverwrite, arg);
				if (ok) {
					return true;
				}
				TbsSystem.sleep(1000);
			} while (nTry < 10);

			return false;
		}
	}

	/** inherited from FtClient */
	public boolean downloadDirectory(String remoteDir, String localDir, boolean bOverwrite) throws IOException {
		if (hasDrive(remoteDir))
			throw new IllegalArgumentException("路径不应该包含盘符");
		remoteDir = PathUtil.getAbsPath(m_curPath, remoteDir);

		File f = new File(localDir);
		// An existing local target is refused unless bOverwrite is set, and this check happens
		// before any connection is borrowed.
		if (!bOverwrite && f.exists())
			return false;

		Socket s = null;
		_Connection conn = _borrow();

		try {
			Msg msg = newCommand("downloaddir");
			msg.setValue("dir", remoteDir);
			msg.setValue("login_id", m_loginId);
			// These three transfer options are fixed: compress off, not_use_package_stream on,
			// tell_totalsize off.
			msg.setValue("compress", false);
			msg.setValue("not_use_package_stream", true);
			msg.setValue("tell_totalsize", false);
			request(conn, msg);

			if (!msg.getBoolean("success"))
				return false;
			// The reply names the side-channel port and an id, and the id bytes are written as the
			// very first bytes on the new socket.
			int port = msg.getInt("__fts_port");
			byte[] fts_id = msg.getData("__fts_id");

			// The canonical path is passed as both setFolder arguments, making the local directory
			// the root that the received tree is written under.
			localDir = f.getCanonicalPath();
			s = new Socket(m_address, port);
			s.getOutputStream().write(fts_id);

			DataInputStream is = new DataInputStream(s.getInputStream());
			Folder rootFolder = new Folder();
			rootFolder.setFolder(localDir, localDir);
			// Folder.deserialize reads the tree from the side socket; meanwhile the control
			// connection stays borrowed until finally returns it.
			return rootFolder.deserialize(is, null);
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
			CloseTools.close(s);
		}
	}

	/** inherited from FtClient */
	public boolean downloadDirectory(String remotePath, String localPath, IFtMSGNotify arg, boolean bOverwrite)
			throws IOException {
		if (hasDrive(remotePath))
			throw new IllegalArgumentException("路径不应该包含盘符");
		remotePath = PathUtil.getAbsPath(m_curPath, remotePath);

		File f = new File(localPath);
		if (!bOverwrite && f.exists())
			return false;

		Socket s = null;
		_Connection conn = _borrow();

		try {
			Msg msg = newCommand("downloaddir");
			msg.setValue("dir", remotePath);
			msg.setValue("login_id", m_loginId);
			msg.setValue("compress", false);
			msg.setValue("not_use_package_stream", true);
			msg.setValue("tell_totalsize", false);
			request(conn, msg);

			if (!msg.getBoolean("success"))
				return false;
			int port = msg.getInt("__fts_port");
			byte[] fts_id = msg.getData("__fts_id");

			localPath = f.getCanonicalPath();
			s = new Socket(m_address, port);
			s.getOutputStream().write(fts_id);

			DataInputStream is = new DataInputStream(s.getInputStream());
			Folder rootFolder = new Folder();
			rootFolder.setFolder(localPath, localPath);
			boolean ret = rootFolder.deserialize(is, arg);

			if (arg != null) {
				arg.setCancelFlag(true);
			}

			return ret;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (arg != null) {
				arg.setCancelFlag(true);
			}

			if (conn != null)
				_return(conn);

			CloseTools.close(s);
		}
	}

	/** inherited from FtClient */
	public boolean uploadDirectory(String localDir, String remoteDir, boolean bOverwrite) throws IOException {
		if (hasDrive(remoteDir))
			throw new IllegalArgumentException("路径不应该包含盘符");
		remoteDir = PathUtil.getAbsPath(m_curPath, remoteDir);

		File f = new File(localDir);
		// The local directory must exist; bOverwrite is only passed on to the server as overwrite.
		if (!f.exists())
			return false;

		Socket s = null;
		_Connection conn = _borrow();

		try {
			Msg msg = newCommand("uploaddir");
			msg.setValue("dir", remoteDir);
			msg.setValue("login_id", m_loginId);
			msg.setValue("compress", false);
			msg.setValue("not_use_package_stream", true);
			msg.setValue("overwrite", bOverwrite);
			request(conn, msg);

			if (!msg.getBoolean("success"))
				return false;

			localDir = f.getCanonicalPath();

			int port = msg.getInt("__fts_port");
			byte[] fts_id = msg.getData("__fts_id");
			// A zero port or an empty id means no side channel was offered, so false is returned
			// even though success was true.
			if (port == 0 || fts_id.length == 0)
				return false;

			s = new Socket(m_address, port);
			// Output is buffered in 32768-byte blocks; os.close below flushes the buffer and
			// closes the socket's stream before ret is returned.
			BufferedOutputStream stream = new BufferedOutputStream(s.getOutputStream(), 32768);

			DataOutputStream os = new DataOutputStream(stream);
			os.write(fts_id);

			Folder localDirFolder = new Folder();
			localDirFolder.setFolder(localDir, localDir);
			boolean ret = localDirFolder.serialize(os, null);

			os.close();
			return ret;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
			CloseTools.close(s);
		}
	}

	/** inherited from FtClient */
	public boolean uploadDirectory(String localPath, String remotePath, boolean bOverwrite, IFtMSGNotify arg)
			throws IOException {
		if (hasDrive(remotePath))
			throw new IllegalArgumentException("路径不应该包含盘符");
		remotePath = PathUtil.getAbsPath(m_curPath, remotePath);

		File f = new File(localPath);
		if (!f.exists())
			return false;

		Socket s = null;
		_Connection conn = _borrow();

		try {
			Msg msg = newCommand("uploaddir");
			msg.setValue("dir", remotePath);
			msg.setValue("login_id", m_loginId);
			msg.setValue("compress", false);
			msg.setValue("not_use_package_stream", true);
			msg.setValue("overwrite", bOverwrite);
			request(conn, msg);

			if (!msg.getBoolean("success"))
				return false;

			localPath = f.getCanonicalPath();

			int port = msg.getInt("__fts_port");
			byte[] fts_id = msg.getData("__fts_id");
			if (port == 0 || fts_id.length == 0)
				return false;

			s = new Socket(m_address, port);
			BufferedOutputStream stream = new BufferedOutputStream(s.getOutputStream(), 32768);

			DataOutputStream os = new DataOutputStream(stream);
			os.write(fts_id);

			Folder localDirFolder = new Folder();
			localDirFolder.setFolder(localPath, localPath);
			boolean ret = localDirFolder.serialize(os, arg);

			os.close();
			if (arg != null) {
				arg.setCancelFlag(true);
			}
			return ret;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);

			if (arg != null) {
				arg.setCancelFlag(true);
			}
			CloseTools.close(s);
		}
	}

	// //////////////////////////////////////////////////////////////////////////

	private boolean _uploadFile(String localFile, String remotePath, long size, boolean bOverwrite, IFtMSGNotify arg)
			throws IOException {
		FileInputStream fis = null;
		Socket s = null;

		// Expected failures (refusal, missing port or id, handshake or write errors) return false
		// so uploadFile's loop retries. Only an IOException outside those inner catches is
		// rethrown.
		_Connection conn = _borrow();
		try {
			if (arg != null) {
				arg.setCurrFile(localFile);
			}

			// just open the local stream for read
			fis = new FileInputStream(localFile);

			// The local file was opened just above, before the handshake, so a missing file throws
			// FileNotFoundException. That exception reaches the outer catch, which discards the
			// unused connection and rethrows instead of retrying.
			BufferedOutputStream stream = null;
			try {
				// The handshake sends the file size. The reply must carry success, allow, a
				// nonzero __fts_port and a nonempty __fts_id; otherwise false is returned with the
				// notifier's cancel flag set.
				Msg msg = newCommand("uploadex2");
				msg.setValue("filename", remotePath);
				msg.setValue("login_id", m_loginId);
				msg.setValue("compress", false);
				msg.setValue("filesize", size);
				msg.setValue("overwrite", bOverwrite);
				request(conn, msg);

				m_lastError = msg.getValue("error");

				boolean ok = msg.getBoolean("success");
				boolean bAllow = msg.getBoolean("allow");
				if (!ok) {
					if (arg != null) {
						arg.setCancelFlag(true);
					}
					return false;
				}

				if (!bAllow) {
					if (arg != null) {
						arg.setCancelFlag(true);
					}
					return false;
				}

				int port = msg.getInt("__fts_port");
				if (port == 0) {
					if (arg != null) {
						arg.setCancelFlag(true);
					}
					return false;
				}

				byte[] fts_id = msg.getData("__fts_id");
				if (fts_id == null || fts_id.length == 0) {
					if (arg != null) {
						arg.setCancelFlag(true);
					}
					return false;
				}

				s = new Socket(m_address, port);
				stream = new BufferedOutputStream(s.getOutputStream());
				stream.write(fts_id);
			} catch (IOException e) {
				// The reply may be left unread on the socket, so the connection is discarded, never
				// pooled.
				_discard(conn);
				conn = null;
				if (arg != null) {
					arg.setCancelFlag(true);
				}
				return false;
			}

			// send the file
			byte[] buffer = new byte[32768];
			// The file streams in 32768-byte reads, and progress is the running byte total; for
			// example, a 70000-byte file reports 32768, 65536, then 70000.
			if (arg != null) {
				arg.setTotal(size);
			}
			long nBytesCount = 0;
			// With a notifier, the loop also stops as soon as its cancel flag is true.
			while (arg == null || !arg.getCancelFlag()) {
				// read the file into buffer
				int nRead = fis.read(buffer);
				if (nRead == -1)
					break;

				// writer the buffer to the server
				try {
					stream.write(buffer, 0, nRead);
					nBytesCount += nRead;
					if (arg != null) {
						arg.setProg(nBytesCount);
					}
				} catch (IOException e) {
					// A write failure returns false rather than throwing, so uploadFile retries
					// the whole file instead of aborting.
					if (arg != null) {
						arg.setCancelFlag(true);
					}
					return false;
				}
			}
			if (arg != null) {
				arg.setCancelFlag(true);
			}

			try {
				// BufferedOutputStream holds up to its default 8192 bytes, so this flush is what
				// pushes the final part of the file onto the socket.
				stream.flush();
			} catch (IOException e) {
				if (arg != null) {
					arg.setCancelFlag(true);
				}
				return false;
			}

			return true;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {

			// Unless discarded, the control connection goes back to the pool only after the side
			// transfer; fis and s are closed on every path.
			if (conn != null)
				_return(conn);
			CloseTools.close(fis);
			CloseTools.close(s);
		}
	}

	private boolean _downloadFile(String remotePath, String localFile, IFtMSGNotify arg) throws IOException {
		// Stays true until the side-channel read loop has exited, so any earlier exit from that
		// branch deletes the partial local file.
		boolean bDeleteLocalFile = true;
		FileOutputStream fos = null;
		Socket s = null;

		_Connection conn = _borrow();
		try {
			Msg msg = newCommand("downloadex2");
			msg.setValue("filename", remotePath);
			msg.setValue("login_id", m_loginId);
			msg.setValue("compress", false);
			request(conn, msg);

			// A missing or empty __fts_id marks a small file whose bytes came inline in data;
			// otherwise the bytes come over the side channel.
			byte[] fts_id = msg.getData("__fts_id");
			boolean ok = msg.getBoolean("success");
			boolean bAllow = msg.getBoolean("allow");
			String err = msg.getValue("error");
			int len = msg.getInt("length");

			// A refusal is raised as IOException, so it reaches the outer catch, discards the
			// connection and escapes downloadToFile's retry loop rather than being retried.
			if (!ok) {
				System.out.println("ERROR: " + err);
				throw new IOException(err);
			}

			if (!bAllow)
				throw new IOException(err);

			// small file, just read it
			if (fts_id == null || fts_id.length == 0) {
				byte[] data = msg.getData("data");
				FileTools.writeFile(localFile, data, true);
				if (arg != null) {
					arg.setCancelFlag(true);
				}
				return true;
			}
			// large file, read through another channel
			else {
				TbsSystem.sleep(100);

				int port = msg.getInt("__fts_port");
				// A zero port is raised as an IOException, like a transport error.
				if (port == 0)
					throw new IOException();

				try {
					// Opening the output truncates any existing local file before the side socket
					// connects. A later connect failure returns false, and the inner finally then
					// deletes the file.
					fos = new FileOutputStream(localFile);

					InputStream stream = null;
					try {
						// connect to the address & port that is specified by the
						// server
						s = new Socket(m_address, port);
						s.getOutputStream().write(fts_id);

						stream = s.getInputStream();
					} catch (IOException e) {
						if (arg != null) {
							arg.setCancelFlag(true);
						}
						return false;
					}

					if (arg != null) {
						// The total is the reply's length field; progress counts bytes received,
						// read in 8192-byte chunks.
						arg.setTotal(len);
						arg.setCurrFile(localFile);
					}

					// read the remote file
					byte[] buffer = new byte[8192];
					long nBytesCount = 0;
					while (arg == null || !arg.getCancelFlag()) {
						// read from server
						int n = 0;
						try {
							// A read error returns false, which downloadToFile retries, whereas a
							// local write error throws out of the method.
							n = stream.read(buffer);
						} catch (IOException e) {
							if (arg != null) {
								arg.setCancelFlag(true);
							}
							return false;
						}
						if (n == -1) {
							break;
						}

						// write to local file
						fos.write(buffer, 0, n);
						nBytesCount += n;

						if (arg != null) {
							arg.setProg(nBytesCount);
						}
					}

					// Cleared only once the read loop has exited, so the inner finally keeps the
					// file.
					bDeleteLocalFile = false;
					stream.close();
					return true;
				} finally {
					if (arg != null) {
						arg.setCancelFlag(true);
					}
					// close fos before deleting, otherwise the local file
					// cannot be removed
					CloseTools.close(fos);
					CloseTools.close(s);
					if (bDeleteLocalFile) {
						new File(localFile).delete();
					}
				}
			}
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (arg != null) {
				arg.setCancelFlag(true);
			}
			if (conn != null)
				_return(conn);
		}
	}

	// //////////////////////////////////////////////////////////////////////////

	private _Connection _borrow() throws IOException {
		// Without a pool, every call opens a fresh socket to the control port.
		if (POOL == null)
			return new _Connection(new Socket(m_address, m_port));

		Socket s = POOL.borrow(m_address, m_port);
		try {
			// Wrapping fails only while obtaining the socket's streams. An IOException there
			// discards the socket, while a RuntimeException hands it back to the pool before
			// rethrowing.
			return new _Connection(s);
		} catch (IOException e) {
			POOL.discard(s);
			throw e;
		} catch (RuntimeException e) {
			POOL.return0(s);
			throw e;
		}
	}

	private void _return(_Connection conn) throws IOException {
		if (conn == null)
			return;

		if (POOL == null) {
			System.err.println("Closing socket: LocalPort-" + conn.m_socket.getLocalPort());
			CloseTools.close(conn.m_socket);
			return;
		}

		try {
			// Flushing first means a socket whose output cannot be flushed is discarded instead of
			// pooled.
			conn.m_os.flush();
			POOL.return0(conn.m_socket);
		} catch (IOException e) {
			POOL.discard(conn.m_socket);
		}
	}

	private void _discard(_Connection conn) {
		if (conn == null)
			return;

		if (POOL == null) {
			System.err.println("Closing socket: LocalPort-" + conn.m_socket.getLocalPort());
			CloseTools.close(conn.m_socket);
			return;
		}

		// Reached after a command hit an IOException, when the socket may hold a partial message,
		// so it is discarded rather than returned to the pool.
		System.err.println("An error occurs in ftsclient command");
		POOL.discard(conn.m_socket);
	}

	private void _test() throws IOException {
		if (POOL == null)
			return;

		Socket s = POOL.borrow(m_address, m_port);
		POOL.return0(s);
	}

	public List<FileInfo> listEx(String filter, boolean listSubDir) throws IOException {
		if (FtClient.hasDrive(filter))
			throw new IllegalArgumentException("路径不应该包含盘符");

		_Connection conn = _borrow();
		try {
			// Same paging and entry decoding as list; recursion carries listSubDir to the server.
			filter = PathUtil.getAbsPath(m_curPath, filter);

			Msg msg = newCommand("listex");
			msg.setValue("pattern", filter);
			msg.setValue("recursion", listSubDir);
			msg.setValue("login_id", m_loginId);
			request(conn, msg);

			// As in list, failure yields null rather than an empty list.
			if (!msg.getBoolean("success"))
				return null;

			LinkedList<FileInfo> results = new LinkedList<FileInfo>();
			while (!msg.existValue("end")) {
				// receive the file information to result
				int attrib = msg.getInt("attrib");
				long ct = msg.getLong("time_create");
				long at = msg.getLong("time_access");
				long mt = msg.getLong("time_write");
				long size = msg.getLong("size");
				String fn = msg.getValue("name");

				FileInfo fi = new FileInfo((attrib & 0x10) != 0, (attrib & 0x01) != 0, size, ct * 1000, mt * 1000,
						at * 1000, fn);
				results.addLast(fi);

				// receive the next message
				conn.recv(msg);
			}
			return results;
		} catch (IOException e) {
			_discard(conn);
			conn = null;
			throw e;
		} finally {
			if (conn != null)
				_return(conn);
		}
	}
}
