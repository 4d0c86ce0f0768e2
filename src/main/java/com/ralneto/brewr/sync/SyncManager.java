/*
 * Keeps the recipe folder in step with a per-account copy on the sync server. Uploads and deletes
 * either go out at once or wait as rows in the sync_xa table of the app's ContentProvider. sync
 * replays those rows in insertion order, then asks the server which files changed since the
 * lastSync time and fetches each one. Default shared preferences hold the sync_reg flag and
 * lastSync. Every request goes through open and send, which build the query string, apply the
 * timeouts and always disconnect.
 */
package com.ralneto.brewr.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralneto.brewr.ContentProvider;
import com.ralneto.brewr.R;
import com.ralneto.brewr.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of its sync server, over plain HTTP to the base URL in R.string.sync_url,
 * for the account that Settings.getAccount names. Work happens on the caller's thread.
 * <p>
 * Requests (parameters URL-encoded, dates in milliseconds):
 * <pre>
 * POST   register?account=A&amp;regId=R
 * POST   unregister?account=A&amp;regId=R
 * PUT    files?account=A&amp;name=N&amp;date=T      body: file content (UTF-8)
 * DELETE files?account=A&amp;name=N&amp;date=T      409 when the server holds a copy newer than T
 * GET    files?account=A&amp;since=T             one file name per line
 * GET    file?account=A&amp;name=N               body, header X-File-Date; 404 when absent
 * POST   share?account=A&amp;to=B&amp;name=N
 * </pre>
 * An IOException means the server could not be reached; any HTTP answer means it was.
 */
public class SyncManager
{
	private static final String TAG = "BrewR";
	/**
	 * In milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 5000;
	private static final String XA_PUSH = "push";
	private static final String XA_DELETE = "delete";

	private final Context context;
	private final String baseUrl;

	public SyncManager(Context context)
	{
		this.context = context;
		// Read once. sync_url serves as a prefix, and each path is appended to it with no
		// separator added.
		this.baseUrl = context.getString(R.string.sync_url);
	}

	/**
	 * Gives the server this device's registration id for the account. With no account chosen
	 * yet, the device registers alone, so that Settings lets an account be chosen.
	 *
	 * @param record on success, set the "sync_reg" preference to true
	 */
	public void register(String regId, boolean record)
	{
		String account = Settings.getAccount(context);
		if (regId == null)
		{
			return;
		}

		try
		{
			// Without an account, an empty account value is sent. Only a 2xx answer with record
			// set marks sync_reg, the key SettingsPreferenceListener reads. Any other answer is
			// dropped silently, and the flag keeps its old value.
			if (isOk(send("POST", "register", null, "account", account == null ? "" : account, "regId", regId)) && record)
			{
				prefs().edit().putBoolean("sync_reg", true).commit();
			}
		}
		catch (IOException e)
		{
			Log.w(TAG, "register: could not reach the sync server", e);
		}
	}

	/**
	 * Asks the server to drop a registration id.
	 *
	 * @param account the account to drop it from; null means the current one
	 * @param forget also forget the locally stored registration id (GCM says it is no longer valid)
	 * @param record on success, set the "sync_reg" preference to false when the current account's
	 *        registration was dropped
	 */
	public void unregister(String regId, String account, boolean forget, boolean record)
	{
		// The local id is cleared before any early return, so forget takes effect even when
		// nothing is sent.
		if (forget)
		{
			Settings.setRegId(context, null);
		}

		if (account == null)
		{
			account = Settings.getAccount(context);
		}

		if (account == null || regId == null || regId.length() == 0)
		{
			return;
		}

		try
		{
			// sync_reg is cleared only when the dropped account is the current one, compared
			// without case. Dropping an older account leaves the flag alone.
			if (isOk(send("POST", "unregister", null, "account", account, "regId", regId)) && record
				&& account.equalsIgnoreCase(Settings.getAccount(context)))
			{
				prefs().edit().putBoolean("sync_reg", false).commit();
			}
		}
		catch (IOException e)
		{
			Log.w(TAG, "unregister: could not reach the sync server", e);
		}
	}

	/**
	 * Uploads a recipe file with its time (the file's lastModified).
	 *
	 * @param content the file's content; null means read it from the recipe folder
	 * @param immediate true: send it now; false: only queue it in sync_xa for the next sync
	 * @param retry when the server cannot be reached, queue it in sync_xa for the next sync
	 */
	public void push(String fileName, String content, boolean immediate, boolean retry)
	{
		if (Settings.getAccount(context) == null || fileName == null)
		{
			return;
		}

		File file = new File(getRecipeDirectory(), fileName);
		// When content was handed in for a file that no longer exists, the current time serves as
		// its date.
		long date = file.exists() ? file.lastModified() : System.currentTimeMillis();

		if (content == null)
		{
			try
			{
				// On a read failure the error is logged and nothing is queued, so that change
				// reaches the server only if it is pushed again.
				content = readFile(file);
			}
			catch (IOException e)
			{
				Log.w(TAG, "push: cannot read " + fileName, e);
				return;
			}
		}

		if (!immediate)
		{
			// Rows queued here start with failedAttempts 0; the branch below queues with 1 and a
			// failure time.
			queue(XA_PUSH, fileName, content, date, false);
		}
		else if (!sendPush(fileName, content, date) && retry)
		{
			// Reached only when sendPush could not reach the server. An HTTP error such as 500
			// counts as sent and is not queued.
			queue(XA_PUSH, fileName, content, date, true);
		}
	}

	/**
	 * Removes a recipe file on the server, unless the server holds a copy newer than lastModified.
	 *
	 * @param lastModified the file's time when it was deleted here (0: delete whatever the server has)
	 * @param md5 not needed by this protocol
	 * @param immediate true: send it now; false: only queue it in sync_xa for the next sync
	 * @param retry when the server cannot be reached, queue it in sync_xa for the next sync
	 */
	public void delete(String fileName, long lastModified, String md5, boolean immediate, boolean retry)
	{
		// md5 plays no part; only the name and lastModified reach the server.
		if (Settings.getAccount(context) == null || fileName == null)
		{
			return;
		}

		if (!immediate)
		{
			queue(XA_DELETE, fileName, null, lastModified, false);
		}
		else if (!sendDelete(fileName, lastModified) && retry)
		{
			// As with push, a 409 or any other HTTP answer is not queued; only an unreachable
			// server is.
			queue(XA_DELETE, fileName, null, lastModified, true);
		}
	}

	/**
	 * Replays the queued pushes and deletes, then pulls the files the server holds for the account.
	 *
	 * @param ifModified only pull the files changed on the server since the last sync
	 */
	public void sync(boolean ifModified)
	{
		if (Settings.getAccount(context) == null)
		{
			return;
		}

		// Queued changes go first, so the server already holds the local pushes and deletes when
		// it lists what changed.
		replayQueue();

		// since 0 asks for every file, as on the first sync or on a full sync with ifModified
		// false.
		long since = ifModified ? prefs().getLong("lastSync", 0) : 0;
		// Taken before the request, so files the server receives while this sync runs fall after
		// the new lastSync and are listed again next time.
		long started = System.currentTimeMillis();
		List<String> names = new ArrayList<String>();

		try
		{
			HttpURLConnection connection = open("GET", "files", "account", Settings.getAccount(context), "since", Long.toString(since));
			try
			{
				if (!isOk(connection.getResponseCode()))
				{
					Log.w(TAG, "sync: server answered " + connection.getResponseCode());
					// A non-2xx answer returns early and leaves lastSync unchanged, so the same
					// range is asked for next time.
					return;
				}

				for (String line : readStream(connection.getInputStream()).split("\n"))
				{
					// Trimming drops a trailing '\r' and skips blank lines, such as the empty
					// piece after a final newline.
					if (line.trim().length() > 0)
					{
						names.add(line.trim());
					}
				}
			}
			finally
			{
				// The list is read in full and this connection closed before fetching, because
				// each fetch opens its own connection.
				connection.disconnect();
			}

			for (String name : names)
			{
				// With overwrite false, any local copy at least as new as the server's is kept. A
				// fetch that returns false, for example on a 404, does not stop the loop.
				fetch(name, false);
			}
		}
		catch (IOException e)
		{
			// lastSync stays, so the next sync asks for these files again
			Log.w(TAG, "sync: could not reach the sync server", e);
			return;
		}

		// Written only after every listed file was fetched or skipped without an IOException.
		prefs().edit().putLong("lastSync", started).commit();
	}

	/**
	 * Asks the server to give a file to another account.
	 *
	 * @param pushFirst upload the local file first, so the server shares its latest content
	 */
	public void share(String email, String fileName, boolean pushFirst)
	{
		String account = Settings.getAccount(context);
		if (account == null || email == null || fileName == null)
		{
			return;
		}

		if (pushFirst)
		{
			// retry is false here. If the server cannot be reached, the upload is skipped without
			// being queued, and the share request still goes out.
			push(fileName, null, true, false);
		}

		try
		{
			int status = send("POST", "share", null, "account", account, "to", email, "name", fileName);
			if (!isOk(status))
			{
				Log.w(TAG, "share: server answered " + status);
			}
		}
		catch (IOException e)
		{
			Log.w(TAG, "share: could not reach the sync server", e);
		}
	}

	/**
	 * Downloads one file from the server into the recipe folder.
	 *
	 * @param overwrite true: replace any local copy; false: keep a local copy not older than the server's
	 * @return whether the file was written
	 */
	public boolean pull(String fileName, boolean overwrite)
	{
		if (Settings.getAccount(context) == null || fileName == null)
		{
			return false;
		}

		try
		{
			return fetch(fileName, overwrite);
		}
		catch (IOException e)
		{
			Log.w(TAG, "pull: could not fetch " + fileName, e);
			return false;
		}
	}

	private boolean fetch(String fileName, boolean overwrite) throws IOException
	{
		// Names come from the server or a push message: keep them inside the recipe folder.
		if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..") || !new File(fileName).getName().equals(fileName))
		{
			// new File(name).getName() differs whenever the name holds a separator; for example,
			// "sub/a.qbrew" yields "a.qbrew". Such names, "." and ".." are refused before any
			// request is made.
			return false;
		}

		HttpURLConnection connection = open("GET", "file", "account", Settings.getAccount(context), "name", fileName);
		try
		{
			// Only 200 writes a file; 404 and every other code return false.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return false;
			}

			long date = 0;
			try
			{
				// When the header is missing, getHeaderField returns null and parseLong throws
				// NumberFormatException, which leaves date at 0.
				date = Long.parseLong(connection.getHeaderField("X-File-Date"));
			}
			catch (NumberFormatException e)
			{
			}

			File file = new File(getRecipeDirectory(), fileName);
			// Example: a local file at 1000 with a server date of 900 is kept, while a server date
			// of 1100 replaces it. With date 0, an existing local file is always kept unless
			// overwrite is set.
			if (!overwrite && file.exists() && file.lastModified() >= date)
			{
				return false;
			}

			// The body is read in full before the file is opened, so a failed download leaves the
			// local file untouched.
			String content = readStream(connection.getInputStream());
			// Creates the recipe folder on a first sync, when it does not exist yet.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try
			{
				out.write(content.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}

			if (date > 0)
			{
				// Stamping the server's time makes later comparisons, and a later push of this
				// file, use the date the server holds. With no date, the file keeps its write
				// time.
				file.setLastModified(date);
			}

			return true;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private boolean sendPush(String fileName, String content, long date)
	{
		return sendFile("PUT", fileName, content, date);
	}

	private boolean sendDelete(String fileName, long date)
	{
		return sendFile("DELETE", fileName, null, date);
	}

	/**
	 * @return false only when the server could not be reached
	 */
	private boolean sendFile(String method, String fileName, String content, long date)
	{
		try
		{
			// A null content, as for a delete, sends no body.
			int status = send(method, "files", content, "account", Settings.getAccount(context), "name", fileName, "date", Long.toString(date));
			if (!isOk(status))
			{
				Log.w(TAG, method + " " + fileName + ": server answered " + status);
			}

			// Any HTTP answer, including a 409 on delete, counts as done, so a queued row is then
			// removed.
			return true;
		}
		catch (IOException e)
		{
			Log.w(TAG, method + " " + fileName + ": could not reach the sync server", e);
			return false;
		}
	}

	/**
	 * Keeps a push or delete in sync_xa. It replaces anything already queued for the same file.
	 */
	private void queue(String xaName, String fileName, String content, long date, boolean failed)
	{
		// Keeps at most one row per file. A delete queued after a push of the same file replaces
		// it, so the latest action wins.
		context.getContentResolver().delete(ContentProvider.syncXaUri, "fileName = ?", new String[] { fileName });

		ContentValues values = new ContentValues();
		values.put("xaName", xaName);
		values.put("fileName", fileName);
		values.put("fileContent", content);
		values.put("fileDate", date);
		values.put("failedAttempts", failed ? 1 : 0);
		if (failed)
		{
			values.put("lastFailedDate", System.currentTimeMillis());
		}

		context.getContentResolver().insert(ContentProvider.syncXaUri, values);
	}

	private void replayQueue()
	{
		// Ordered by _id, which is insertion order, so replays go out in the order they were
		// queued.
		Cursor cursor = context.getContentResolver().query(ContentProvider.syncXaUri,
				new String[] { "_id", "xaName", "fileName", "fileContent", "fileDate", "failedAttempts" },
				null, null, "_id");
		if (cursor == null)
		{
			return;
		}

		try
		{
			while (cursor.moveToNext())
			{
				String[] id = new String[] { Long.toString(cursor.getLong(0)) };
				String xaName = cursor.getString(1);
				String fileName = cursor.getString(2);
				String content = cursor.getString(3);
				long date = cursor.getLong(4);

				boolean done;
				// A push row without content cannot be resent, so it is dropped as done.
				if (XA_PUSH.equals(xaName) && content != null)
				{
					done = sendPush(fileName, content, date);
				}
				else if (XA_DELETE.equals(xaName))
				{
					done = sendDelete(fileName, date);
				}
				else
				{
					// nothing that can be replayed
					done = true;
				}

				if (done)
				{
					context.getContentResolver().delete(ContentProvider.syncXaUri, "_id = ?", id);
				}
				else
				{
					ContentValues values = new ContentValues();
					// When the server cannot be reached, the row stays with its count raised and
					// the failure time updated, ready for the next sync.
					values.put("failedAttempts", cursor.getInt(5) + 1);
					values.put("lastFailedDate", System.currentTimeMillis());
					context.getContentResolver().update(ContentProvider.syncXaUri, values, "_id = ?", id);
				}
			}
		}
		finally
		{
			cursor.close();
		}
	}

	private HttpURLConnection open(String method, String path, String... params) throws IOException
	{
		StringBuilder url = new StringBuilder(baseUrl).append(path);
		// params are name/value pairs, and i + 1 < length ignores a trailing name that has no
		// value. Example: open("GET", "files", "account", "x y", "since", "0") gives baseUrl +
		// "files?account=x+y&since=0", because URLEncoder turns a space into '+'.
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod(method);
		return connection;
	}

	/**
	 * Sends a request (with body, if not null) and returns the HTTP status.
	 */
	private int send(String method, String path, String body, String... params) throws IOException
	{
		HttpURLConnection connection = open(method, path, params);
		try
		{
			if (body != null)
			{
				// The length comes from the UTF-8 bytes, not the string: "é" is one char but two
				// bytes. Fixed-length mode then sends exactly that count without buffering the
				// body first.
				byte[] bytes = body.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(bytes.length);
				connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				try
				{
					out.write(bytes);
				}
				finally
				{
					out.close();
				}
			}

			// For a request without a body, asking for the status is what sends it.
			return connection.getResponseCode();
		}
		finally
		{
			// Disconnecting in finally releases the connection whether or not the status was read.
			connection.disconnect();
		}
	}

	private static boolean isOk(int status)
	{
		// Any 2xx, such as 201 or 204, counts as success.
		return status >= 200 && status < 300;
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static File getRecipeDirectory()
	{
		// The same folder that BrewRMain lists and RecipeFiles deletes from.
		return new File(Environment.getExternalStorageDirectory(), "BrewR");
	}

	private static String readFile(File file) throws IOException
	{
		return readStream(new FileInputStream(file));
	}

	private static String readStream(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}

			// The whole body is decoded at once, so a multi-byte UTF-8 character split across two
			// reads stays intact.
			return bytes.toString("UTF-8");
		}
		finally
		{
			// Closing here also closes the FileInputStream that readFile opens.
			in.close();
		}
	}
}
