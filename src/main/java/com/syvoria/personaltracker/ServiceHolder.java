/*
 * Maps AppService's calls onto three abstract hooks: start runs initLocation, handleIntent runs
 * handleStartCommand and returns its result, and stop runs shutdown. attach must come first, since
 * the hooks use context.
 */
package com.syvoria.personaltracker;

import android.app.Service;
import android.content.Intent;

import com.syvoria.trigger.AppService;

/**
 * Base of the sub-services that AppService hosts and drives: attach, start, handleIntent for each
 * intent sent to them, stop.
 */
public abstract class ServiceHolder extends TrackerServiceBase {
	/**
	 * The hosting service, as the Context the sub-service works in. Null until attach.
	 */
	protected Service context;

	@Override
	public void attach(AppService service) {
		super.attach(service);
		// context is the same object as the service passed in, kept as a Service so that
		// subclasses can use it as their Context.
		this.context = service;
	}

	/**
	 * Called once after attach.
	 */
	public void start() {
		initLocation();
	}

	/**
	 * Passes on an intent sent to AppService for this sub-service.
	 */
	public int handleIntent(Intent intent, int flags, int startId) {
		return handleStartCommand(intent, flags, startId);
	}

	public void stop() {
		shutdown();
	}

	public abstract void initLocation();

	public abstract int handleStartCommand(Intent intent, int flags, int startId);

	public abstract void shutdown();
}
