package com.oblezo.android.pico.ui;

import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.mvutil.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Per-thread reentrant limit on how many threads may hold the lock at once. Skipped entirely
 * during the first contact sync.
 */
public class ThreadsSyncer {
	
	public static final String TAG = "ThreadsSyncer";

	private Semaphore semaphor;
	/**
	 * Thread id to nesting depth. Only the outermost lock or release touches the semaphore.
	 */
	private Map<Long, Integer> threads = new HashMap<Long, Integer>();

	public ThreadsSyncer(int amountOfThreads){
		this.semaphor = new Semaphore(amountOfThreads ,true);
	}
	
	public void lock() {
		if (BaseSyncContacts.inFirstSync == false){
			try {
				long id = getcurrentId();
				Set<Long> ids = threads.keySet();
				// The HashMap has no synchronization of its own.
				if (!ids.contains(id)){
					try {
						this.semaphor.acquire();
					} catch (InterruptedException exp) {
						Log.e(TAG, "Error", exp);
					}
					threads.put(id, 1);
				}
				else {
					int value = threads.get(id);
					threads.put(id, ++value);
				}
			} catch (Throwable e) {
			}
		}

	}
	public void release() {
		if (BaseSyncContacts.inFirstSync == false){
			try {
				long id = getcurrentId();
				// A release without a matching lock unboxes null and throws; the exception is
				// swallowed below.
				int value = threads.get(id);
				if (value == 1){
					threads.remove(id);
					this.semaphor.release();
				}
				else{
					threads.put(id, --value);
				}
			} catch (Throwable e) {
			}
		}

	}
	private long getcurrentId(){
		return Thread.currentThread().getId();
	}
	

}
