/*
 * Runs payment work on one lazily created fixed pool of two threads, which everyone shares through
 * getInstance.
 */
package com.valrelia.android.pay.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small shared pool for the payment background work.
 */
public class PayExecutor implements Executor {
	private static PayExecutor instance;
	/**
	 * At most two tasks run at once; further tasks wait in the pool's queue.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(2);

	private PayExecutor() {
	}

	/**
	 * Synchronized so that two first callers cannot create two pools.
	 */
	public static synchronized PayExecutor getInstance() {
		if (instance == null) {
			instance = new PayExecutor();
		}
		return instance;
	}

	@Override
	public void execute(Runnable command) {
		pool.execute(command);
	}
}
