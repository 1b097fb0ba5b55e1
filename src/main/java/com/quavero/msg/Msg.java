package com.quavero.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 命令消息: named values, each kept as bytes (text and numbers as UTF-8 text). On the wire: the
 * number of values, then for each its name (writeUTF) and its bytes (an int length, then the data).
 * A name the message lacks reads as "", false, 0 and an empty array.
 */
public class Msg
{
	private final Map<String, byte[]> m_values = new LinkedHashMap<String, byte[]>();
	
	public void setValue(String name, String value)
	{
		m_values.put(name, getBytes(value));
	}
	
	public void setValue(String name, boolean value)
	{
		setValue(name, String.valueOf(value));
	}
	
	public void setValue(String name, int value)
	{
		setValue(name, String.valueOf(value));
	}
	
	public void setValue(String name, long value)
	{
		setValue(name, String.valueOf(value));
	}
	
	public void setValue(String name, byte[] data)
	{
		setValue(name, data, 0, data.length);
	}
	
	public void setValue(String name, byte[] data, int offset, int length)
	{
		m_values.put(name, Arrays.copyOfRange(data, offset, offset + length));
	}
	
	public boolean existValue(String name)
	{
		return m_values.containsKey(name);
	}
	
	public String getValue(String name)
	{
		byte[] data = getData(name);
		return newString(data, 0, data.length);
	}
	
	public boolean getBoolean(String name)
	{
		return Boolean.parseBoolean(getValue(name));
	}
	
	public int getInt(String name)
	{
		return (int)getLong(name);
	}
	
	public long getLong(String name)
	{
		String value = getValue(name);
		return value.length() == 0 ? 0 : Long.parseLong(value);
	}
	
	public byte[] getData(String name)
	{
		byte[] data = m_values.get(name);
		return data == null ? new byte[0] : data;
	}
	
	/**
	 * Writes the whole message in one piece and flushes it.
	 */
	public void send(DataOutputStream dos) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeInt(m_values.size());
		for (Map.Entry<String, byte[]> entry : m_values.entrySet())
		{
			out.writeUTF(entry.getKey());
			out.writeInt(entry.getValue().length);
			out.write(entry.getValue());
		}
		buffer.writeTo(dos);
		dos.flush();
	}
	
	/**
	 * Reads one message, which replaces all that this one held.
	 */
	public void receive(DataInputStream dis) throws IOException
	{
		int count = dis.readInt();
		m_values.clear();
		for (int i = 0; i < count; i++)
		{
			String name = dis.readUTF();
			byte[] data = new byte[dis.readInt()];
			dis.readFully(data);
			m_values.put(name, data);
		}
	}
	
	public static byte[] getBytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}
	
	public static String newString(byte[] bytes, int offset, int length)
	{
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}
}
