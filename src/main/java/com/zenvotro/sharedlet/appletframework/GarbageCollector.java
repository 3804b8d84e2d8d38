/*
 * Requests garbage collection after each interval-millisecond sleep until its thread is
 * interrupted.
 */
package com.zenvotro.sharedlet.appletframework;

/**
 * Runs the garbage collector every interval milliseconds.
 */
public class GarbageCollector implements Runnable {
	private long interval;

	public GarbageCollector(long interval) {
		this.interval = interval;
	}

	public void run() {
		try {
			while (true) {
				Thread.sleep(interval);
				System.gc();
			}
		} catch (InterruptedException e) {
		}
	}
}
