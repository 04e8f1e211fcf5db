/*
 * Tracks one bucket's thread budget for an adaptive executor: atomic counters for running own
 * (core) and foreign tasks, checked against a max capacity split into a lendable part and a core
 * remainder. Pending tasks wait in a priority queue until a caller polls them. Capacities are
 * plain ints that updateBucketCap can change later.
 */
package com.calvodex.appgateway.shared.utils.threads.executors.adaptive;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadBucket {

	private volatile AtomicInteger activeCoreThreads;
	private volatile AtomicInteger activeForeignThreads;
	final int bucketId;
	private int maxCapacity;

	private int lendingCapacity;

	private int coreCapacity;
	/**
	 * Ordered by AdaptivePartitionRunnable's natural ordering; pollTask returns null when it is
	 * empty.
	 */
	final PriorityBlockingQueue<AdaptivePartitionRunnable> queue;


	ThreadBucket(int bucketId, int maxCapacity, int lendingCapacity) {
		this.bucketId = bucketId;
		updateBucketCap(maxCapacity, lendingCapacity);
		this.activeCoreThreads = new AtomicInteger(0);
		this.activeForeignThreads = new AtomicInteger(0);
		this.queue = new PriorityBlockingQueue<>();
	}

	int incrementAndGetActiveCoreThreads() {
		return activeCoreThreads.incrementAndGet();
	}

	int incrementAndGetActiveForeignThreads() {
		return activeForeignThreads.incrementAndGet();
	}

	int decrementAndGetActiveCoreThreads() {
		return activeCoreThreads.decrementAndGet();
	}

	int decrementAndGetActiveForeignThreads() {
		return activeForeignThreads.decrementAndGet();
	}

	int getId() {
		return bucketId;
	}


	/**
	 * The core share is derived, not passed in: max 10 and lending 4 gives core 6.
	 */
	void updateBucketCap(int maxCapacity, int lendingCapacity) {
		this.maxCapacity = maxCapacity;
		this.lendingCapacity = lendingCapacity;
		this.coreCapacity = this.maxCapacity - this.lendingCapacity;

	}



	/**
	 * Both limits must hold: with max 10 and lending 4, five core plus four foreign totals 9
	 * (below 10), yet foreign 4 is not below 4, so false.
	 */
	Boolean canLend() {
		return isThreadsAvailable() && activeForeignThreads.get() < this.lendingCapacity;
	}


	/**
	 * Core and foreign counts share maxCapacity; coreCapacity itself is not checked here.
	 */
	Boolean isThreadsAvailable() {
		return (activeCoreThreads.get() + activeForeignThreads.get() < this.maxCapacity);
	}

	Boolean hasTasksWaiting() {
		return !queue.isEmpty();
	}

	void enqueueTask(AdaptivePartitionRunnable task) {
		queue.add(task);
	}

	AdaptivePartitionRunnable pollTask() {
		return queue.poll();
	}

	/**
	 * Appends one snapshot object per call; the counters are read separately, not atomically
	 * together.
	 */
	public void getStats(JSONArray jsonArray){
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("activeOwnTasks", this.activeCoreThreads.get());
		jsonObj.put("activeForeignTasks", this.activeForeignThreads.get());
		jsonObj.put("maxCoreCapacity", this.coreCapacity);
		jsonObj.put("maxLendingCapacity", this.lendingCapacity);
		jsonObj.put("maxCapacity", this.maxCapacity);
		jsonArray.put(jsonObj);
	}
}
