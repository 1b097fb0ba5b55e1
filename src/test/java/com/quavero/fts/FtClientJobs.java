package com.quavero.fts;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** The jobs that both back ends do alike; the subclasses make m_client on the folder m_root. */
public abstract class FtClientJobs
{
	protected FtClient m_client;
	protected File m_root;
	
	@Test
	public void mkdirRmdirUnlinkRenameCopy() throws Exception
	{
		assertTrue(m_client.mkdir("d"));
		assertTrue(m_client.rmdir("d"));
		assertFalse(new File(m_root, "d").exists());
		m_client.upload("f", new byte[] {7});
		assertTrue(m_client.copy("f", "g"));
		assertTrue(m_client.rename("f", "h"));
		assertArrayEquals(new byte[] {7}, m_client.download("g"));
		assertArrayEquals(new byte[] {7}, m_client.download("h"));
		assertTrue(m_client.unlink("h", false));
		assertFalse(new File(m_root, "h").exists());
	}
	
	@Test
	public void copyDirectoryAndDeleteDirectory() throws Exception
	{
		TreeFiles.sample(new File(m_root, "src"));
		assertTrue(m_client.copyDirectory("src", "dst"));
		assertEquals(TreeFiles.tree(new File(m_root, "src")), TreeFiles.tree(new File(m_root, "dst")));
		assertTrue(m_client.deleteDirectory("src"));
		assertFalse(new File(m_root, "src").exists());
	}
	
	@Test
	public void uploadBytesAndDownloadWholeAndRange() throws Exception
	{
		byte[] data = "0123456789".getBytes("UTF-8");
		assertTrue(m_client.upload("f", data, 2, 5));
		assertEquals("23456", new String(m_client.download("f"), "UTF-8"));
		assertTrue(m_client.upload("f", data));
		assertEquals("345", new String(m_client.download("f", 3, 3), "UTF-8"));
		assertEquals("89", new String(m_client.download("f", 8, 5), "UTF-8"));
	}
}
