/*
 * Keeps a shared request queue, running and scheduled flags, a fair read-write lock behind paired
 * lock and unlock calls, and a Handler bound to a background thread of its own.
 */
package app.event.base;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbSessionBase<T> {

	public List<T> queue;
	public boolean running;
	public boolean scheduled;
	protected Handler mHandler;
	private Lock readLock;
	private Lock writeLock;
	private ReadWriteLock mLock;

	
	public DbSessionBase() {
		queue = new ArrayList<T>();
		// The fair lock grants waiting threads access roughly in arrival order, and each lock call
		// must be matched by its unlock on the same thread.
		mLock = new ReentrantReadWriteLock(true);
		readLock = mLock.readLock();
		writeLock = mLock.writeLock();

		// Each session starts its own thread, and all work posted through mHandler runs one task
		// at a time on it.
		HandlerThread mHandlerThread = new HandlerThread("alydbsession");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}
	
	public void unlockWrite() {
		writeLock.unlock();
	}
	
	public void lockRead() {
		readLock.lock();
	}
	
	public void unlockRead() {
		readLock.unlock();
	}
	
	public void lockWrite() {
		writeLock.lock();
	}
	
}
