/*
 * Process-wide cache of idle session runners, keyed by string, each key holding a synchronized
 * list. push stamps a runner with its start time, timeout and policy and makes sure a PoolChecker
 * thread is running. pop hands out a runner matching a config, and remove drops one runner or
 * every runner for a key. Under POLICY_NEW, popping or removing a runner pushes a freshly made
 * replacement under the same key. PoolChecker wakes every 90 seconds, exits runners whose age in
 * minutes has reached their timeout, keeps the rest alive and deletes empty keys.
 */
package com.privitra.websocket.general;

import com.privitra.websocket.rdp.CacheProcessor;
import com.privitra.tools.JSON;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

public class RunnerPool {

	private static ConcurrentHashMap<String, List<Runner>> pool = new ConcurrentHashMap<String, List<Runner>>();
	private static final Logger logger = Logger.getLogger(RunnerPool.class
			.getName());
	public static final int POLICY_NONE = 0;
	public static final int POLICY_NEW = 1;
	public static final int POLICY_RETURN = 2;
	private static PoolChecker checker;
	private static RunnerPool instance = new RunnerPool();

	public static RunnerPool getInstance() {
		return instance;
	}

	public Set<String> getKeys() {
		return ((AbstractMap<String, List<Runner>>) pool).keySet();
	}

	public List<Runner> getRunnersByKey(String key) {
		return pool.get(key);
	}

	public Collection<List<Runner>> getAllRunners() {
		return pool.values();
	}

	public void push(String key, Runner runner, int timeout, int cachePolicy) {

		List<Runner> runners = pool.get(key);

		// putIfAbsent followed by a re-read means two threads pushing a new key at once end up
		// adding to the same list.
		if (runners == null) {
			pool.putIfAbsent(key, Collections.synchronizedList(new ArrayList<Runner>()));
			runners = pool.get(key);
		}
		runner.startTime = System.currentTimeMillis();
		runner.timeout = timeout;
		runner.cachePolicy = cachePolicy;
		runners.add(runner);
		logger.info("Push RDP in pool, key:" + key + " connection:"
				+ runner.toString());
		// Checked again under the instance lock before a new checker is started; a checker that
		// has stopped is replaced.
		if (checker == null || checker.isAlive() == false) {
			synchronized (this) {
				if (checker == null || !checker.isAlive()) {
					checker = new PoolChecker();
					checker.start();
				}
			}
		}
	}

	public Runner pop(String key, RdpConfig config) {
		List<Runner> runners = pool.get(key);
		Runner runner = null;

		if (runners != null) {
			// A runner whose config equals the request wins; failing that, a key with exactly one
			// runner hands it out anyway, so two mismatched runners give null but a single
			// mismatched one is returned.
			synchronized (runners) {
				Iterator<Runner> iterator = runners.iterator();
				while (iterator.hasNext()) {
					Runner r = iterator.next();
					if (config.equals(r.getConfig())) {
						runner = r;
						iterator.remove();
						logger.info("Pop RDP in pool, key:" + key + " connection:"
								+ r.toString());
						break;
					}
				}

				if (runner == null && runners.size() == 1) {
					runner = runners.get(0);
					logger.info("Pop the only one RDP in pool, key:" + key
							+ " connection:" + runner.toString());
					runners.remove(0);
				}

				if (runners.size() == 0) {
					pool.remove(key);
				}
			}
		}

		// The replacement is built and pushed after the list lock is released, and push may
		// re-create a key just removed above.
		if (runner != null && runner.cachePolicy == POLICY_NEW) {
			Runner newRunner = CacheProcessor.getCachableInstance(
					runner.getConfig(), key);
			push(key, newRunner, newRunner.timeout, POLICY_NEW);
		}
		checkEmpty();
		return runner;

	}

	public boolean contains(String key) {
		List<Runner> runners = pool.get(key);

		if (runners == null) {
			return false;
		}

		if (runners.isEmpty()) {
			return false;
		}

		return true;
	}

	public void remove(String key, Runner runner) {

		List<Runner> runners = pool.get(key);
		boolean isRemoved = false;

		if (runners != null) {
			// Only a runner actually found leads to logging and, for POLICY_NEW, a replacement;
			// this does not exit the runner, and an emptied list stays under the key until the
			// checker drops it.
			isRemoved = runners.remove(runner);
		}
		if (isRemoved) {
			logger.info("Removed RDP in pool, key:" + key + " connection:"
					+ runner.toString());
			if (runner.cachePolicy == POLICY_NEW) {
				Runner newRunner = CacheProcessor.getCachableInstance(
						runner.getConfig(), key);
				push(key, newRunner, newRunner.timeout, POLICY_NEW);
			}
		}
	}

	/**
	 * Remove every runner cached under the key and end it.
	 */
	public void remove(String key) {
		// Taking the list out of the map first means later pushes for this key start a fresh list.
		List<Runner> runners = pool.remove(key);
		if (runners != null) {
			synchronized (runners) {
				for (Runner runner : runners) {
					logger.info("Removed RDP in pool, key:" + key + " connection:" + runner.toString());
					runner.exit();
				}
			}
		}
		checkEmpty();
	}

	/**
	 * The cached runners: [{"id":key,"startTime":ms,"timeout":minutes,"policy":n},...]
	 */
	public String toJSON() {
		StringBuilder sb = new StringBuilder("[");
		for (Map.Entry<String, List<Runner>> e : pool.entrySet()) {
			// Each list is locked while it is read; a comma is added only when the builder holds
			// more than the opening bracket.
			synchronized (e.getValue()) {
				for (Runner r : e.getValue()) {
					if (sb.length() > 1)
						sb.append(',');
					sb.append("{\"id\":\"").append(JSON.escape(e.getKey())).append("\",\"startTime\":").append(r.startTime)
							.append(",\"timeout\":").append(r.timeout).append(",\"policy\":").append(r.cachePolicy).append('}');
				}
			}
		}
		return sb.append(']').toString();
	}

	/**
	 * Only tells the checker to stop: it leaves its loop after its current sleep and pass, and the
	 * next push starts a new one.
	 */
	private void checkEmpty() {
		if (pool.size() == 0 && checker != null) {
			checker.running = false;
			checker = null;
		}
	}

	final class PoolChecker extends Thread {

		volatile boolean running = true;

		PoolChecker() {
			this.setName("PoolChecker");
		}

		public final void run() {
			while (running) {
				try {
					Thread.sleep(90 * 1000);
				} catch (InterruptedException iex) {
				}
				Set<Map.Entry<String, List<Runner>>> overPool = pool.entrySet();
				Iterator<Map.Entry<String, List<Runner>>> pIter = overPool
						.iterator();

				Iterator<Runner> iter;

				while (pIter.hasNext()) {
					Map.Entry<String, List<Runner>> strOut = pIter.next();

					List<Runner> runners = strOut.getValue();
					synchronized (runners) {
						iter = runners.iterator();

						while (iter.hasNext()) {
							Runner runner = iter.next();
							long startTime = runner.startTime;
							long now = System.currentTimeMillis();
							// Minutes are truncated, so a runner aged 4 min 59 s with timeout 5 is
							// kept and expires on a later pass, up to 90 seconds on.
							int intervalInMinutes = (int) ((now - startTime) / (1000 * 60));

							if (intervalInMinutes >= runner.timeout) {
								iter.remove();
								logger.info("Removed RDP in pool, key:"
										+ strOut.getKey() + " connection:"
										+ runner.toString());
								runner.exit();
							} else {
								runner.keepAlive();
							}
						}
					}

					// Empty keys are removed through the entry-set iterator, and the pass ends
					// early once the map is empty.
					if (runners.size() == 0) {
						pIter.remove();
						if (pool.size() == 0) {
							break;
						}
					}
				}
			}
		}
	}
}
