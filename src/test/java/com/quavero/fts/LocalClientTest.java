package com.quavero.fts;

import static org.junit.Assert.*;

import com.quavero.fs.FilenamePatternFilter;
import com.quavero.fs.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalClientTest extends FtClientJobs
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	
	@Before
	public void setUp() throws Exception
	{
		m_root = m_tmp.newFolder("root");
		m_client = FtClient.createObject("", m_root.getPath());
	}
	
	private static List<String> names(List<FileInfo> list)
	{
		List<String> names = new ArrayList<String>();
		for (FileInfo fi : list)
			names.add(new File(fi.getPath()).getName());
		Collections.sort(names);
		return names;
	}
	
	@Test
	public void createObjectTakesEmptyUrlAndFileSchemeAndRefusesRelativeRoot() throws Exception
	{
		for (String url : new String[] {"", "file:///"})
		{
			FtClient client = FtClient.createObject(url, m_root.getPath());
			assertTrue(client instanceof LocalClient);
			assertEquals(m_root.getPath(), client.getCwd());
			assertTrue(client.upload("x.txt", url.getBytes("UTF-8")));
			assertEquals(url, TreeFiles.read(new File(m_root, "x.txt")));
			assertEquals("/", FtClient.createObject(url, "/").getCwd());
		}
		try
		{
			FtClient.createObject("", "relative/root");
			fail();
		}
		catch (IOException e)
		{
		}
	}
	
	@Test
	public void chdirResolvesDotDotAndDisconnectGoesBackToRoot() throws Exception
	{
		assertTrue(m_client.mkdir("a"));
		assertTrue(m_client.mkdir("a/b"));
		assertTrue(m_client.chdir("a/b"));
		assertTrue(m_client.chdir(".."));
		assertEquals(m_root.getPath() + "/a", m_client.getCwd());
		assertFalse(m_client.chdir("missing"));
		assertEquals(m_root.getPath() + "/a", m_client.getCwd());
		m_client.disconnect();
		assertEquals(m_root.getPath(), m_client.getCwd());
	}
	
	@Test
	public void listMatchesPattern() throws Exception
	{
		TreeFiles.write(m_root, "a.txt", "a");
		TreeFiles.write(m_root, "bb.txt", "b");
		TreeFiles.write(m_root, "c.log", "c");
		assertEquals(Collections.singletonList("a.txt"), names(m_client.list("?.txt")));
		assertEquals(2, m_client.list("*.txt").size());
		assertNull(m_client.list("missing/*"));
	}
	
	@Test
	public void listExGoesIntoSubfoldersOnlyWithItsFlag() throws Exception
	{
		TreeFiles.write(m_root, "a.txt", "a");
		TreeFiles.write(m_root, "s/b.txt", "b");
		TreeFiles.write(m_root, "s/t/c.txt", "c");
		TreeFiles.write(m_root, "s/t/d.log", "d");
		assertEquals(Collections.singletonList("a.txt"), names(m_client.listEx("*.txt", false)));
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), names(m_client.listEx("*.txt", true)));
		assertEquals(Arrays.asList("b.txt", "c.txt"), names(m_client.listEx("s/*.txt", true)));
	}
	

	@Test
	public void getFileInfoOfFileAndOfMissingPath() throws Exception
	{
		m_client.upload("f", new byte[3]);
		FileInfo fi = m_client.getFileInfo("f");
		assertEquals(3, fi.getLength());
		assertFalse(fi.isDirectory());
		assertTrue(m_client.getFileInfo(".").isDirectory());
		assertNull(m_client.getFileInfo("missing"));
	}
	


	@Test
	public void uploadFileAndDownloadToFileHonourOverwrite() throws Exception
	{
		File local = TreeFiles.write(m_tmp.getRoot(), "local.txt", "payload");
		assertTrue(m_client.uploadFile(local.getPath(), "r.txt", false));
		TreeFiles.Progress notify = new TreeFiles.Progress();
		assertFalse(m_client.uploadFile(local.getPath(), "r.txt", false, notify));
		assertTrue(notify.getCancelFlag());
		assertEquals("payload", TreeFiles.read(new File(m_root, "r.txt")));
		File back = new File(m_tmp.getRoot(), "back.txt");
		notify = new TreeFiles.Progress();
		assertTrue(m_client.downloadToFile("r.txt", back.getPath(), notify, false));
		assertTrue(notify.getCancelFlag());
		assertFalse(m_client.downloadToFile("r.txt", back.getPath(), false));
		assertEquals("payload", TreeFiles.read(back));
	}
	
	@Test
	public void uploadDirectoryAndDownloadDirectoryHonourOverwrite() throws Exception
	{
		File local = m_tmp.newFolder("local");
		TreeFiles.sample(local);
		TreeFiles.Progress notify = new TreeFiles.Progress();
		assertTrue(m_client.uploadDirectory(local.getPath(), "up", false, notify));
		assertTrue(notify.getCancelFlag());
		assertFalse(m_client.uploadDirectory(local.getPath(), "up", false));
		assertEquals(TreeFiles.tree(local), TreeFiles.tree(new File(m_root, "up")));
		File back = new File(m_tmp.getRoot(), "back");
		assertTrue(m_client.downloadDirectory("up", back.getPath(), false));
		notify = new TreeFiles.Progress();
		assertFalse(m_client.downloadDirectory("up", back.getPath(), notify, false));
		assertTrue(notify.getCancelFlag());
		assertEquals(TreeFiles.tree(local), TreeFiles.tree(back));
	}
	
	@Test
	public void pathWithDriveIsRefusedWithLastError() throws Exception
	{
		assertFalse(m_client.mkdir("/x"));
		assertEquals("路径不应该包含盘符", m_client.getLastError());
		assertNull(m_client.list("C:/x"));
	}
	
	@Test
	public void getAbsPathResolvesAgainstBase()
	{
		assertEquals("/a/c", PathUtil.getAbsPath("/a/b", "../c"));
		assertEquals("/a/b", PathUtil.getAbsPath("/a/b", "."));
		assertEquals("/x", PathUtil.getAbsPath("/a", "/x"));
		assertEquals("C:/x/y", PathUtil.getAbsPath("/a", "C:\\x\\y"));
		assertEquals("/", PathUtil.getAbsPath("/", "../.."));
		assertEquals("../c", PathUtil.getAbsPath("", "a/../../c"));
		assertArrayEquals(new String[] {"/", "b"}, PathUtil.splitFilePathAndName("/b"));
	}
	
	@Test
	public void filenamePatternMatchesStarAndQuestionMarkOnly()
	{
		FilenamePatternFilter filter = new FilenamePatternFilter("a?c*.t.t");
		assertTrue(filter.accept(null, "abc.t.t"));
		assertTrue(filter.accept(null, "axcYZ.t.t"));
		assertFalse(filter.accept(null, "ac.t.t"));
		assertFalse(filter.accept(null, "abc.txt"));
		assertFalse(filter.accept(null, "abc.t.tx"));
	}
}
