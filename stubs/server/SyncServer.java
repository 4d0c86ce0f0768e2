// Stand-in for BrewR's sync server: a small in-memory HTTP server that answers what
// com.ralneto.brewr.sync.SyncManager sends. It keeps registration ids and recipe files per
// account in memory only and listens on the loopback address only.
//
// Run: java stubs/server/SyncServer.java [port]   (default 8765)
// Tests: SyncServer server = SyncServer.start(0); ... server.port() ... server.stop();
//
// POST   /register?account=A&regId=R
// POST   /unregister?account=A&regId=R
// PUT    /files?account=A&name=N&date=T      body = content; 200
// DELETE /files?account=A&name=N&date=T      200; 404 absent; 409 when the stored copy is newer than T (T > 0)
// GET    /files?account=A&since=T            names of the files stored or changed here at T or later, one a line
// GET    /file?account=A&name=N              200 body + X-File-Date header; 404 absent
// POST   /share?account=A&to=B&name=N        copies A's file N into B's files; 404 absent

// In SyncManager's package, so that its tests reach it without an import.
package com.ralneto.brewr.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncServer
{
	private static class Entry
	{
		final String content;
		final long date;
		final long updated;

		Entry(String content, long date, long updated)
		{
			this.content = content;
			this.date = date;
			this.updated = updated;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final Map<String, Set<String>> registrations = new ConcurrentHashMap<String, Set<String>>();
	private final Map<String, Map<String, Entry>> files = new ConcurrentHashMap<String, Map<String, Entry>>();

	private SyncServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					SyncServer.this.handle(exchange);
				}
				catch (RuntimeException e)
				{
					reply(exchange, 500, String.valueOf(e));
				}
				finally
				{
					exchange.close();
				}
			}
		});
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
	}

	public static SyncServer start(int port) throws IOException
	{
		SyncServer syncServer = new SyncServer(port);
		syncServer.server.start();
		return syncServer;
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	/** The port listened on (useful after start(0)). */
	public int port()
	{
		return server.getAddress().getPort();
	}

	/** The registration ids kept for an account. */
	public Set<String> registrations(String account)
	{
		Set<String> set = registrations.get(key(account));
		return set == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(set);
	}

	/** A file's content, or null. */
	public String file(String account, String name)
	{
		Entry entry = accountFiles(account).get(name);
		return entry == null ? null : entry.content;
	}

	/** A file's date as pushed, or 0. */
	public long fileDate(String account, String name)
	{
		Entry entry = accountFiles(account).get(name);
		return entry == null ? 0 : entry.date;
	}

	/** The account's files: name to content. */
	public Map<String, String> files(String account)
	{
		Map<String, String> result = new TreeMap<String, String>();
		for (Map.Entry<String, Entry> e : accountFiles(account).entrySet())
		{
			result.put(e.getKey(), e.getValue().content);
		}
		return result;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		SyncServer syncServer = start(port);
		System.out.println("SyncServer (stand-in) listening on http://127.0.0.1:" + syncServer.port() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		// A device registers before an account is chosen: its id is then kept under "".
		String account = query.getOrDefault("account", "");
		String name = query.get("name");

		if (account.length() == 0 && !path.endsWith("register"))
		{
			reply(exchange, 400, "account missing");
		}
		else if ("/register".equals(path) && "POST".equals(method))
		{
			String regId = query.get("regId");
			if (regId == null)
			{
				reply(exchange, 400, "regId missing");
				return;
			}
			registrations.computeIfAbsent(key(account), k -> ConcurrentHashMap.<String>newKeySet()).add(regId);
			reply(exchange, 200, "");
		}
		else if ("/unregister".equals(path) && "POST".equals(method))
		{
			String regId = query.get("regId");
			Set<String> set = registrations.get(key(account));
			if (regId != null && set != null)
			{
				set.remove(regId);
			}
			reply(exchange, 200, "");
		}
		else if ("/files".equals(path) && "PUT".equals(method))
		{
			if (name == null)
			{
				reply(exchange, 400, "name missing");
				return;
			}
			String content = new String(readAll(exchange.getRequestBody()), "UTF-8");
			long now = System.currentTimeMillis();
			long date = parseLong(query.get("date"), now);
			accountFiles(account).put(name, new Entry(content, date, now));
			reply(exchange, 200, "");
		}
		else if ("/files".equals(path) && "DELETE".equals(method))
		{
			Map<String, Entry> map = accountFiles(account);
			Entry entry = name == null ? null : map.get(name);
			long date = parseLong(query.get("date"), 0);
			if (entry == null)
			{
				reply(exchange, 404, "no such file");
			}
			else if (date > 0 && entry.date > date)
			{
				reply(exchange, 409, "the server holds a newer copy");
			}
			else
			{
				map.remove(name, entry);
				reply(exchange, 200, "");
			}
		}
		else if ("/files".equals(path) && "GET".equals(method))
		{
			long since = parseLong(query.get("since"), 0);
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, Entry> e : accountFiles(account).entrySet())
			{
				if (e.getValue().updated >= since)
				{
					body.append(e.getKey()).append('\n');
				}
			}
			reply(exchange, 200, body.toString());
		}
		else if ("/file".equals(path) && "GET".equals(method))
		{
			Entry entry = name == null ? null : accountFiles(account).get(name);
			if (entry == null)
			{
				reply(exchange, 404, "no such file");
				return;
			}
			exchange.getResponseHeaders().set("X-File-Date", Long.toString(entry.date));
			reply(exchange, 200, entry.content);
		}
		else if ("/share".equals(path) && "POST".equals(method))
		{
			String to = query.get("to");
			Entry entry = name == null ? null : accountFiles(account).get(name);
			if (to == null || to.length() == 0)
			{
				reply(exchange, 400, "to missing");
			}
			else if (entry == null)
			{
				reply(exchange, 404, "no such file");
			}
			else
			{
				accountFiles(to).put(name, new Entry(entry.content, entry.date, System.currentTimeMillis()));
				reply(exchange, 200, "");
			}
		}
		else
		{
			reply(exchange, 404, "unknown request");
		}
	}

	/** Accounts are e-mail addresses: compared without case. */
	private static String key(String account)
	{
		return account == null ? "" : account.toLowerCase(Locale.ROOT);
	}

	private Map<String, Entry> accountFiles(String account)
	{
		return files.computeIfAbsent(key(account), k -> new ConcurrentHashMap<String, Entry>());
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException
	{
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery == null)
		{
			return result;
		}
		for (String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static long parseLong(String value, long fallback)
	{
		try
		{
			return value == null ? fallback : Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		// No kept-alive connections: a client would otherwise reuse one that a stop() closed and fail its next upload.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
