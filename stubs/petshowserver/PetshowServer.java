/*
 * PetShow server stand-in: the game's video-sharing server is not part of this project, so this
 * small HTTP server plays it for the app. It answers every act the app sends (accounts, video
 * lists, hits, comments, upload, download, delete) from state kept in memory, in the XML the
 * app's handlers read. It listens on port 80; a hosts file given to the JVM
 * (-Djdk.net.hosts.file) sends www.petshow.example here.
 * Start: java -cp target/classes petshowserver.PetshowServer
 */
package petshowserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PetshowServer {
	static class Video {
		long			id;
		String			desc, email, date;
		int				hits;
		byte[]			data;
		List<String>	comments	= new ArrayList<String>();
	}

	static final Map<String, String>	users		= new HashMap<String, String>();
	static final List<Video>			videos		= new ArrayList<Video>();
	static long							nextId		= 1;
	static HttpServer					server;
	/* the params of the last request, for a look at what the app sent */
	public static volatile Map<String, String> lastParams;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("PetShow server stand-in listening on port 80");
	}

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(80), 0);
			server.createContext("/", PetshowServer::handle);
			server.start();
		}
	}

	public static synchronized void reset() {
		users.clear();
		videos.clear();
		lastParams = null;
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, StandardCharsets.UTF_8), p);
		}
		int code = 200;
		byte[] out;
		synchronized (PetshowServer.class) {
			lastParams = p;
			if ("DOWNLOAD".equals(p.get("act"))) {
				Video v = find(p);
				out = v == null ? new byte[0] : v.data;
				code = v == null ? 404 : 200;
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else {
				out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + answer(p, body))
						.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			}
		}
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static String answer(Map<String, String> p, byte[] body) {
		String act = p.getOrDefault("act", "");
		String email = p.getOrDefault("email", "");
		String pwd = p.getOrDefault("md5pwd", "");
		Video v = find(p);
		switch (act) {
		case "REGISTER":
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return error(1, "invalid user");
			if (!pwd.matches("[0-9a-f]{32}"))
				return error(2, "invalid password");
			if (users.containsKey(email))
				return error(4, "user exists");
			users.put(email, pwd);
			return ok("");
		case "HOTVIDEO":
			return list(null, Comparator.comparingInt((Video x) -> -x.hits));
		case "NEWVIDEO":
			return list(null, null);
		case "HITVIDEO":
			if (v == null)
				return error(6, "no such video");
			v.hits++;
			return ok("");
		case "COMMENTS":
			if (v == null)
				return error(6, "no such video");
			return ok("<comments>" + String.join("", v.comments) + "</comments>");
		}
		// the acts below need an account
		if (!users.containsKey(email))
			return error(3, "user not found");
		if (!users.get(email).equals(pwd))
			return error(5, "wrong password");
		switch (act) {
		case "SIGNIN":
			return ok("");
		case "MYVIDEO":
			return list(email, null);
		case "UPLOAD":
			v = new Video();
			v.id = nextId++;
			v.desc = p.getOrDefault("desc", "");
			v.email = email;
			v.date = now();
			v.data = body;
			videos.add(0, v);
			return ok("<id>" + v.id + "</id>");
		case "CMTVIDEO":
			String comment = p.getOrDefault("comment", "").trim();
			if (v == null || comment.isEmpty())
				return error(6, "no such video or empty comment");
			v.comments.add(0, "<item><id>" + nextId++ + "</id><user>" + esc(name(email))
					+ "</user><date>" + now() + "</date><comment>" + esc(comment)
					+ "</comment></item>");
			return ok("");
		case "DELVIDEO":
			if (v == null || !v.email.equals(email))
				return error(6, "no such video of yours");
			videos.remove(v);
			return ok("");
		}
		return error(9, "unknown act");
	}

	/* newest first, or in the order given; only the videos of email when not null */
	static String list(String email, Comparator<Video> order) {
		List<Video> list = new ArrayList<Video>();
		for (Video v : videos)
			if (email == null || v.email.equals(email))
				list.add(v);
		if (order != null)
			list.sort(order);
		StringBuilder sb = new StringBuilder("<videos>");
		for (Video v : list)
			sb.append("<item><id>" + v.id + "</id><desc>" + esc(v.desc) + "</desc><user>"
					+ esc(name(v.email)) + "</user><date>" + v.date + "</date><cmtcnt>"
					+ v.comments.size() + "</cmtcnt><hitcnt>" + v.hits + "</hitcnt><fsize>"
					+ v.data.length + "</fsize><url>"
					+ esc("http://www.petshow.example/petshow/service/?act=DOWNLOAD&vid=" + v.id)
					+ "</url></item>");
		return ok(sb.append("</videos>").toString());
	}

	static Video find(Map<String, String> p) {
		for (Video v : videos)
			if (String.valueOf(v.id).equals(p.get("vid")))
				return v;
		return null;
	}

	static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String val = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					URLDecoder.decode(val, StandardCharsets.UTF_8));
		}
	}

	static String ok(String inner) {
		return "<rsp stat=\"ok\">" + inner + "</rsp>";
	}

	static String error(int code, String message) {
		return "<rsp stat=\"fail\"><error code=\"" + code + "\" message=\"" + message + "\"/></rsp>";
	}

	/* the name shown for an account: its email before the @ */
	static String name(String email) {
		return email.substring(0, email.indexOf('@'));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
