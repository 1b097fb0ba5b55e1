/*
 * Mutable record of one file or directory: directory and read-only flags, length in bytes, create,
 * modify and access times, and a path. getPath/setPath and getM_path/setM_path read and write the
 * same field. LocalClient fills all three times with File.lastModified, in milliseconds.
 */
package com.quavero.fts;

public final class FileInfo implements Cloneable
{
	private boolean isDirectory;
	private boolean isReadonly;
	private long length;
	private long createTime;
	private long modifyTime;
	private long accessTime;
	/**
	 * Starts empty, but the constructor always replaces it with the path argument.
	 */
	private String m_path = "";
	
	public FileInfo(boolean isDirectory, boolean isReadonly, long length, long createTime, long modifyTime, long accessTime, String path)
	{
		this.isDirectory = isDirectory;
		this.isReadonly = isReadonly;
		this.length = length;
		this.createTime = createTime;
		this.modifyTime = modifyTime;
		this.accessTime = accessTime;
		this.m_path = path;
	}
	
	public long getLength() {
		return length;
	}
	public void setLength(long length) {
		this.length = length;
	}
	public boolean isDirectory() {
		return isDirectory;
	}
	public String getPath() {
		return m_path;
	}
	public void setPath(String path) {
		this.m_path = path;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public long getModifyTime() {
		return modifyTime;
	}
	public long getAccessTime() {
		return accessTime;
	}
	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}
	public boolean isReadonly() {
		return isReadonly;
	}
	/**
	 * Copies through the constructor rather than Object.clone, so no CloneNotSupportedException
	 * can arise; the path String is shared by reference.
	 */
	@Override
	protected Object clone()
	{
		return new FileInfo(this.isDirectory, this.isReadonly, this.length, this.createTime, this.modifyTime, this.accessTime, this.m_path);
	}
	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}
	public void setReadonly(boolean isReadonly) {
		this.isReadonly = isReadonly;
	}
	public String getM_path() {
		return m_path;
	}
	public void setM_path(String m_path) {
		this.m_path = m_path;
	}
}
