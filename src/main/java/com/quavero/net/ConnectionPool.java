package com.quavero.net;

import com.quavero.close.CloseTools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 连接池: keeps the sockets given back, by the address and port they are connected to, and hands
 * them out again before it opens a new one.
 */
public class ConnectionPool
{
	private final Map<SocketAddress, LinkedList<Socket>> m_idle = new HashMap<SocketAddress, LinkedList<Socket>>();
	
	public Socket borrow(String address, int port) throws IOException
	{
		InetSocketAddress target = new InetSocketAddress(address, port);
		synchronized (m_idle)
		{
			LinkedList<Socket> idle = m_idle.get(target);
			while (idle != null && !idle.isEmpty())
			{
				Socket s = idle.removeFirst();
				if (!s.isClosed())
					return s;
			}
		}
		Socket s = new Socket();
		s.connect(target);
		return s;
	}
	
	public void return0(Socket s)
	{
		synchronized (m_idle)
		{
			m_idle.computeIfAbsent(s.getRemoteSocketAddress(), address -> new LinkedList<Socket>()).addLast(s);
		}
	}
	
	public void discard(Socket s)
	{
		CloseTools.close(s);
	}
}
