// Host stand-in for the old contacts provider (authority "contacts") that Robolectric lacks: it
// keeps people, groups, group memberships, phones, contact methods and photos in memory, so what
// ContactsApiDriver4 writes through android.provider.Contacts.People is what queries return.
// Register it with Robolectric.setupContentProvider(ContactsProviderStub.class, "contacts"). Test source.
package com.fennotix.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory contacts provider. Handles:
 * query people (display_name is what name holds), people/#, groups, groupmembership,
 * people/#/phones, people/#/contact_methods, people/#/photo; insert people, groupmembership,
 * people/#/phones, people/#/contact_methods; update people/#/photo; delete people/#.
 * Selections are "col=?" or "col='value'" terms joined by AND. It starts with the system group
 * "My Contacts" (system_id 'Contacts'), as a device does.
 */
@SuppressWarnings("deprecation")
public class ContactsProviderStub extends ContentProvider {

	private static final String TAG = ContactsProviderStub.class.getSimpleName();

	public static final String AUTHORITY = "contacts";
	public static final String PEOPLE = "people";
	public static final String GROUPS = "groups";
	public static final String GROUP_MEMBERSHIP = "groupmembership";
	public static final String PHONES = "phones";
	public static final String CONTACT_METHODS = "contact_methods";
	public static final String PHOTOS = "photos";

	private static final String PERSON = "person";

	private static final int M_PEOPLE = 1, M_PERSON = 2, M_GROUPS = 3, M_MEMBERSHIP = 4,
			M_PERSON_PHONES = 5, M_PERSON_METHODS = 6, M_PERSON_PHOTO = 7;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "people", M_PEOPLE);
		MATCHER.addURI(AUTHORITY, "people/#", M_PERSON);
		MATCHER.addURI(AUTHORITY, "groups", M_GROUPS);
		MATCHER.addURI(AUTHORITY, "groupmembership", M_MEMBERSHIP);
		MATCHER.addURI(AUTHORITY, "people/#/" + Contacts.People.Phones.CONTENT_DIRECTORY, M_PERSON_PHONES);
		MATCHER.addURI(AUTHORITY, "people/#/" + Contacts.People.ContactMethods.CONTENT_DIRECTORY, M_PERSON_METHODS);
		MATCHER.addURI(AUTHORITY, "people/#/" + Contacts.Photos.CONTENT_DIRECTORY, M_PERSON_PHOTO);
	}

	private static volatile ContactsProviderStub current;

	private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();
	private final Map<String, Long> nextIds = new HashMap<String, Long>();

	@Override
	public synchronized boolean onCreate() {
		ContentValues myContacts = new ContentValues();
		myContacts.put(Contacts.Groups.NAME, "My Contacts");
		myContacts.put(Contacts.Groups.SYSTEM_ID, Contacts.Groups.GROUP_MY_CONTACTS);
		add(GROUPS, myContacts);
		current = this;
		return true;
	}

	/**
	 * Copies of the rows of a table (PEOPLE, GROUPS, ...) of the provider created last.
	 */
	public static List<ContentValues> rows(String table) {
		final ContactsProviderStub provider = current;
		if (provider == null) throw new IllegalStateException("ContactsProviderStub is not registered");
		synchronized (provider) {
			List<ContentValues> copies = new ArrayList<ContentValues>();
			for (ContentValues row : provider.table(table)) copies.add(new ContentValues(row));
			return copies;
		}
	}

	/**
	 * One line per person: name, phones, contact methods (kind:data) and photo size in bytes.
	 */
	public static String describePeople() {
		StringBuilder sb = new StringBuilder();
		for (ContentValues person : rows(PEOPLE)) {
			Long id = person.getAsLong(BaseColumns._ID);
			sb.append("person ").append(id).append(" name=").append(person.getAsString(Contacts.People.NAME));
			sb.append(" phones=").append(valuesOf(PHONES, id, Contacts.Phones.NUMBER));
			List<String> methods = new ArrayList<String>();
			for (ContentValues m : rows(CONTACT_METHODS)) {
				if (id.equals(m.getAsLong(PERSON))) {
					methods.add(m.getAsString(Contacts.ContactMethods.KIND) + ":" + m.getAsString(Contacts.ContactMethods.DATA));
				}
			}
			sb.append(" contactMethods=").append(methods);
			int photoBytes = 0;
			for (ContentValues p : rows(PHOTOS)) {
				byte[] data = id.equals(p.getAsLong(PERSON)) ? p.getAsByteArray(Contacts.Photos.DATA) : null;
				if (data != null) photoBytes = data.length;
			}
			sb.append(" photoBytes=").append(photoBytes).append('\n');
		}
		return sb.toString();
	}

	private static List<String> valuesOf(String table, Long personId, String column) {
		List<String> values = new ArrayList<String>();
		for (ContentValues row : rows(table)) {
			if (personId.equals(row.getAsLong(PERSON))) values.add(row.getAsString(column));
		}
		return values;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// A sort order throws here, while the platform's contacts provider applies it as an SQL
		// ORDER BY.
		if (sortOrder != null) throw new IllegalArgumentException("sort order not supported: " + sortOrder);
		final int match = MATCHER.match(uri);
		final String table;
		final ContentValues scope = new ContentValues();
		switch (match) {
			case M_PEOPLE: table = PEOPLE; break;
			case M_PERSON: table = PEOPLE; scope.put(BaseColumns._ID, ContentUris.parseId(uri)); break;
			case M_GROUPS: table = GROUPS; break;
			case M_MEMBERSHIP: table = GROUP_MEMBERSHIP; break;
			case M_PERSON_PHONES: table = PHONES; scope.put(PERSON, personId(uri)); break;
			case M_PERSON_METHODS: table = CONTACT_METHODS; scope.put(PERSON, personId(uri)); break;
			case M_PERSON_PHOTO: table = PHOTOS; scope.put(PERSON, personId(uri)); break;
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		final List<ContentValues> found = new ArrayList<ContentValues>();
		for (ContentValues row : table(table)) {
			ContentValues view = new ContentValues(row);
			if (table.equals(PEOPLE)) view.put(Contacts.People.DISPLAY_NAME, row.getAsString(Contacts.People.NAME));
			if (matches(view, scope) && matches(view, parseSelection(selection, selectionArgs))) found.add(view);
		}
		String[] columns = projection;
		// With no projection, the columns here are _id plus the keys of the rows found, so an
		// empty result has only _id; the platform provider returns the table's full column set
		// either way.
		if (columns == null) {
			Set<String> all = new LinkedHashSet<String>();
			all.add(BaseColumns._ID);
			for (ContentValues row : found) all.addAll(row.keySet());
			columns = all.toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(columns, found.size());
		for (ContentValues row : found) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
			cursor.addRow(values);
		}
		Log.d(TAG, "query " + uri + " -> " + found.size() + " row(s)");
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		final ContentValues row = new ContentValues(values);
		switch (MATCHER.match(uri)) {
			case M_PEOPLE:
				return ContentUris.withAppendedId(Contacts.People.CONTENT_URI, add(PEOPLE, row));
			case M_MEMBERSHIP:
				// A membership needs an existing person and group.
				if (find(PEOPLE, row.getAsLong(Contacts.GroupMembership.PERSON_ID)) == null
						|| find(GROUPS, row.getAsLong(Contacts.GroupMembership.GROUP_ID)) == null) return null;
				return ContentUris.withAppendedId(Contacts.GroupMembership.CONTENT_URI, add(GROUP_MEMBERSHIP, row));
			case M_PERSON_PHONES:
				return insertForPerson(uri, PHONES, row);
			case M_PERSON_METHODS:
				return insertForPerson(uri, CONTACT_METHODS, row);
			default:
				throw new IllegalArgumentException("Insert not supported for " + uri);
		}
	}

	private Uri insertForPerson(Uri uri, String table, ContentValues row) {
		final long personId = personId(uri);
		if (find(PEOPLE, personId) == null) return null;
		row.put(PERSON, personId);
		return ContentUris.withAppendedId(uri, add(table, row));
	}

	/**
	 * Only people/#/photo: sets the person's photo data (what People.setPhotoData writes).
	 */
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != M_PERSON_PHOTO) throw new IllegalArgumentException("Update not supported for " + uri);
		final long personId = personId(uri);
		if (find(PEOPLE, personId) == null) return 0;
		for (ContentValues photo : table(PHOTOS)) {
			if (Long.valueOf(personId).equals(photo.getAsLong(PERSON))) {
				photo.putAll(values);
				return 1;
			}
		}
		final ContentValues photo = new ContentValues(values);
		photo.put(PERSON, personId);
		add(PHOTOS, photo);
		return 1;
	}

	/**
	 * Only people/#: removes the person with its phones, contact methods, photo and memberships.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != M_PERSON) throw new IllegalArgumentException("Delete not supported for " + uri);
		final ContentValues person = find(PEOPLE, ContentUris.parseId(uri));
		if (person == null) return 0;
		table(PEOPLE).remove(person);
		final Long id = person.getAsLong(BaseColumns._ID);
		for (String table : new String[] { PHONES, CONTACT_METHODS, PHOTOS, GROUP_MEMBERSHIP }) {
			table(table).removeIf(row -> id.equals(row.getAsLong(PERSON)));
		}
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
			case M_PEOPLE: return Contacts.People.CONTENT_TYPE;
			case M_PERSON: return Contacts.People.CONTENT_ITEM_TYPE;
			case M_GROUPS: return Contacts.Groups.CONTENT_TYPE;
			case M_MEMBERSHIP: return Contacts.GroupMembership.CONTENT_TYPE;
			case M_PERSON_PHONES: return Contacts.Phones.CONTENT_TYPE;
			case M_PERSON_METHODS: return Contacts.ContactMethods.CONTENT_TYPE;
			default: return null;
		}
	}

	private List<ContentValues> table(String name) {
		List<ContentValues> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<ContentValues>();
			tables.put(name, rows);
		}
		return rows;
	}

	/** Adds a row with the table's next _id and returns that id. */
	private long add(String table, ContentValues row) {
		final long id = nextIds.containsKey(table) ? nextIds.get(table) : 1L;
		nextIds.put(table, id + 1);
		row.put(BaseColumns._ID, id);
		table(table).add(row);
		Log.d(TAG, "insert " + table + " " + row);
		return id;
	}

	private ContentValues find(String table, Long id) {
		for (ContentValues row : table(table)) {
			if (id != null && id.equals(row.getAsLong(BaseColumns._ID))) return row;
		}
		return null;
	}

	private static long personId(Uri uri) {
		return Long.parseLong(uri.getPathSegments().get(1));
	}

	/** Parses "col=?" and "col='value'" terms joined by AND into the values they require. */
	private static ContentValues parseSelection(String selection, String[] args) {
		final ContentValues required = new ContentValues();
		if (selection == null || selection.trim().isEmpty()) return required;
		int arg = 0;
		// Only equality terms joined by AND are understood, and values are compared as text, while
		// the platform provider passes the selection to SQLite as a full WHERE clause.
		for (String term : selection.split("(?i)\\s+AND\\s+")) {
			final int eq = term.indexOf('=');
			if (eq < 1) throw new IllegalArgumentException("Unsupported selection: " + selection);
			final String column = term.substring(0, eq).trim();
			final String value = term.substring(eq + 1).trim();
			if (value.equals("?")) {
				if (args == null || arg >= args.length) throw new IllegalArgumentException("Missing selection arg");
				required.put(column, args[arg++]);
			} else if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				required.put(column, value.substring(1, value.length() - 1).replace("''", "'"));
			} else if (value.matches("-?\\d+")) {
				required.put(column, value);
			} else {
				throw new IllegalArgumentException("Unsupported selection: " + selection);
			}
		}
		return required;
	}

	/** True when the row holds each required value (compared as text). */
	private static boolean matches(ContentValues row, ContentValues required) {
		for (String column : required.keySet()) {
			final Object have = row.get(column);
			if (have == null || !String.valueOf(have).equals(String.valueOf(required.get(column)))) return false;
		}
		return true;
	}
}
