// Stand-in for the servers the app talks to: its sync server (JSON POSTs answered with a ZIP holding
// the JSON reply), the radio stations' stream servers (endless MP3 with ICY metadata, .pls/.m3u
// playlists) and the music server (actions 52/53, files under /apps/resources/). A plain JVM program on
// a loopback port; it keeps its state in memory while it runs and works from stations.json and the
// music/ folder beside this file. Start from the repository root:
//   java -cp <gson.jar> stubs/stubserver/StubServer.java <port> [dataDir]
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

	// action codes, as json/JSONAction names them
	static final int RETURN_SELF = 0, TOKEN_DBSYNC = 10, TOKEN_DETAIL = 11, MUSIC_FILELIST = 52, MUSIC_DIRLIST = 53,
			NEXT_CHECKSTATION = 122, SERVER_EMAIL = 134, GET_STATIONLIST = 135, SEND_CORRUPTSTREAM = 136,
			SEND_FEEDBACK = 137, SEND_STATIONS = 138, GET_BESTSTATIONS = 139, GET_RELATEDSTATIONS = 140,
			CHECK_UPDATE = 141, UPDATE_CORRUPT = 143, BANNERCLICK = 144, ERROR = 145, STATION_SYNC = 146,
			PUBLIC_RUN_DBSYNC = 148, PUBLIC_RUN_ENTRY_DBSYNC = 149, RUN_ENTRY_DBSYNC = 150;

	static final String CRYPT_KEY = "YOUR_CRYPT_SECRET";
	static final String TOKEN_KEY = "MDCRYPT_SECRET";
	static final String WIRE_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
	static final int METAINT = 8192;
	// sent at once on connect, so that the client's 160 kB start buffer fills without waiting
	static final int BURST_BYTES = 192000;
	static final long TITLE_SLOT_MS = 30000;

	private final File dataDir;
	private final File musicRoot;
	private final Map<Integer, Station> stations = new LinkedHashMap<>();
	private final Map<String, Station> mounts = new HashMap<>();
	private final List<String> titles = new ArrayList<>();
	private final Map<String, Audio> audioCache = new ConcurrentHashMap<>();

	// sync state
	private long nextSyncid = 1000;
	private long lastStamp;
	private Date requestStamp;
	private final Map<String, TokenRec> tokensByKey = new HashMap<>();
	private final Map<Long, Holder> holders = new HashMap<>();
	private final Map<Long, Rec> runEntries = new TreeMap<>();
	private final Map<Long, Rec> publicRuns = new TreeMap<>();
	private final Map<Long, Rec> publicRunEntries = new TreeMap<>();
	private final Map<Integer, Integer> plays = new HashMap<>();
	private final Map<Integer, Long> lastChecked = new HashMap<>();
	private final Map<Integer, List<JsonObject>> records = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	private ServerSocket serverSocket;
	private ExecutorService pool;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private int port;
	private boolean verbose;

	public StubServer() throws IOException {
		this(new File(System.getProperty("user.dir"), "stubs/stubserver"));
	}

	public StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.musicRoot = new File(dataDir, "music");
		loadStations();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer server = args.length > 1 ? new StubServer(new File(args[1])) : new StubServer();
		server.verbose = true;
		int bound = server.start(port);
		System.out.println("stub server on http://127.0.0.1:" + bound + "/ (" + server.stations.size() + " stations, music in "
				+ server.musicRoot + ")");
	}

	/** Binds 127.0.0.1 on the port (0 = a free one) and returns the bound port. */
	public synchronized int start(int wantedPort) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort));
		port = serverSocket.getLocalPort();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		final ServerSocket ss = serverSocket;
		Thread acceptor = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					open.add(s);
					pool.execute(() -> handle(s));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "stubserver-accept");
		acceptor.setDaemon(!verbose);
		acceptor.start();
		return port;
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException ignore) {
		}
		for (Socket s : open) {
			try {
				s.close();
			} catch (IOException ignore) {
			}
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	public int getPort() {
		return port;
	}

	/** The address to store as the app's servername. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** Requests recorded for an action (feedback, e-mail, statistics, banner clicks, errors, link checks ...). */
	public synchronized List<JsonObject> getRecords(int actionId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject o : records.getOrDefault(actionId, Collections.emptyList())) {
			list.add(o.deepCopy());
		}
		return list;
	}

	// ---------------------------------------------------------------- data

	private void loadStations() throws IOException {
		String text = new String(Files.readAllBytes(new File(dataDir, "stations.json").toPath()), StandardCharsets.UTF_8);
		JsonObject root = JsonParser.parseString(text).getAsJsonObject();
		for (JsonElement e : root.getAsJsonArray("titles")) {
			titles.add(e.getAsString());
		}
		for (JsonElement e : root.getAsJsonArray("stations")) {
			JsonObject o = e.getAsJsonObject();
			Station st = new Station();
			st.id = o.get("id").getAsInt();
			st.name = o.get("name").getAsString();
			st.description = o.get("description").getAsString();
			st.keywords = o.get("keywords").getAsString();
			st.country = o.get("country").getAsString();
			st.genre = o.get("genre").getAsString();
			st.format = o.get("format").getAsString();
			st.audio = o.get("audio").getAsString();
			st.lastupdate = parseDate(o.get("lastupdate"));
			st.deleted = o.has("deleted") && o.get("deleted").getAsBoolean();
			for (JsonElement u : o.getAsJsonArray("urls")) {
				st.urls.add(u.getAsString());
				mounts.put(mountOf(u.getAsString()), st);
			}
			if (o.has("offline")) {
				for (JsonElement u : o.getAsJsonArray("offline")) {
					st.offline.add(mountOf(u.getAsString()));
				}
			}
			stations.put(st.id, st);
		}
	}

	private static String mountOf(String path) {
		String m = path.substring(path.lastIndexOf('/') + 1);
		if (m.endsWith(".pls") || m.endsWith(".m3u")) {
			m = m.substring(0, m.length() - 4);
		}
		return m;
	}

	private String abs(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	// ---------------------------------------------------------------- http

	private void handle(Socket s) {
		try {
			s.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			String[] parts = requestLine.split(" ");
			String method = parts[0];
			String target = parts.length > 1 ? parts[1] : "/";
			// The Host header is never checked, so a request without it is served here, whereas
			// HTTP/1.1 servers answer such a request with 400 Bad Request.
			Map<String, String> headers = new HashMap<>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int c = line.indexOf(':');
				if (c > 0) {
					headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
				}
			}
			byte[] body = new byte[0];
			if (headers.containsKey("content-length")) {
				// Only a Content-Length body is read. A chunked request body, which HTTP/1.1
				// servers accept, stays unread here, so a chunked POST reaches sync with an empty
				// body and gets 400 "no json".
				body = in.readNBytes(Integer.parseInt(headers.get("content-length")));
			}
			// a request sent through a proxy setting names the whole URL (http://music.example/...)
			String path = target;
			if (path.startsWith("http://")) {
				int slash = path.indexOf('/', 7);
				path = slash < 0 ? "/" : path.substring(slash);
			}
			if (path.indexOf('?') >= 0) {
				path = path.substring(0, path.indexOf('?'));
			}
			path = path.replaceAll("/{2,}", "/");

			if (method.equals("POST")) {
				sync(path, body, out);
			} else if (!method.equals("GET") && !method.equals("HEAD")) {
				// This 405 reply lists no methods, whereas HTTP asks a 405 to carry an Allow
				// header; the methods answered here are GET, HEAD and POST.
				send(out, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8), false);
			} else if (path.startsWith("/radio/")) {
				radio(path, headers, out, method.equals("HEAD"));
			} else if (path.startsWith("/apps/resources/")) {
				// The path is used without percent-decoding, unlike web servers, which decode it.
				// A request for "a%20b.mp3" therefore looks for a file with "%20" in its name
				// rather than a space.
				resource(path.substring("/apps/resources".length()), headers, out, method.equals("HEAD"));
			} else if (path.startsWith("/station/")) {
				stationPage(path, out, method.equals("HEAD"));
			} else {
				send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), method.equals("HEAD"));
			}
			out.flush();
		} catch (IOException | RuntimeException e) {
			if (verbose && !(e instanceof IOException)) {
				e.printStackTrace();
			}
		} finally {
			// Each connection carries exactly one request and is closed here, as the "Connection:
			// close" sent in every reply announces. HTTP/1.1 servers otherwise keep a connection
			// open for further requests.
			open.remove(s);
			try {
				s.close();
			} catch (IOException ignore) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		if (c == -1 && b.size() == 0) {
			return null;
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static String reason(int code) {
		switch (code) {
			case 200: return "OK";
			case 206: return "Partial Content";
			case 400: return "Bad Request";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			default: return "Method Not Allowed";
		}
	}

	private static void send(OutputStream out, int code, String type, byte[] body, boolean head) throws IOException {
		String h = "HTTP/1.1 " + code + " " + reason(code) + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(h.getBytes(StandardCharsets.ISO_8859_1));
		if (!head) {
			out.write(body);
		}
	}

	// ---------------------------------------------------------------- sync server

	private void sync(String path, byte[] body, OutputStream out) throws IOException {
		if (!path.equals("/") && !path.equals("/apps/controller/simpletracker.jsp") && !path.equals("/apps/controller/token.jsp")
				&& !path.equals("/apps/controller/start.jsp")) {
			send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false);
			return;
		}
		JsonObject req;
		try {
			req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			send(out, 400, "text/plain", "no json".getBytes(StandardCharsets.UTF_8), false);
			return;
		}
		TimeZone tz = TimeZone.getTimeZone(str(req, "timezone", "UTC"));
		Locale locale = localeOf(str(req, "locale", ""));
		if (!validCrypt(str(req, "crypt", ""), tz, locale)) {
			log("POST " + path + " refused: crypt");
			send(out, 403, "text/plain", "invalid crypt".getBytes(StandardCharsets.UTF_8), false);
			return;
		}
		int action = req.has("actionId") ? req.get("actionId").getAsInt() : -1;
		JsonObject reply;
		try {
			synchronized (this) {
				reply = dispatch(action, req, tz, locale);
			}
		} catch (RuntimeException e) {
			log("POST " + path + " action " + action + " failed: " + e);
			send(out, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), false);
			return;
		}
		if (reply == null) {
			log("POST " + path + " action " + action + " unknown");
			send(out, 400, "text/plain", ("unknown action " + action).getBytes(StandardCharsets.UTF_8), false);
			return;
		}
		log("POST " + path + " action " + action);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			zip.putNextEntry(new ZipEntry("reply.json"));
			zip.write(reply.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		send(out, 200, "application/zip", zipped.toByteArray(), false);
	}

	private void log(String text) {
		if (verbose) {
			System.out.println(text);
		}
	}

	/** MDCrypt: md5(key + time floored to 15 minutes, "yyyy.MM.dd-HH:mm"), the current, previous or next slot. */
	static boolean validCrypt(String crypt, TimeZone tz, Locale locale) {
		if (crypt == null || crypt.isEmpty()) {
			return false;
		}
		Calendar c = Calendar.getInstance(tz, locale);
		c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) - c.get(Calendar.MINUTE) % 15);
		SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd-HH:mm", locale);
		f.setTimeZone(tz);
		for (int step : new int[] {0, -15, 30}) {
			c.add(Calendar.MINUTE, step);
			if (crypt.equals(md5(CRYPT_KEY + f.format(c.getTime())))) {
				return true;
			}
		}
		return false;
	}

	/** Token.getTokenCrypt ("DD" is the day of the year), in the device's time zone and locale. */
	static String tokenCrypt(String key, String name, long syncid, Date lastupdate, Date maxDate, Date startDate, TimeZone tz,
			Locale locale) {
		SimpleDateFormat f1 = new SimpleDateFormat("yyyyMMDDHHmm", locale);
		f1.setTimeZone(tz);
		String token = key + name + syncid + f1.format(lastupdate) + f1.format(maxDate) + f1.format(startDate);
		Calendar c = Calendar.getInstance(tz, locale);
		c.setTime(lastupdate);
		c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) - c.get(Calendar.MINUTE) % 15);
		SimpleDateFormat f2 = new SimpleDateFormat("yyyy.MM.dd-HH:mm", locale);
		f2.setTimeZone(tz);
		return md5(TOKEN_KEY + token + f2.format(c.getTime()));
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) {
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private JsonObject dispatch(int action, JsonObject req, TimeZone tz, Locale locale) {
		requestStamp = null;
		JsonObject reply = new JsonObject();
		switch (action) {
			case RETURN_SELF:
				reply = req.deepCopy();
				reply.remove("preference");
				return reply;
			case STATION_SYNC:
				reply.add("stationlist", stationSync(newest(req), tz));
				return reply;
			case GET_STATIONLIST:
				reply.add("stationList", stationList());
				return reply;
			case GET_BESTSTATIONS:
				reply.add("stationList", bestStations(str(req, "country", "")));
				return reply;
			case GET_RELATEDSTATIONS:
				reply.add("stationList", relatedStations(str(req, "stationids", "")));
				return reply;
			case SEND_STATIONS:
				record(action, req);
				for (int id : ids(str(req, "list", ""))) {
					plays.merge(id, 1, Integer::sum);
				}
				return reply;
			case SEND_CORRUPTSTREAM:
				record(action, req);
				String url = otherUrl((int) num(req, "stationid"));
				if (url != null) {
					reply.addProperty("url", url);
				}
				return reply;
			case NEXT_CHECKSTATION:
				reply.addProperty("stationid", nextCheckStation());
				return reply;
			case UPDATE_CORRUPT:
			case SEND_FEEDBACK:
			case SERVER_EMAIL:
			case BANNERCLICK:
			case ERROR:
				record(action, req);
				return reply;
			case CHECK_UPDATE:
				record(action, req);
				reply.addProperty("isupdate", false);
				reply.addProperty("adallow", true);
				return reply;
			case TOKEN_DBSYNC:
			case TOKEN_DETAIL:
				reply.add("savedtokenlist", tokenSync(req, tz, locale));
				return reply;
			case RUN_ENTRY_DBSYNC:
				runEntrySync(req, reply, tz);
				return reply;
			case PUBLIC_RUN_DBSYNC:
				publicSync(req, reply, tz, "publicrunlist", "savedpublicrunlist", publicRuns, false);
				return reply;
			case PUBLIC_RUN_ENTRY_DBSYNC:
				publicSync(req, reply, tz, "publicrunentrylist", "savedpublicrunentrylist", publicRunEntries, true);
				return reply;
			case MUSIC_DIRLIST:
				reply.add("dirList", musicDirs(str(req, "prefix", "/"), str(req, "filter", ""), str(req, "extendedfilter", "")));
				return reply;
			case MUSIC_FILELIST:
				reply.add("fileList", musicFiles(str(req, "prefix", "/"), str(req, "filter", ""), str(req, "extendedfilter", "")));
				return reply;
			default:
				return null;
		}
	}

	private void record(int action, JsonObject req) {
		JsonObject copy = req.deepCopy();
		if (req.has("preference") && req.get("preference").isJsonObject()) {
			// the usage statistics that travel with the app's settings
			copy.add("statList", req.getAsJsonObject("preference").get("statList"));
		}
		copy.remove("preference");
		copy.remove("crypt");
		copy.addProperty("received", System.currentTimeMillis());
		records.computeIfAbsent(action, k -> new ArrayList<>()).add(copy);
		log("  recorded " + copy);
	}

	// ---------------------------------------------------------------- stations

	private JsonObject stationJson(Station st, TimeZone tz) {
		JsonObject o = new JsonObject();
		o.addProperty("id", st.id);
		o.addProperty("syncid", st.id);
		o.addProperty("syncState", st.deleted ? "DELETED" : "ACTIVE");
		o.addProperty("lastupdate", wire(st.lastupdate, tz));
		o.addProperty("url", abs(st.urls.get(st.current)));
		o.addProperty("name", st.name);
		o.addProperty("description", st.description);
		o.addProperty("keywords", st.keywords);
		o.addProperty("country", st.country);
		o.addProperty("genre", st.genre);
		o.addProperty("home", abs("/station/" + st.id + "/home"));
		o.addProperty("program", abs("/station/" + st.id + "/program"));
		o.addProperty("format", st.format);
		return o;
	}

	private JsonArray stationSync(long newest, TimeZone tz) {
		List<Station> changed = new ArrayList<>();
		for (Station st : stations.values()) {
			if (st.lastupdate.getTime() > newest) {
				changed.add(st);
			}
		}
		changed.sort(Comparator.comparing(st -> st.lastupdate));
		JsonArray a = new JsonArray();
		for (Station st : changed) {
			a.add(stationJson(st, tz));
		}
		return a;
	}

	private JsonArray stationList() {
		SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sql.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonArray a = new JsonArray();
		for (Station st : stations.values()) {
			if (st.deleted) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", st.id);
			o.addProperty("url", abs(st.urls.get(st.current)));
			o.addProperty("name", st.name);
			o.addProperty("description", st.description);
			o.addProperty("keywords", st.keywords);
			o.addProperty("imageurl", "");
			o.addProperty("country", st.country);
			o.addProperty("genre", st.genre);
			o.addProperty("lastupdate", sql.format(st.lastupdate));
			o.addProperty("deleted", 0);
			o.addProperty("home", abs("/station/" + st.id + "/home"));
			o.addProperty("program", abs("/station/" + st.id + "/program"));
			a.add(o);
		}
		return a;
	}

	/** Most played first (SEND_STATIONS), then catalogue order. */
	private List<Station> byPlays(List<Station> list) {
		list.sort((a, b) -> {
			int c = Integer.compare(plays.getOrDefault(b.id, 0), plays.getOrDefault(a.id, 0));
			return c != 0 ? c : Integer.compare(a.id, b.id);
		});
		return list;
	}

	private static JsonArray idList(List<Station> list, int max) {
		JsonArray a = new JsonArray();
		for (int i = 0; i < list.size() && i < max; i++) {
			JsonObject o = new JsonObject();
			o.addProperty("id", list.get(i).id);
			a.add(o);
		}
		return a;
	}

	private JsonArray bestStations(String country) {
		List<Station> list = new ArrayList<>();
		for (Station st : stations.values()) {
			if (!st.deleted && st.country.equals(country)) {
				list.add(st);
			}
		}
		return idList(byPlays(list), 20);
	}

	private JsonArray relatedStations(String stationids) {
		List<Integer> given = ids(stationids);
		Set<String> genres = new HashSet<>();
		for (int id : given) {
			Station st = stations.get(id);
			if (st != null) {
				genres.add(st.genre);
			}
		}
		List<Station> list = new ArrayList<>();
		for (Station st : stations.values()) {
			if (!st.deleted && genres.contains(st.genre) && !given.contains(st.id)) {
				list.add(st);
			}
		}
		return idList(byPlays(list), 10);
	}

	/** The station's next URL becomes its current one (STATION_SYNC hands it out from now on). */
	private String otherUrl(int stationId) {
		Station st = stations.get(stationId);
		if (st == null || st.urls.size() < 2) {
			return null;
		}
		st.current = (st.current + 1) % st.urls.size();
		st.lastupdate = stamp();
		return abs(st.urls.get(st.current));
	}

	/** The station checked longest ago (never checked first). */
	private int nextCheckStation() {
		Station next = null;
		for (Station st : stations.values()) {
			if (!st.deleted && (next == null || lastChecked.getOrDefault(st.id, 0L) < lastChecked.getOrDefault(next.id, 0L))) {
				next = st;
			}
		}
		if (next == null) {
			return 0;
		}
		lastChecked.put(next.id, System.currentTimeMillis());
		return next.id;
	}

	// ---------------------------------------------------------------- tokens

	private JsonArray tokenSync(JsonObject req, TimeZone tz, Locale locale) {
		JsonArray saved = new JsonArray();
		JsonArray list = req.has("tokenlist") ? req.getAsJsonArray("tokenlist") : new JsonArray();
		for (JsonElement e : list) {
			JsonObject t = e.getAsJsonObject();
			String key = str(t, "key", "");
			boolean deleted = "DELETED".equals(str(t, "syncState", ""));
			Holder h = holders.get(num(t, "syncid"));
			if (h != null && !h.key.equals(key)) {
				h = null;
			}
			if (key.isEmpty()) {
				if (deleted) {
					// never reached the server: confirm so the device drops it
					saved.add(tokenJson(t, null, null, "DELETED", tz, locale));
					continue;
				}
				TokenRec rec = new TokenRec();
				do {
					rec.key = newKey();
				} while (tokensByKey.containsKey(rec.key));
				rec.name = str(t, "name", null);
				rec.maxDate = orNow(parseDate(t.get("maxDate")));
				rec.startDate = orNow(parseDate(t.get("startDate")));
				rec.createDate = orNow(parseDate(t.get("createDate")));
				rec.type = t.get("type");
				tokensByKey.put(rec.key, rec);
				h = newHolder(rec.key);
				saved.add(tokenJson(t, rec, h, "ACTIVE", tz, locale));
				continue;
			}
			TokenRec rec = tokensByKey.get(key);
			if (rec == null) {
				continue;
			}
			if (deleted) {
				if (h != null) {
					h.deleted = true;
					h.lastupdate = stamp();
				}
				saved.add(tokenJson(t, rec, h, "DELETED", tz, locale));
				continue;
			}
			if (h == null) {
				h = newHolder(key);
			}
			saved.add(tokenJson(t, rec, h, h.deleted ? "DELETED" : "ACTIVE", tz, locale));
		}
		return saved;
	}

	private Holder newHolder(String key) {
		Holder h = new Holder();
		h.syncid = nextSyncid++;
		h.key = key;
		h.lastupdate = stamp();
		holders.put(h.syncid, h);
		return h;
	}

	/** The device's token (its id and type kept), filled in from the server's token and holder, with its cs. */
	private JsonObject tokenJson(JsonObject sent, TokenRec rec, Holder h, String state, TimeZone tz, Locale locale) {
		JsonObject o = sent.deepCopy();
		String key = rec != null ? rec.key : str(sent, "key", null);
		String name = rec != null ? rec.name : str(sent, "name", null);
		long syncid = h != null ? h.syncid : num(sent, "syncid");
		Date lastupdate = h != null ? h.lastupdate : stamp();
		Date maxDate = rec != null ? rec.maxDate : orNow(parseDate(sent.get("maxDate")));
		Date startDate = rec != null ? rec.startDate : orNow(parseDate(sent.get("startDate")));
		Date createDate = rec != null ? rec.createDate : orNow(parseDate(sent.get("createDate")));
		if (key != null) {
			o.addProperty("key", key);
		}
		if (name != null) {
			o.addProperty("name", name);
		}
		if (!o.has("type") && rec != null && rec.type != null) {
			o.add("type", rec.type);
		}
		o.addProperty("syncid", syncid);
		o.addProperty("syncState", state);
		o.addProperty("lastupdate", wire(lastupdate, tz));
		o.addProperty("maxDate", wire(maxDate, tz));
		o.addProperty("startDate", wire(startDate, tz));
		o.addProperty("createDate", wire(createDate, tz));
		o.addProperty("cs", tokenCrypt(key, name, syncid, lastupdate, maxDate, startDate, tz, locale));
		return o;
	}

	private String newKey() {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			b.append(chars.charAt(random.nextInt(chars.length())));
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- run entries

	private void runEntrySync(JsonObject req, JsonObject reply, TimeZone tz) {
		long newest = newest(req);
		boolean newtoken = req.has("newtoken") && req.get("newtoken").getAsBoolean();
		// the sender's tokens, as holders known here
		Map<Holder, TokenRec> mine = new LinkedHashMap<>();
		if (req.has("tokenlist")) {
			for (JsonElement e : req.getAsJsonArray("tokenlist")) {
				JsonObject t = e.getAsJsonObject();
				Holder h = holders.get(num(t, "syncid"));
				if (h != null && !h.deleted && h.key.equals(str(t, "key", "")) && tokensByKey.containsKey(h.key)) {
					mine.put(h, tokensByKey.get(h.key));
				}
			}
		}
		Set<Long> mineIds = new HashSet<>();
		for (Holder h : mine.keySet()) {
			mineIds.add(h.syncid);
		}
		JsonArray saved = new JsonArray();
		Set<Long> savedNow = new HashSet<>();
		if (req.has("runentrylist")) {
			for (JsonElement e : req.getAsJsonArray("runentrylist")) {
				JsonObject entry = e.getAsJsonObject();
				Rec r = store(runEntries, entry);
				if (r != null) {
					r.origin.addAll(mineIds);
					savedNow.add(r.syncid);
				}
				saved.add(echo(entry, r, tz));
			}
		}
		reply.add("savedrunentrylist", saved);
		JsonArray partner = new JsonArray();
		for (Rec r : runEntries.values()) {
			if (savedNow.contains(r.syncid) || !Collections.disjoint(r.origin, mineIds)) {
				continue;
			}
			if (!newtoken && r.lastupdate.getTime() <= newest) {
				continue;
			}
			boolean shared = false;
			for (Map.Entry<Holder, TokenRec> m : mine.entrySet()) {
				Date created = parseDate(r.data.get("createDate"));
				if (created != null && created.before(m.getValue().startDate)) {
					continue;
				}
				for (long o : r.origin) {
					Holder other = holders.get(o);
					if (other != null && other.key.equals(m.getKey().key)) {
						shared = true;
					}
				}
			}
			if (shared) {
				JsonObject o = out(r, tz);
				o.addProperty("id", 0);
				partner.add(o);
			}
		}
		reply.add("runentrylist", partner);
	}

	// ---------------------------------------------------------------- public runs and their entries

	private void publicSync(JsonObject req, JsonObject reply, TimeZone tz, String listName, String savedName, Map<Long, Rec> store,
			boolean entries) {
		long newest = newest(req);
		JsonArray saved = new JsonArray();
		Set<Long> savedNow = new HashSet<>();
		if (req.has(listName)) {
			for (JsonElement e : req.getAsJsonArray(listName)) {
				JsonObject o = e.getAsJsonObject();
				Rec r = store(store, o);
				if (r != null) {
					savedNow.add(r.syncid);
				}
				saved.add(echo(o, r, tz));
			}
		}
		reply.add(savedName, saved);
		JsonArray others = new JsonArray();
		for (Rec r : store.values()) {
			if (!savedNow.contains(r.syncid) && r.lastupdate.getTime() > newest) {
				JsonObject o = out(r, tz);
				o.addProperty("id", 0);
				if (entries) {
					// the device maps runsyncid to its own run (updateRunids)
					o.addProperty("runId", 0);
				}
				others.add(o);
			}
		}
		reply.add(listName, others);
	}

	/** Stores what a device sent (new syncid for a new object); null for a deletion of something never stored. */
	private Rec store(Map<Long, Rec> store, JsonObject sent) {
		boolean deleted = "DELETED".equals(str(sent, "syncState", ""));
		Rec r = store.get(num(sent, "syncid"));
		if (r == null) {
			if (deleted) {
				return null;
			}
			r = new Rec();
			r.syncid = nextSyncid++;
			store.put(r.syncid, r);
		}
		r.data = sent.deepCopy();
		r.state = deleted ? "DELETED" : "ACTIVE";
		r.lastupdate = stamp();
		return r;
	}

	private JsonObject echo(JsonObject sent, Rec r, TimeZone tz) {
		JsonObject o = sent.deepCopy();
		if (r != null) {
			o.addProperty("syncid", r.syncid);
			o.addProperty("syncState", r.state);
			o.addProperty("lastupdate", wire(r.lastupdate, tz));
		} else {
			o.addProperty("syncState", "DELETED");
			o.addProperty("lastupdate", wire(stamp(), tz));
		}
		return o;
	}

	private JsonObject out(Rec r, TimeZone tz) {
		JsonObject o = r.data.deepCopy();
		o.addProperty("syncid", r.syncid);
		o.addProperty("syncState", r.state);
		o.addProperty("lastupdate", wire(r.lastupdate, tz));
		// dates the device sent are passed on in the receiver's format
		for (String k : new ArrayList<>(o.keySet())) {
			if (k.endsWith("Date") && o.get(k).isJsonPrimitive()) {
				Date d = parseDate(o.get(k));
				if (d != null) {
					o.addProperty(k, wire(d, tz));
				}
			}
		}
		return o;
	}

	// ---------------------------------------------------------------- music server

	private File musicDir(String prefix) {
		File dir = new File(musicRoot, prefix.replace('\\', '/'));
		try {
			if (!dir.getCanonicalPath().startsWith(musicRoot.getCanonicalPath())) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return dir.isDirectory() ? dir : null;
	}

	private static boolean matches(String rel, String filter, String extendedFilter) {
		String low = rel.toLowerCase(Locale.ROOT);
		if (filter.equals("0")) {
			if (low.isEmpty() || Character.isLetter(low.charAt(0))) {
				return false;
			}
		} else if (!filter.isEmpty() && !low.startsWith(filter.toLowerCase(Locale.ROOT))) {
			return false;
		}
		return extendedFilter.isEmpty() || low.contains(extendedFilter.toLowerCase(Locale.ROOT));
	}

	private static void walk(File dir, String rel, List<String> dirs, List<String> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		java.util.Arrays.sort(children);
		boolean hasMp3 = false;
		for (File f : children) {
			String r = rel.isEmpty() ? f.getName() : rel + "/" + f.getName();
			if (f.isDirectory()) {
				walk(f, r, dirs, files);
			} else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".mp3")) {
				files.add(r);
				hasMp3 = true;
			}
		}
		if (hasMp3 && !rel.isEmpty()) {
			dirs.add(rel);
		}
	}

	/** Action 53: the folders below prefix holding MP3 files, by first letter ("0": not a letter) or by text. */
	private JsonArray musicDirs(String prefix, String filter, String extendedFilter) {
		JsonArray a = new JsonArray();
		File root = musicDir(prefix);
		if (root == null) {
			return a;
		}
		List<String> dirs = new ArrayList<>();
		walk(root, "", dirs, new ArrayList<>());
		Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
		for (String d : dirs) {
			if (matches(d, filter, extendedFilter)) {
				a.add(d);
			}
		}
		return a;
	}

	/** Action 52: full paths (prefix included) of the MP3 files in folder `filter`, or anywhere below prefix matching the text. */
	private JsonArray musicFiles(String prefix, String filter, String extendedFilter) {
		JsonArray a = new JsonArray();
		File root = musicDir(prefix);
		if (root == null) {
			return a;
		}
		String base = prefix.endsWith("/") ? prefix : prefix + "/";
		List<String> files = new ArrayList<>();
		walk(root, "", new ArrayList<>(), files);
		for (String f : files) {
			String folder = f.lastIndexOf('/') < 0 ? "" : f.substring(0, f.lastIndexOf('/'));
			if (!filter.isEmpty() && !folder.equals(filter)) {
				continue;
			}
			if (extendedFilter.isEmpty() || f.toLowerCase(Locale.ROOT).contains(extendedFilter.toLowerCase(Locale.ROOT))) {
				a.add(base + f);
			}
		}
		return a;
	}

	private void resource(String rel, Map<String, String> headers, OutputStream out, boolean head) throws IOException {
		File f = new File(musicRoot, rel);
		if (!f.getCanonicalPath().startsWith(musicRoot.getCanonicalPath()) || !f.isFile()) {
			send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), head);
			return;
		}
		long len = f.length();
		long from = 0, to = len - 1;
		boolean partial = false;
		String range = headers.get("range");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] r = range.substring(6).split("-", 2);
			if (!r[0].isEmpty()) {
				from = Long.parseLong(r[0].trim());
				if (r.length > 1 && !r[1].trim().isEmpty()) {
					to = Math.min(to, Long.parseLong(r[1].trim()));
				}
			} else if (r.length > 1 && !r[1].trim().isEmpty()) {
				from = Math.max(0, len - Long.parseLong(r[1].trim()));
			}
			// A range that starts at or past the end of the file leaves partial false, so the
			// whole file goes out with 200. For example, "bytes=5000-" on a 4000-byte file gives
			// from 5000 > to 3999. HTTP servers usually answer such a range with 416 Range Not
			// Satisfiable.
			partial = from <= to;
		}
		StringBuilder h = new StringBuilder();
		h.append("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK").append("\r\n");
		h.append("Content-Type: ").append(rel.toLowerCase(Locale.ROOT).endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream")
				.append("\r\n");
		h.append("Accept-Ranges: bytes\r\n");
		if (partial) {
			h.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(len).append("\r\n");
		} else {
			from = 0;
			to = len - 1;
		}
		h.append("Content-Length: ").append(to - from + 1).append("\r\nConnection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!head) {
			try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
				byte[] buf = new byte[(int) (to - from + 1)];
				raf.seek(from);
				raf.readFully(buf);
				out.write(buf);
			}
		}
	}

	// ---------------------------------------------------------------- station streams

	private void radio(String path, Map<String, String> headers, OutputStream out, boolean head) throws IOException {
		String name = path.substring("/radio/".length());
		String mount = mountOf(path);
		Station st = mounts.get(mount);
		if (st == null || st.deleted || st.offline.contains(mount)) {
			send(out, 404, "text/plain", "stream not found".getBytes(StandardCharsets.UTF_8), head);
			return;
		}
		if (name.endsWith(".pls") || name.endsWith(".m3u")) {
			// the requested mount first, then the station's other streams
			Set<String> streams = new LinkedHashSet<>();
			streams.add(mount);
			for (String u : st.urls) {
				streams.add(mountOf(u));
			}
			StringBuilder b = new StringBuilder();
			if (name.endsWith(".pls")) {
				b.append("[playlist]\nNumberOfEntries=").append(streams.size()).append('\n');
				int i = 1;
				for (String m : streams) {
					b.append("File").append(i).append('=').append(abs("/radio/" + m)).append('\n');
					b.append("Title").append(i).append('=').append(st.name).append('\n');
					b.append("Length").append(i).append("=-1\n");
					i++;
				}
				b.append("Version=2\n");
				send(out, 200, "audio/x-scpls", b.toString().getBytes(StandardCharsets.UTF_8), head);
			} else {
				b.append("#EXTM3U\n");
				for (String m : streams) {
					b.append("#EXTINF:-1,").append(st.name).append('\n').append(abs("/radio/" + m)).append('\n');
				}
				send(out, 200, "audio/x-mpegurl", b.toString().getBytes(StandardCharsets.UTF_8), head);
			}
			return;
		}
		Audio audio = audio(st.audio);
		boolean icy = "1".equals(headers.get("icy-metadata"));
		// The stream answers with the HTTP/1.0 status line, as Icecast does. SHOUTcast v1 servers
		// start their reply with "ICY 200 OK" instead, so a client that only accepts that line
		// would not take this stream.
		StringBuilder h = new StringBuilder("HTTP/1.0 200 OK\r\n");
		h.append("Content-Type: audio/mpeg\r\n");
		h.append("icy-name: ").append(st.name).append("\r\n");
		h.append("icy-genre: ").append(st.genre).append("\r\n");
		h.append("icy-url: ").append(abs("/station/" + st.id + "/home")).append("\r\n");
		h.append("icy-br: ").append(audio.byteRate * 8 / 1000).append("\r\n");
		h.append("icy-pub: 0\r\n");
		if (icy) {
			h.append("icy-metaint: ").append(METAINT).append("\r\n");
		}
		h.append("Cache-Control: no-cache\r\nConnection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		if (head) {
			return;
		}
		long started = System.currentTimeMillis();
		long sent = 0;
		int untilMeta = METAINT;
		String lastTitle = null;
		int frame = 0, offset = 0;
		byte[] chunk = new byte[4096];
		try {
			while (true) {
				int n = 0;
				int room = icy ? Math.min(chunk.length, untilMeta) : chunk.length;
				while (n < room) {
					byte[] f = audio.frames.get(frame);
					int take = Math.min(room - n, f.length - offset);
					System.arraycopy(f, offset, chunk, n, take);
					n += take;
					offset += take;
					if (offset == f.length) {
						offset = 0;
						frame = (frame + 1) % audio.frames.size();
					}
				}
				// real time after the burst
				long due = started + (sent + n - BURST_BYTES) * 1000L / audio.byteRate;
				long wait = due - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
				out.write(chunk, 0, n);
				sent += n;
				if (icy) {
					untilMeta -= n;
					if (untilMeta == 0) {
						String title = streamTitle(st);
						if (title.equals(lastTitle)) {
							out.write(0);
						} else {
							out.write(icyBlock(title, abs("/station/" + st.id + "/home")));
							lastTitle = title;
						}
						untilMeta = METAINT;
					}
				}
				out.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The title running now: it moves on every 30 seconds. */
	String streamTitle(Station st) {
		long slot = System.currentTimeMillis() / TITLE_SLOT_MS;
		return st.name + " - " + titles.get((int) ((slot + st.id) % titles.size()));
	}

	private static byte[] icyBlock(String title, String url) {
		byte[] text = ("StreamTitle='" + title.replace("'", "") + "';StreamUrl='" + url + "';").getBytes(StandardCharsets.ISO_8859_1);
		int blocks = (text.length + 15) / 16;
		byte[] b = new byte[1 + blocks * 16];
		b[0] = (byte) blocks;
		System.arraycopy(text, 0, b, 1, text.length);
		return b;
	}

	private Audio audio(String rel) throws IOException {
		Audio a = audioCache.get(rel);
		if (a == null) {
			a = Audio.parse(Files.readAllBytes(new File(new File(musicRoot, "mp3"), rel).toPath()));
			audioCache.put(rel, a);
		}
		return a;
	}

	private void stationPage(String path, OutputStream out, boolean head) throws IOException {
		String[] p = path.split("/");
		Station st = null;
		try {
			st = p.length == 4 ? stations.get(Integer.parseInt(p[2])) : null;
		} catch (NumberFormatException ignore) {
		}
		if (st == null || !(p[3].equals("home") || p[3].equals("program"))) {
			send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), head);
			return;
		}
		StringBuilder b = new StringBuilder("<html><head><title>").append(html(st.name)).append("</title></head><body><h1>")
				.append(html(st.name)).append("</h1>");
		if (p[3].equals("home")) {
			b.append("<p>").append(html(st.description)).append("</p><p>").append(html(st.genre)).append(", ").append(st.country)
					.append("</p><p><a href=\"").append(abs(st.urls.get(st.current))).append("\">Listen</a></p>");
		} else {
			b.append("<p>On air: ").append(html(streamTitle(st))).append("</p>");
		}
		b.append("</body></html>");
		send(out, 200, "text/html; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8), head);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- helpers

	private static String str(JsonObject o, String k, String dflt) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? dflt : e.getAsString();
	}

	private static long num(JsonObject o, String k) {
		JsonElement e = o.get(k);
		try {
			return e == null || e.isJsonNull() ? 0 : e.getAsLong();
		} catch (RuntimeException ex) {
			return 0;
		}
	}

	/**
	 * The newest lastupdate the device holds: its synchronizedate is that plus 2000 ms. Changes after it are
	 * answered; a change stored within 2 s after the device's own would be lost for good if the 2000 ms counted.
	 */
	private static long newest(JsonObject req) {
		return num(req, "synchronizedate") - 2000;
	}

	private static List<Integer> ids(String text) {
		List<Integer> ids = new ArrayList<>();
		for (String s : text.split(",")) {
			try {
				ids.add(Integer.parseInt(s.trim()));
			} catch (NumberFormatException ignore) {
			}
		}
		return ids;
	}

	/** The request's "locale" (Locale.toString(), e.g. de_DE) that the device formats its dates with. */
	static Locale localeOf(String text) {
		String[] p = text.split("#")[0].split("_", 3);
		if (p[0].isEmpty()) {
			return Locale.ROOT;
		}
		return new Locale(p[0], p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "");
	}

	/**
	 * The lastupdate of what this request stores: whole seconds (the wire format's precision), later than every
	 * earlier request's, so that "newer than the newest change a device holds" never skips another device's change.
	 */
	private Date stamp() {
		if (requestStamp == null) {
			lastStamp = Math.max(now().getTime(), lastStamp + 1000);
			requestStamp = new Date(lastStamp);
		}
		return requestStamp;
	}

	private static Date now() {
		return new Date(System.currentTimeMillis() / 1000 * 1000);
	}

	private static Date orNow(Date d) {
		return d != null ? d : now();
	}

	private static String wire(Date d, TimeZone tz) {
		SimpleDateFormat f = new SimpleDateFormat(WIRE_DATE, Locale.US);
		f.setTimeZone(tz);
		return f.format(d);
	}

	/** Dates as the app's Gson writes them; also ISO with a colon offset, Gson's default style and epoch millis. */
	static Date parseDate(JsonElement e) {
		if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
			return null;
		}
		if (e.getAsJsonPrimitive().isNumber()) {
			return new Date(e.getAsLong());
		}
		String s = e.getAsString();
		for (DateFormat f : new DateFormat[] {new SimpleDateFormat(WIRE_DATE, Locale.US),
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
				DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US)}) {
			try {
				return f.parse(s);
			} catch (ParseException ignore) {
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- state types

	static final class Station {
		int id;
		String name, description, keywords, country, genre, format, audio;
		Date lastupdate;
		boolean deleted;
		final List<String> urls = new ArrayList<>();
		final Set<String> offline = new HashSet<>();
		volatile int current;
	}

	static final class TokenRec {
		String key, name;
		Date maxDate, startDate, createDate;
		JsonElement type;
	}

	/** One device's hold on a token key; its syncid is the one that device's token carries. */
	static final class Holder {
		long syncid;
		String key;
		Date lastupdate;
		boolean deleted;
	}

	/** A synced object (run entry, public run or public run entry) as a device sent it. */
	static final class Rec {
		long syncid;
		JsonObject data;
		String state;
		Date lastupdate;
		final Set<Long> origin = new HashSet<>();
	}

	/** The MP3 file's frames (an Xing/Info frame left out), looped by the streams. */
	static final class Audio {
		final List<byte[]> frames = new ArrayList<>();
		int byteRate;

		static final int[] BR_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		static final int[] BR_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
		static final int[][] SR = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

		static Audio parse(byte[] b) throws IOException {
			Audio a = new Audio();
			int i = 0;
			if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
				i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
			}
			while (i + 4 <= b.length) {
				int version = (b[i + 1] >> 3) & 3;
				int layer = (b[i + 1] >> 1) & 3;
				int brIndex = (b[i + 2] >> 4) & 0xf;
				int srIndex = (b[i + 2] >> 2) & 3;
				if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0 || version == 1 || layer != 1 || brIndex == 0 || brIndex == 15
						|| srIndex == 3) {
					i++;
					continue;
				}
				int bitrate = (version == 3 ? BR_V1 : BR_V2)[brIndex] * 1000;
				int rate = SR[version][srIndex];
				int length = (version == 3 ? 144 : 72) * bitrate / rate + ((b[i + 2] >> 1) & 1);
				if (i + length > b.length) {
					break;
				}
				byte[] f = java.util.Arrays.copyOfRange(b, i, i + length);
				String head = new String(f, 0, Math.min(64, f.length), StandardCharsets.ISO_8859_1);
				if (!(a.frames.isEmpty() && (head.contains("Xing") || head.contains("Info")))) {
					a.frames.add(f);
					if (a.byteRate == 0) {
						a.byteRate = bitrate / 8;
					}
				}
				i += length;
			}
			if (a.frames.isEmpty()) {
				throw new IOException("no MP3 frames");
			}
			return a;
		}
	}
}
