package com.zenvavo.common.util;

/**
 * Counting lock: the listener hears onLock when the count leaves zero and onUnlock when it returns
 * to zero.
 */
public class Lock {
	private OnLockChangedListener listener;
	private int counter;

	public interface OnLockChangedListener {
		/**
		 * called, when lock is increased, so is now locked
		 */
		public void onLock();

		/**
		 * called, when lock is decreased, so has no locks now
		 */
		public void onUnlock();

	}
	
	public Lock() {
		super();
	}
	
	public Lock(int count) {
		this();
		set(count);
	}
	
	public void setOnLockChangedListener(OnLockChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * increment lock
	 */
	public void increase() {
		synchronized (this) {

			if (counter == 0 && listener != null) {
				// The listener runs while this monitor is held.
				listener.onLock();
			}

			counter++;
		}
	}

	/**
	 * decrement lock
	 */
	public void decrease() {
		synchronized (this) {
			boolean hadLock = counter > 0;
			// Decreasing at zero does nothing, so the count never drops below zero here.
			if (hadLock) {
				counter--;
				if (counter == 0 && listener != null) {
					listener.onUnlock();
				}
			}
		}
	}
	
	public void set(int count){
		synchronized (this) {
			// Setting the current value fires no callback.
			if(count != counter){
				if (counter == 0 && listener != null) {
					listener.onLock();
				}
				if (count == 0 && listener != null) {
					listener.onUnlock();
				}
				counter = count;
			}
		}
	}
}
