/*
 * Declares locking by a string key, so callers unlock with the same key they locked; the variants
 * differ in blocking, waiting and lease time.
 */
package com.lorlalio.framework.cache.redissonlock;

import java.util.concurrent.TimeUnit;

public interface Locker {

	public void lock(String lockKey);

	public void unlock(String lockKey);

	public void lock(String lockKey, int leaseTime);

	public void lock(String lockKey, TimeUnit unit, int timeout);

	public boolean tryLock(String lockKey);

	/**
	 * The checked InterruptedException signals that waiting for the lock can be interrupted.
	 */
	public boolean tryLock(String lockKey, long waitTime, long leaseTime, TimeUnit unit) throws InterruptedException;

	public boolean isLocked(String lockKey);

}
