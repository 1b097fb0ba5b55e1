package com.quavero.util;

public final class TbsSystem
{
	/**
	 * Thread.sleep without the checked exception; an interrupt ends the pause early and stays set.
	 */
	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
