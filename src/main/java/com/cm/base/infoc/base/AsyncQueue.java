/*
 * Single-consumer queue that starts a worker thread on demand. offer adds a non-null element,
 * spawns a worker if none is running, and notifies it. The worker passes each polled element to
 * the consumer outside the lock, and exits after waiting waitTimeoutMillis with nothing queued.
 */
package com.cm.base.infoc.base;

import java.util.LinkedList;
import java.util.Queue;

import com.cm.base.infoc.util.Logger;

/**
 * 异步队列
 */

public final class AsyncQueue<E> {

	public interface Consumer<E> {
		void accept(E e);
	}

	final Consumer<E> consumer;

	int waitTimeoutMillis = 17000;

	boolean firstRun = true;

	Thread consumerThread = null;

	final Queue<E> queue = new LinkedList<>();

	private AsyncQueue(ConsumerHolder<E> consumerHolder) {
		this.consumer = consumerHolder.consumer;
	}

	public final void offer(E e) {

		if (e == null) {
			return;
		}

		synchronized (queue) {
			queue.offer(e);

			if (consumerThread == null) {
				consumerThread = new Thread() {
					@Override
					final public void run() {
						Logger.log("创建消费队列线程");
						// firstRun belongs to the queue, so only the first worker ever sleeps 3
						// seconds.
						if (firstRun) {
							firstRun = false;
							try {
								sleep(3 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						while (true) {
							E event;
							synchronized (queue) {
								if (queue.isEmpty()) {
									try {
										queue.wait(waitTimeoutMillis);

										if (queue.isEmpty()) {
											// This is cleared under the lock, so the next offer
											// sees null and starts a fresh worker.
											consumerThread = null;
											return;
										}
									} catch (InterruptedException e) {
										consumerThread = null;
										return;
									}
								}
								event = queue.poll();
							}

							if (consumer != null) {
								consumer.accept(event);
							}
						}
					}
				};

				consumerThread.start();
			}

			queue.notify();

		}
	}

	static final class ConsumerHolder<E> {

		Consumer<E> consumer = null;

		AsyncQueue<E> build() {
			return new AsyncQueue<>(this);
		}
	}

}
