package com.quavero.fts;

import com.quavero.close.CloseTools;
import com.quavero.fs.PathUtil;
import com.quavero.msg.Msg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the file server that FtsClient talks to, which cannot be had here. It serves one
 * folder as its root (the remote path "/a/b" is "<folder>/a/b") and answers each command FtsClient
 * sends, doing the file work through LocalClient. Sign-in is a plain stand-in: login hands back a
 * new login_id, and no account or login_id is checked. Files over 1 MiB and whole folders travel
 * over a side channel: a port and transfer id in the reply, the client connects and writes the id.
 *
 * Run after "mvn -B test-compile":
 *   java -cp target/classes:target/test-classes com.quavero.fts.FtsServer <port> <folder>
 */
public class FtsServer implements Runnable
{
	private static final int INLINE_LIMIT = 1024 * 1024;
	
	private interface Transfer
	{
		void run(Socket s) throws IOException;
	}
	
	private final ServerSocket m_server;
	private final String m_root;
	
	public FtsServer(int port, String folder) throws IOException
	{
		m_root = new File(folder).getCanonicalPath();
		m_server = new ServerSocket(port);
	}
	
	public static void main(String[] args) throws IOException
	{
		FtsServer server = new FtsServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("FtsServer serving " + server.m_root + " on port " + server.getPort());
		server.run();
	}
	
	public int getPort()
	{
		return m_server.getLocalPort();
	}
	
	public void close()
	{
		CloseTools.close(m_server);
	}
	
	/**
	 * Accepts until closed; each client socket gets a thread that serves it request after request.
	 */
	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				final Socket s = m_server.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}
	
	private void serve(Socket s)
	{
		try
		{
			DataInputStream is = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream os = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			LocalClient files = (LocalClient)FtClient.createObject("", m_root);
			while (true)
			{
				Msg msg = new Msg();
				try
				{
					msg.receive(is);
				}
				catch (EOFException e)
				{
					return;
				}
				Msg reply;
				try
				{
					reply = answer(files, msg, os);
				}
				catch (IOException | RuntimeException e)
				{
					reply = fail(e.toString());
				}
				if (reply != null)
					reply.send(os);
			}
		}
		catch (IOException | URISyntaxException e)
		{
			// the client went away
		}
		finally
		{
			CloseTools.close(s);
		}
	}
	
	/**
	 * Returns the reply to send, or null where the answer has been sent already.
	 */
	private Msg answer(LocalClient files, Msg msg, DataOutputStream os) throws IOException
	{
		String command = msg.getValue("command");
		Msg reply = new Msg();
		switch (command)
		{
		case "login":
			reply.setValue("login_id", UUID.randomUUID().toString());
			return done(reply, true, command);
		case "chdir":
			return done(reply, new File(local(msg.getValue("dir"))).isDirectory(), command);
		case "list":
		case "listex":
			String pattern = rel(msg.getValue("pattern"));
			List<FileInfo> list = command.equals("list") ? files.list(pattern) : files.listEx(pattern, msg.getBoolean("recursion"));
			if (list == null)
				return fail("cannot list " + msg.getValue("pattern"));
			reply.setValue("success", true);
			for (FileInfo fi : list)
			{
				reply.setValue("attrib", (fi.isDirectory() ? 0x10 : 0) | (isReadonly(fi.getPath()) ? 0x01 : 0));
				reply.setValue("time_create", fi.getCreateTime() / 1000);
				reply.setValue("time_access", fi.getAccessTime() / 1000);
				reply.setValue("time_write", fi.getModifyTime() / 1000);
				reply.setValue("size", fi.getLength());
				reply.setValue("name", remote(fi.getPath()));
				reply.send(os);
				reply = new Msg();
			}
			reply.setValue("end", true);
			return reply;
		case "mkdir":
			return done(reply, files.mkdir(rel(msg.getValue("dir"))), command);
		case "rmdir":
			return done(reply, files.rmdir(rel(msg.getValue("dir"))), command);
		case "unlink":
			return done(reply, files.unlink(rel(msg.getValue("filename")), msg.getBoolean("force")), command);
		case "rename":
			return done(reply, files.rename(rel(msg.getValue("oldname")), rel(msg.getValue("newname"))), command);
		case "copy":
			return done(reply, files.copy(rel(msg.getValue("oldname")), rel(msg.getValue("newname"))), command);
		case "getfileinfo":
			FileInfo fi = files.getFileInfo(rel(msg.getValue("filename")));
			if (fi == null)
				return fail("no such file: " + msg.getValue("filename"));
			reply.setValue("is_dir", fi.isDirectory());
			reply.setValue("is_readonly", isReadonly(fi.getPath()));
			reply.setValue("create_time", fi.getCreateTime() / 1000);
			reply.setValue("modify_time", fi.getModifyTime() / 1000);
			reply.setValue("access_time", fi.getAccessTime() / 1000);
			reply.setValue("length", fi.getLength());
			reply.setValue("filename", remote(fi.getPath()));
			return done(reply, true, command);
		case "delete_dir":
			return done(reply, files.deleteDirectory(rel(msg.getValue("dir"))), command);
		case "copy_dir":
			return done(reply, files.copyDirectory(rel(msg.getValue("old_dir")), rel(msg.getValue("new_dir"))), command);
		case "set_readonly":
			return done(reply, new File(local(msg.getValue("filename"))).setWritable(!msg.getBoolean("readonly")), command);
		case "upload":
			// upload(path, data) sends no "overwrite" and replaces the file, as LocalClient.upload does.
			if (msg.existValue("overwrite") && !msg.getBoolean("overwrite") && new File(local(msg.getValue("filename"))).exists())
				return fail("file exists: " + msg.getValue("filename"));
			return done(reply, files.upload(rel(msg.getValue("filename")), msg.getData("data")), command);
		case "download":
			byte[] data = msg.existValue("startpos")
					? files.download(rel(msg.getValue("filename")), msg.getInt("startpos"), msg.getInt("endpos"))
					: files.download(rel(msg.getValue("filename")));
			if (data == null)
				return fail("cannot download " + msg.getValue("filename"));
			reply.setValue("data", data);
			return done(reply, true, command);
		case "downloadex2":
			final File source = new File(local(msg.getValue("filename")));
			if (!source.isFile())
				return fail("no such file: " + msg.getValue("filename"));
			reply.setValue("length", source.length());
			reply.setValue("filetime", source.lastModified() / 1000);
			if (source.length() > INLINE_LIMIT)
				return transfer(reply, os, s -> Files.copy(source.toPath(), s.getOutputStream()));
			reply.setValue("allow", true);
			reply.setValue("data", files.download(rel(msg.getValue("filename"))));
			return done(reply, true, command);
		case "uploadex2":
			final File target = new File(local(msg.getValue("filename")));
			if (!msg.getBoolean("overwrite") && target.exists())
				return fail("file exists: " + msg.getValue("filename"));
			return transfer(reply, os, s -> Files.copy(s.getInputStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING));
		case "downloaddir":
		case "uploaddir":
			final Folder folder = new Folder();
			folder.setFolder(local(msg.getValue("dir")), local(msg.getValue("dir")));
			File dir = new File(folder.m_folder);
			if (command.equals("uploaddir"))
			{
				if (!msg.getBoolean("overwrite") && dir.exists())
					return fail("folder exists: " + msg.getValue("dir"));
				return transfer(reply, os, s -> folder.deserialize(new DataInputStream(new BufferedInputStream(s.getInputStream())), null));
			}
			if (!dir.isDirectory())
				return fail("no such folder: " + msg.getValue("dir"));
			return transfer(reply, os, s -> {
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				folder.serialize(dos, null);
				dos.flush();
			});
		default:
			return fail("unknown command: " + command);
		}
	}
	
	/**
	 * Answers with a side channel: a listening port and a transfer id; the client connects, writes
	 * the id, and then work runs on that socket. The reply is out before the transfer, so a broken
	 * transfer only ends the side channel.
	 */
	private Msg transfer(Msg reply, DataOutputStream os, Transfer work) throws IOException
	{
		ServerSocket listener = new ServerSocket(0);
		Socket s = null;
		byte[] id = Msg.getBytes(UUID.randomUUID().toString());
		reply.setValue("allow", true);
		reply.setValue("__fts_port", listener.getLocalPort());
		reply.setValue("__fts_id", id);
		done(reply, true, "").send(os);
		try
		{
			listener.setSoTimeout(30000);
			s = listener.accept();
			byte[] got = new byte[id.length];
			new DataInputStream(s.getInputStream()).readFully(got);
			if (Arrays.equals(id, got))
				work.run(s);
		}
		catch (IOException e)
		{
			// the side channel broke; the client sees it end
		}
		finally
		{
			CloseTools.close(s);
			CloseTools.close(listener);
		}
		return null;
	}
	
	private static Msg done(Msg reply, boolean ok, String command)
	{
		reply.setValue("success", ok);
		reply.setValue("error", ok ? "" : command + " failed");
		return reply;
	}
	
	private static Msg fail(String error)
	{
		Msg reply = new Msg();
		reply.setValue("success", false);
		reply.setValue("error", error);
		return reply;
	}
	
	/** The remote path relative to the root, as LocalClient takes it. */
	private static String rel(String remotePath)
	{
		return PathUtil.getAbsPath("/", remotePath).substring(1);
	}
	
	private String local(String remotePath)
	{
		return PathUtil.getAbsPath(m_root, rel(remotePath));
	}
	
	private String remote(String localPath)
	{
		return PathUtil.getAbsPath("/", localPath.substring(m_root.length()));
	}
	
	/** From the permission bits: as root, File.canWrite is true for every file. */
	private static boolean isReadonly(String localPath) throws IOException
	{
		return !Files.getPosixFilePermissions(new File(localPath).toPath()).contains(PosixFilePermission.OWNER_WRITE);
	}
}
