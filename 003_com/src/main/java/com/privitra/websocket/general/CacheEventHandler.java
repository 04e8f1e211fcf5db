/*
 * Ties a pooled runner to its processor: when the processor closes, the runner is removed from the
 * pool under its cache id.
 */
package com.privitra.websocket.general;

public class CacheEventHandler implements DataProcessListener {

	private String cacheId;
	private Runner runner;

	public CacheEventHandler(String cacheId, Runner runner) {
		this.cacheId = cacheId;
		this.runner = runner;
	}

	@Override
	public void beforeConnect() {
	}

	@Override
	public void onClose() {
		RunnerPool.getInstance().remove(cacheId, runner);
	}

}
