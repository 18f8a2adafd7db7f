/*
 * Declares the single contact-writing operation and a Builder that hands out an implementation for
 * the given Context; the API level only goes into a debug log, since build returns
 * ContactsApiDriver4 on every device.
 */
package com.fennotix.contacts;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fennotix.TinyApplication;

/**
 * Writes the business's contact into the device's contacts.
 */
public interface ContactsApiDriver {

	/** Adds the business's contact unless one with its name is already there. */
	void createContactIfNotExists();

	/**
	 * Picks the driver for the device's contacts API.
	 */
	class Builder {
		private static final String TAG = Builder.class.getName();

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/** @return the driver for this device; {@link ContactsApiDriver4} serves every API level */
		public ContactsApiDriver build() {
			if (TinyApplication.DEBUG) Log.d(TAG, "Building the contacts driver for API " + Build.VERSION.SDK_INT);
			return new ContactsApiDriver4(context);
		}
	}
}
