/*
 * Lets a test turn R.bool.behavesAsShellApp on by setting the static shellBuild flag; every other
 * boolean lookup goes to the real Resources.getBoolean.
 */
package com.fennotix;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host switch for the shell (preview) build: while shellBuild is set, R.bool.behavesAsShellApp
 * reads true, as in a build whose resources set it so. Every other resource reads as shipped.
 */
@Implements(Resources.class)
public class ShadowShellBuildResources extends ShadowResources {
	/**
	 * Static and read on every lookup, so it affects every Resources instance from the moment a
	 * test sets it.
	 */
	public static boolean shellBuild = false;

	@RealObject
	private Resources resources;

	@Implementation
	protected boolean getBoolean(int id) {
		// @Direct calls the real method and bypasses this shadow, so falling through does not
		// recurse.
		return (shellBuild && id == R.bool.behavesAsShellApp) || reflector(ResourcesReflector.class, resources).getBoolean(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		boolean getBoolean(int id);
	}
}
