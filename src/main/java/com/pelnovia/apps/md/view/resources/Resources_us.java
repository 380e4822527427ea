package com.pelnovia.apps.md.view.resources;

/**
	Implements the Resources class for USA.
*/
public class Resources_us extends Resources {
	/**
	 * Nothing is passed, so Resources' no-argument constructor supplies the settings.
	 */
	public Resources_us() {
		// the US uses the default Resources settings so we don't do anything here
	}
}
