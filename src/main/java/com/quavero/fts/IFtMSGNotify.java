/*
 * Receives per-file name, size and progress, and holds a cancel flag.
 */
package com.quavero.fts;

public interface IFtMSGNotify 
{
	public void setTotal(long value);
	public void setProg(long value);
	
	public boolean getCancelFlag();
	public void setCancelFlag(boolean value);
	
	public void setCurrFile(String filePath);
}
