package com.bellevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud server, on this machine: HTTP at /aclient.do?method=... answering
 * login (the user record with its line_power list, from its own small table of users),
 * addPetrolReport (keeps the report's form) and uploadAffix (keeps the query and the uploaded
 * bytes); each reply is made from what it got. Point HttpInfo.RESOURCE_ROOT_URL at url().
 * On its own: CloudServerStandIn PORT
 */
public class CloudServerStandIn {

	/** user name, password, user_id, unit_name, role_name, layer_id, layer_name, lines */
	private static final String[][] USERS = {
		{ "lee", "eyes2026", "7", "Eye Clinic", "doctor", "3", "Ward 3", "1:Retina,2:Glaucoma" },
		{ "wang", "fundus88", "8", "Eye Clinic", "nurse", "4", "Ward 4", "3:Cataract" },
	};

	private final HttpServer server;
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> affixes = new ArrayList<Map<String, String>>();
	public final List<byte[]> affixBodies = new ArrayList<byte[]>();

	public CloudServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/aclient.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/aclient.do?method=";
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded == null) {
			return values;
		}
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String method = query.get("method");
		byte[] body = body(exchange);
		String reply;
		if ("login".equals(method)) {
			reply = login(form(new String(body, "UTF-8")));
		} else if ("addPetrolReport".equals(method)) {
			Map<String, String> report = form(new String(body, "UTF-8"));
			reports.add(report);
			reply = "{\"result\":\"ok\",\"random_id\":\"" + report.get("random_id") + "\"}";
		} else if ("uploadAffix".equals(method)) {
			affixes.add(query);
			affixBodies.add(body);
			reply = "{\"result\":\"ok\",\"random_id\":\"" + query.get("random_id") + "\",\"size\":" + body.length + "}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String login(Map<String, String> form) {
		for (String[] user : USERS) {
			if (user[0].equals(form.get("user_name")) && user[1].equals(form.get("password"))) {
				StringBuilder lines = new StringBuilder();
				for (String line : user[7].split(",")) {
					String[] idName = line.split(":");
					lines.append(lines.length() == 0 ? "" : ",").append("{\"line_id\":").append(idName[0])
							.append(",\"line_name\":\"").append(idName[1]).append("\"}");
				}
				return "{\"user_id\":" + user[2] + ",\"user_name\":\"" + user[0] + "\",\"unit_name\":\"" + user[3]
						+ "\",\"role_name\":\"" + user[4] + "\",\"layer_id\":" + user[5] + ",\"layer_name\":\"" + user[6]
						+ "\",\"operate_power\":\"all\",\"line_power\":[" + lines + "]}";
			}
		}
		return "{\"result\":\"refused\"}";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		CloudServerStandIn cloud = new CloudServerStandIn(Integer.parseInt(args[0]));
		System.out.println("Cloud server at " + cloud.url());
	}
}
