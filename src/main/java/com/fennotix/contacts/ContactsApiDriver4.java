/*
 * Creates one contact for the app through the legacy Contacts.People provider, unless a contact
 * with the same display name already exists. The contact is built from string resources and a
 * bundled avatar image. createContactIfNotExists first calls contactExists, then inserts the
 * person, a work phone number, a work email and the photo in that order. Any failure during
 * creation is logged and swallowed, so rows inserted before the failing step stay in place.
 */
package com.fennotix.contacts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.util.Log;

import com.fennotix.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@TargetApi(4)
public class ContactsApiDriver4 implements ContactsApiDriver {

	/**
	 * The tag is the interface's simple name, so log lines appear under ContactsApiDriver.
	 */
	private static final String TAG = ContactsApiDriver.class.getSimpleName();
	
	private Context context = null;
	
	public ContactsApiDriver4(Context context) {
		this.context = context;
	}
	
	public boolean contactExists(String displayName) {
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(Contacts.People.CONTENT_URI, 
				null, null, null, null);
		// Scans every person row, matching display names exactly and case-sensitively, and closes
		// the cursor on both exits.
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String name = cur.getString(cur.getColumnIndex(
						Contacts.People.DISPLAY_NAME));
				if(displayName.equals(name)) {
					cur.close();
					return true;
				}
			}
		}
		cur.close();
		return false;
	}
	
	public void createContactIfNotExists() {
		String contactName = context.getString(R.string.data_name);
		if(!contactExists(contactName)) {
			try {
				AssetManager mngr = context.getAssets();
	        	InputStream ins = mngr.open("web/avatar.png");
	        	Bitmap bitmapOrg = BitmapFactory.decodeStream(ins);
	        	ins.close();
	        	
	        	/*
				 * Put contacts data into a content value.
				 */
				 
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The avatar is encoded at full JPEG quality before the person exists, so the
				// bytes are ready for setPhotoData at the end.
				bitmapOrg.compress(CompressFormat.JPEG, 100, stream);
				ContentValues personValues = new ContentValues();
				personValues.put(People.NAME, context.getString(R.string.data_name));
				personValues.put(People.STARRED, 0);
				
				// Returns null if the person could not be created; then no phone, email or photo
				// is added and nothing is logged.
				Uri newPersonUri = People.createPersonInMyContactsGroup(context.getContentResolver(), personValues);
				if(newPersonUri != null) {
					/*
					 * Add phone to contact
					 */
					ContentValues phoneValues= new ContentValues();
					// Phone and email rows are inserted under the new person's uri, which ties
					// them to that person.
					Uri phoneUri = Uri.withAppendedPath(newPersonUri, Contacts.People.Phones.CONTENT_DIRECTORY);
					
					phoneValues.put(People.Phones.NUMBER, context.getString(R.string.phone_number));
					phoneValues.put(People.Phones.TYPE, People.Phones.TYPE_WORK);
					Uri phoneUpdate = context.getContentResolver().insert(phoneUri, phoneValues);
				    if (phoneUpdate == null) Log.e(TAG, "Failed to insert work number");
				    
				    /*
					 * Add email to contact
					 */
					ContentValues emailValues = new ContentValues();
					Uri emailUri = Uri.withAppendedPath(newPersonUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
					emailValues.put(People.ContactMethods.KIND, Contacts.KIND_EMAIL);
					emailValues.put(People.ContactMethods.TYPE, People.ContactMethods.TYPE_WORK);
					emailValues.put(People.ContactMethods.DATA, context.getString(R.string.email));
					Uri emailUpdate = context.getContentResolver().insert(emailUri, emailValues);
				    if (emailUpdate == null) Log.e(TAG, "Failed to insert email");
					
				    /*
					 * Add picture to contact
					 */
					People.setPhotoData(context.getContentResolver(), newPersonUri, stream.toByteArray());
				} 
			} catch(Throwable t) {
				Log.e(TAG, "Failed to add contact.", t);
			}
		}
		
	}
}
