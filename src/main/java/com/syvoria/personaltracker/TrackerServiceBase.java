package com.syvoria.personaltracker;

import com.syvoria.trigger.AppService;

/**
 * Base class holding a reference to the {@link AppService}.
 */
public abstract class TrackerServiceBase {
	/**
	 * Null until attach is called, so subclasses must not use it before then.
	 */
	protected AppService service;

	/**
	 * Set the reference to the {@link AppService}.
	 */
	public void attach( AppService service ) {
		this.service = service;
	}
}
