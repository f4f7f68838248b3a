/*
 * Runs tasks on a fixed set of threads started in the constructor. The threads share one list as a
 * last-in-first-out stack: add pushes to the front and wakes one waiting worker, and each worker
 * pops from the front. Workers loop forever, and a RuntimeException thrown by a task is discarded.
 */
package com.zenvavo.common.util;

import java.util.LinkedList;

public final class WorkStack {
	private LinkedList<Runnable> stack = new LinkedList<Runnable>();
	private PoolWorker[] threads;

	public WorkStack(int threads) {
		this.threads = new PoolWorker[threads];
		for (int i = 0; i < threads; i++) {
			this.threads[i] = new PoolWorker();
			this.threads[i].start();
		}
	}

	public void add(Runnable task) {
		synchronized (stack) {
			// addFirst here and removeFirst in the workers mean the newest task runs first.
			stack.addFirst(task);
			stack.notify();
		}
	}

	private class PoolWorker extends Thread {
		public void run() {
			Runnable runnable;
			while (true) {
				synchronized (stack) {
					// The emptiness check is repeated after each wakeup, so a worker never pops
					// from an empty list.
					while (stack.isEmpty()) {
						try {
							stack.wait();
						} catch (InterruptedException e) {
						}
					}
					runnable = stack.removeFirst();
				}

				try {
					// The task runs outside the lock, so other workers can take tasks while it
					// runs.
					runnable.run();
				} catch (RuntimeException e) {
				}
			}
		}
	}
}
