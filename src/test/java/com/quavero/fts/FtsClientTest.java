package com.quavero.fts;

import static org.junit.Assert.*;

import com.quavero.fs.PathUtil;
import com.quavero.msg.Msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FtsClient against the FtsServer stand-in, started in-process. */
public class FtsClientTest extends FtClientJobs
{
	@ClassRule
	public static TemporaryFolder s_serverDir = new TemporaryFolder();
	@Rule
	public TemporaryFolder m_local = new TemporaryFolder();
	private static FtsServer s_server;
	private static File s_root;
	
	@BeforeClass
	public static void startServer() throws IOException
	{
		s_root = s_serverDir.newFolder("root");
		s_server = new FtsServer(0, s_root.getPath());
		new Thread(s_server).start();
	}
	
	@AfterClass
	public static void stopServer()
	{
		s_server.close();
	}
	
	@Before
	public void setUp() throws Exception
	{
		for (File file : s_root.listFiles())
		{
			file.setWritable(true);
			assertTrue(file.isDirectory() ? PathUtil.deleteDirectory(file.getPath()) : file.delete());
		}
		m_root = s_root;
		m_client = FtClient.createObject("fts://user:pwd@localhost:" + s_server.getPort(), "/");
	}
	
	private static List<String> names(List<FileInfo> list)
	{
		List<String> names = new ArrayList<String>();
		for (FileInfo fi : list)
			names.add(fi.getPath());
		Collections.sort(names);
		return names;
	}
	
	private static byte[] large()
	{
		byte[] data = new byte[1024 * 1024 + 4321];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 31 + i / 1000);
		return data;
	}
	
	@Test
	public void createObjectConnectsAndLogsIn() throws Exception
	{
		assertTrue(m_client instanceof FtsClient);
		String id = m_client.login("user", "pwd", "");
		assertTrue(id.length() > 0);
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try
		{
			FtClient.createObject("fts://user:pwd@localhost:" + closed.getLocalPort(), "/");
		}
		catch (IOException e)
		{
			return;
		}
		fail("connected to a port where nothing listens");
	}
	
	@Test
	public void chdirFollowsRemoteFolders() throws Exception
	{
		assertTrue(m_client.mkdir("a"));
		assertTrue(m_client.chdir("a"));
		assertEquals("/a", m_client.getCwd());
		assertFalse(m_client.chdir("missing"));
		assertEquals("/a", m_client.getCwd());
		assertTrue(m_client.chdir(".."));
		assertEquals("/", m_client.getCwd());
	}
	
	@Test
	public void listAndListExGiveRemotePaths() throws Exception
	{
		m_client.mkdir("s");
		m_client.upload("a.txt", new byte[3]);
		m_client.upload("s/b.txt", new byte[1]);
		m_client.upload("s/c.log", new byte[1]);
		List<FileInfo> list = m_client.list("*");
		assertEquals(Arrays.asList("/a.txt", "/s"), names(list));
		assertEquals(Collections.emptyList(), m_client.list("*.none"));
		assertNull(m_client.list("missing/*"));
		assertEquals(Arrays.asList("/a.txt"), names(m_client.listEx("*.txt", false)));
		assertEquals(Arrays.asList("/a.txt", "/s/b.txt"), names(m_client.listEx("*.txt", true)));
		FileInfo s = m_client.list("s").get(0);
		assertTrue(s.isDirectory());
		assertEquals(new File(s_root, "s").lastModified() / 1000 * 1000, s.getModifyTime());
	}
	

	@Test
	public void setReadonlyShowsInGetFileInfoAndList() throws Exception
	{
		m_client.upload("f", new byte[5]);
		FileInfo fi = m_client.getFileInfo("f");
		assertEquals(5, fi.getLength());
		assertEquals("/f", fi.getPath());
		assertFalse(fi.isReadonly());
		assertTrue(m_client.setReadonly("f", true));
		assertTrue(m_client.getFileInfo("f").isReadonly());
		assertTrue(m_client.list("f").get(0).isReadonly());
		assertTrue(m_client.setReadonly("f", false));
		assertFalse(m_client.getFileInfo("f").isReadonly());
		assertNull(m_client.getFileInfo("missing"));
	}
	
	@Test
	public void setReadonlySendsTheLoginId() throws Exception
	{
		final ServerSocket peer = new ServerSocket(0);
		FtsClient client = new FtsClient("localhost", peer.getLocalPort(), "/", "id-1");
		final Msg got = new Msg();
		Thread answer = new Thread(() -> {
			try (Socket s = peer.accept())
			{
				got.receive(new DataInputStream(s.getInputStream()));
				Msg reply = new Msg();
				reply.setValue("success", true);
				reply.send(new DataOutputStream(s.getOutputStream()));
			}
			catch (IOException e)
			{
			}
		});
		answer.start();
		assertTrue(client.setReadonly("f", true));
		answer.join();
		assertEquals("id-1", got.getValue("login_id"));
		peer.close();
	}
	


	@Test
	public void uploadFileAndDownloadToFileInlineAndThroughSideChannel() throws Exception
	{
		File small = TreeFiles.write(m_local.getRoot(), "small.txt", "small");
		File big = m_local.newFile("big.bin");
		Files.write(big.toPath(), large());
		assertTrue(m_client.uploadFile(small.getPath(), "small.txt", false));
		TreeFiles.Progress notify = new TreeFiles.Progress();
		assertTrue(m_client.uploadFile(big.getPath(), "big.bin", false, notify));
		assertTrue(notify.getCancelFlag());
		assertEquals(big.length(), notify.m_prog);
		assertTrue(m_client.uploadFile(big.getPath(), "big2.bin", true));
		// the side channel is done once the next command on the pooled connection is answered
		assertEquals(big.length(), m_client.getFileInfo("big2.bin").getLength());
		assertEquals("small", TreeFiles.read(new File(s_root, "small.txt")));
		for (String name : new String[] {"big.bin", "big2.bin"})
			assertArrayEquals(large(), Files.readAllBytes(new File(s_root, name).toPath()));
		
		File back = new File(m_local.getRoot(), "back");
		assertTrue(m_client.downloadToFile("small.txt", back.getPath(), new TreeFiles.Progress(), false));
		assertEquals("small", TreeFiles.read(back));
		assertTrue(m_client.downloadToFile("big.bin", back.getPath(), true));
		assertArrayEquals(large(), Files.readAllBytes(back.toPath()));
		notify = new TreeFiles.Progress();
		assertTrue(m_client.downloadToFile("big2.bin", back.getPath(), notify, true));
		assertArrayEquals(large(), Files.readAllBytes(back.toPath()));
		assertEquals(big.length(), notify.m_prog);
	}
	
	@Test
	public void uploadFileThroughSideChannelRetriesOnAFreshConnectionWhenThePooledOneWasDropped() throws Exception
	{
		ServerSocket dropping = new ServerSocket(0);
		int port = dropping.getLocalPort();
		FtsClient client = new FtsClient("localhost", port, "/");
		dropping.accept().close();
		dropping.close();
		FtsServer server = new FtsServer(port, s_root.getPath());
		new Thread(server).start();
		try
		{
			File big = m_local.newFile("big.bin");
			Files.write(big.toPath(), large());
			assertTrue(client.uploadFile(big.getPath(), "big.bin", true));
			assertTrue(client.mkdir("next"));
			assertArrayEquals(large(), Files.readAllBytes(new File(s_root, "big.bin").toPath()));
		}
		finally
		{
			server.close();
		}
	}
	
	@Test
	public void uploadDirectoryAndDownloadDirectoryWithSubfolders() throws Exception
	{
		File local = m_local.newFolder("local");
		TreeFiles.sample(local);
		assertTrue(m_client.uploadDirectory(local.getPath(), "up", false, new TreeFiles.Progress()));
		assertTrue(m_client.getFileInfo("up").isDirectory());
		assertEquals(TreeFiles.tree(local), TreeFiles.tree(new File(s_root, "up")));
		assertTrue(m_client.uploadDirectory(local.getPath(), "up2", true));
		assertTrue(m_client.getFileInfo("up2").isDirectory());
		assertEquals(TreeFiles.tree(local), TreeFiles.tree(new File(s_root, "up2")));
		
		File back = new File(m_local.getRoot(), "back");
		assertTrue(m_client.downloadDirectory("up", back.getPath(), new TreeFiles.Progress(), false));
		assertEquals(TreeFiles.tree(local), TreeFiles.tree(back));
		File back2 = new File(m_local.getRoot(), "back2");
		assertTrue(m_client.downloadDirectory("up2", back2.getPath(), false));
		assertEquals(TreeFiles.tree(local), TreeFiles.tree(back2));
		// a destination that cannot be made, under a file
		assertFalse(m_client.downloadDirectory("up", new File(back, "f0.txt/sub").getPath(), true));
	}
	
	@Test
	public void folderTreeSurvivesAStreamThatHandsOverOneByteAtATime() throws Exception
	{
		File src = m_local.newFolder("src");
		TreeFiles.sample(src);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Folder folder = new Folder();
		folder.setFolder(src.getCanonicalPath(), src.getCanonicalPath());
		assertTrue(folder.serialize(new DataOutputStream(bytes), null));
		InputStream trickle = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray()))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 1));
			}
		};
		File dst = new File(m_local.getRoot(), "dst");
		folder.setFolder(dst.getPath(), dst.getPath());
		assertTrue(folder.deserialize(new DataInputStream(trickle), null));
		assertEquals(TreeFiles.tree(src), TreeFiles.tree(dst));
	}
	
	@Test
	public void refusalsAndLastError() throws Exception
	{
		try
		{
			m_client.mkdir("C:/x");
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
		assertNull(m_client.download("missing"));
		assertFalse(m_client.mkdir("no/such/parent"));
		assertEquals("mkdir failed", m_client.getLastError());
		try
		{
			m_client.downloadToFile("missing", new File(m_local.getRoot(), "m").getPath(), true);
			fail();
		}
		catch (IOException e)
		{
			assertTrue(m_client.getLastError().contains("missing"));
		}
		File local = TreeFiles.write(m_local.getRoot(), "d/f.txt", "new");
		m_client.upload("f.txt", "old".getBytes("UTF-8"));
		assertFalse(m_client.uploadFile(local.getPath(), "f.txt", false, new TreeFiles.Progress()));
		m_client.mkdir("d");
		assertFalse(m_client.uploadDirectory(local.getParent(), "d", false));
		assertFalse(m_client.downloadDirectory("d", local.getParent(), false));
		assertEquals("old", TreeFiles.read(new File(s_root, "f.txt")));
		assertEquals(0, new File(s_root, "d").list().length);
	}
}
