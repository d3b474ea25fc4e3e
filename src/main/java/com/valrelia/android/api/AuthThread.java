/*
 * Retry loop for a deferred session check: a subclass supplies attempt() and may override
 * onRejected(), and the caller starts the thread and can stop it with cancel() from any thread.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

/**
 * Background check of a session that was accepted locally while the server was unreachable.
 * run() calls attempt() until it succeeds, the server rejects the session or cancel() is called,
 * waiting longer after each network failure (up to MAX_WAIT).
 */
public abstract class AuthThread extends Thread {

	private static final long FIRST_WAIT = 5 * 1000;
	private static final long MAX_WAIT = 60 * 1000;

	/**
	 * volatile because cancel() is called on another thread than run() reads it on.
	 */
	private volatile boolean cancelled = false;

	public void cancel() {
		cancelled = true;
		interrupt();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * One check against the server. A ValreLiaExceptionCode (server answer) ends the retries; any
	 * other exception is taken as a network failure and retried.
	 */
	protected abstract void attempt() throws Exception;

	/**
	 * Handles the server's refusal of the session; nothing by default.
	 */
	protected void onRejected(ValreLiaExceptionCode e) {
	}

	@Override
	public void run() {
		long wait = FIRST_WAIT;
		while (!cancelled) {
			try {
				attempt();
				return;
			} catch (ValreLiaExceptionCode e) {
				LogUtils.printExceptionStackTrace(e);
				// A rejection that arrives after cancel() is only logged, so a cancelled check
				// never changes stored state.
				if (!cancelled) {
					onRejected(e);
				}
				return;
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				// cancel() interrupts this sleep; returning here skips the attempt that would
				// follow.
				return;
			}
			// Waits grow 5, 10, 20, 40, 60, 60 seconds: doubled each round and capped at MAX_WAIT.
			wait = Math.min(wait * 2, MAX_WAIT);
		}
	}
}
