/*
 * Stand-in for the game's ad server, which can't be had here: a small HTTP server on loopback.
 * It answers the pop-ad request (/popad) and the quit-ad request (/quitad), both ?p=<package>&w=<width>&h=<height>,
 * with the XML that DownloadImage reads, for the first app of its catalogue other than the asking package p
 * (404 when there is none), and serves the images that the catalogue names under /image/ on the address asked.
 * The catalogue is a folder holding apps.tsv and the images: the system property adserver.catalogue,
 * stubs/adserver/catalogue by default. apps.tsv has an app a line, its columns tab-separated: package,
 * download text, close text, url (empty: the market page), portrait pop image, landscape pop image, quit image.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrino.racingcar.hurricane.AdVariable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdServer {
	private final HttpServer server;

	/** Starts the server on a free loopback port and points the app's ad-server addresses at it. */
	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/popad", exchange -> answer(exchange, true));
		server.createContext("/quitad", exchange -> answer(exchange, false));
		server.createContext("/image/", this::image);
		server.start();
		String address = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
		System.setProperty(AdVariable.POPADURL, address + "/popad");
		System.setProperty(AdVariable.QUITADURL, address + "/quitad");
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean pop) throws IOException {
		String[] app = appFor(parameter(exchange.getRequestURI().getRawQuery(), "p"));
		if (app == null) {
			send(exchange, 404, new byte[0], "text/plain");
			return;
		}
		String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/image/";
		String xml = pop
				? "<popad>" + element("apppackage", app[0]) + element("downinfo", app[1]) + element("closeinfo", app[2])
						+ element("url", app[3]) + element("popimage", images + app[4]) + element("imagename", app[4])
						+ element("popimagel", images + app[5]) + element("imagenamel", app[5]) + "</popad>"
				: "<quitad>" + element("apppackage", app[0]) + element("quitimage", images + app[6])
						+ element("imagename", app[6]) + "</quitad>";
		send(exchange, 200, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
	}

	private static File catalogue() {
		return new File(System.getProperty("adserver.catalogue", "stubs/adserver/catalogue"));
	}

	private String[] appFor(String asking) throws IOException {
		for (String line : Files.readAllLines(new File(catalogue(), "apps.tsv").toPath(), StandardCharsets.UTF_8)) {
			String[] app = line.split("\t", -1);
			if (app.length == 7 && !app[0].equals(asking)) {
				return app;
			}
		}
		return null;
	}

	private void image(HttpExchange exchange) throws IOException {
		File file = new File(catalogue(), new File(exchange.getRequestURI().getPath()).getName());
		if (file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()), "image/png");
		} else {
			send(exchange, 404, new byte[0], "text/plain");
		}
	}

	private static String parameter(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
