/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The engine's global lock. It is re-entrant: a thread that holds it may take it again, and must
 * release it as often as it took it.
 */
public class CLock
{
	private static final CLock		instance	= new CLock();
	private final ReentrantLock		lock		= new ReentrantLock();

	private CLock()
	{
	}

	public static CLock getInstance()
	{
		return instance;
	}

	public void myLock()
	{
		lock.lock();
	}

	public void myUnlock()
	{
		lock.unlock();
	}
}
