// Stand-in for the firm's servers for local runs and tests: one program on 127.0.0.1 serving the
// HTTP file host (ports 80 and 443), the SOAP services, the PDF converter and the FTP server, all
// working on the files of a data folder (stubs/server/data). The host names reach it through stubs/hosts.
package stubserver;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.util.XRLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.galrirex.tools.FtpConfiguration;

public class StubServer implements HttpHandler {

	private static boolean started = false;

	private final File dataDir;

	private StubServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		Thread.currentThread().join();
	}

	/**
	 * Starts the servers once per JVM: HTTP on 80, HTTPS on 443 (key in ../stub.jks beside the data
	 * folder), FTP on 21 with passive ports 30000-30100, all on 127.0.0.1.
	 */
	public static synchronized void start(File dataDir) {
		if (started)
			return;
		try {
			XRLog.setLoggingEnabled(false);
			StubServer handler = new StubServer(dataDir);

			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", handler);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();

			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(new File(dataDir.getAbsoluteFile().getParentFile(), "stub.jks"))) {
				keyStore.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// Sets up the JDK's TLS classes now: once Robolectric has put Conscrypt first among the
			// providers, their first use fails on the EC parameters and HTTPS stays broken.
			ssl.createSSLEngine();
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", handler);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();

			File ftpHome = new File(dataDir, "ftp");
			new File(ftpHome, FtpConfiguration.FTP_PATH_TO_ROOT).mkdirs();
			FtpServerFactory ftp = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(21);
			DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
			data.setPassiveAddress("127.0.0.1");
			data.setPassiveExternalAddress("127.0.0.1");
			data.setPassivePorts("30000-30100");
			listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
			ftp.addListener("default", listener.createListener());
			BaseUser user = new BaseUser();
			user.setName(FtpConfiguration.FTP_LOGIN);
			user.setPassword(FtpConfiguration.FTP_PASS);
			user.setHomeDirectory(ftpHome.getAbsolutePath());
			user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
			ftp.getUserManager().save(user);
			ftp.createServer().start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		started = true;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestMethod().equals("GET")) {
				String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
				File file = new File(dataDir, "www/" + host + path);
				// The FTP's site folder (ftp/vendor.example/) is also that host's web root.
				if (!file.isFile())
					file = new File(dataDir, "ftp/" + host + path);
				if (file.isFile())
					reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				else
					reply(exchange, 404, "text/plain", "not found".getBytes());
			} else if (path.endsWith("pdf_service.php")) {
				byte[] body = readBody(exchange);
				// A file pdf_service.down in the data folder takes the converter down.
				if (new File(dataDir, "pdf_service.down").exists())
					reply(exchange, 503, "text/plain", "down".getBytes());
				else
					reply(exchange, 200, "application/pdf", pdf(formField(body, "kodhtml")));
			} else if (new File(dataDir, "soap/down").exists()) {
				// While soap/down exists the SOAP services are down: the web server answers 503.
				reply(exchange, 503, "text/plain", "Service Unavailable".getBytes());
			} else {
				soap(exchange);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		return exchange.getRequestBody().readAllBytes();
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// ---- PDF converter: the form field "kodhtml" holds the page ----

	private static String formField(byte[] body, String name) {
		for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
			String[] kv = pair.split("=", 2);
			if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name))
				return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
		}
		return "";
	}

	private static byte[] pdf(String html) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.useFastMode();
		builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), "/");
		builder.toStream(out);
		builder.run();
		return out.toByteArray();
	}

	// ---- SOAP 1.1: the Body's first element is the method, its children the parameters ----

	private void soap(HttpExchange exchange) throws Exception {
		// Row elements named by their index ("0", "1", ...) are not XML names: prefix them with "_".
		String xml = new String(readBody(exchange), StandardCharsets.UTF_8)
				.replaceAll("<(/?)([A-Za-z_][\\w.-]*:)?([0-9])", "<$1$2_$3");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element body = (Element) document.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
		Element method = children(body).get(0);
		Map<String, Element> params = new LinkedHashMap<String, Element>();
		for (Element param : children(method))
			params.put(param.getLocalName(), param);

		String name = method.getLocalName();
		String result;
		if (name.equals("save_rows") || name.equals("update_rows") || name.equals("delete_rows"))
			result = rows(name, params);
		else if (name.equals("update_features"))
			result = store("features", text(params, "parent") + "_" + text(params, "name"), text(params, "data"), text(params, "isAdd"));
		else if (name.equals("update_parameter_data"))
			result = store("parameterdata", text(params, "kod") + "_" + text(params, "name"), text(params, "value"), text(params, "isAdd"));
		else if (name.equals("getDataForSpecialKey"))
			result = special(text(params, "name"));
		else
			throw new IOException("unknown SOAP method " + name);

		String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body>"
				+ "<ns1:" + name + "Response xmlns:ns1=\"" + method.getNamespaceURI() + "\">"
				+ "<return xsi:type=\"xsd:string\">" + escape(result) + "</return>"
				+ "</ns1:" + name + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		reply(exchange, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static List<Element> children(Node node) {
		List<Element> list = new ArrayList<Element>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element)
				list.add((Element) child);
		return list;
	}

	private static String text(Map<String, Element> params, String name) {
		Element param = params.get(name);
		return param == null ? null : param.getTextContent();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Rows of one account live in soap/rows/<login>_<kod>.txt, one line per row (its fields joined
	 * by ";", line breaks written as \n), keyed by the id in front. Answers 0, 1 for an unknown
	 * account, 2 on a fault.
	 */
	private String rows(String method, Map<String, Element> params) {
		try {
			String login = text(params, "login");
			String kod = text(params, "kod");
			if (!Files.readAllLines(new File(dataDir, "soap/accounts.txt").toPath()).contains(login + ";" + kod))
				return "1";
			File file = new File(dataDir, "soap/rows/" + login + "_" + kod + ".txt");
			Map<String, String> rows = new LinkedHashMap<String, String>();
			if (file.isFile())
				for (String line : Files.readAllLines(file.toPath()))
					rows.put(line.split(";", 2)[0], line);
			for (Element row : children(params.get("list"))) {
				List<String> fields = new ArrayList<String>();
				for (Element field : children(row))
					fields.add(field.getTextContent().replace("\n", "\\n"));
				if (method.equals("delete_rows"))
					rows.remove(fields.get(0));
				else
					rows.put(fields.get(0), String.join(";", fields));
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), rows.values());
			return "0";
		} catch (Exception e) {
			e.printStackTrace();
			return "2";
		}
	}

	/** Keeps the sent value in soap/<folder>/<key>.txt: isAdd appends a line, else it replaces the file. */
	private String store(String folder, String key, String value, String isAdd) throws IOException {
		File file = new File(dataDir, "soap/" + folder + "/" + key + ".txt");
		file.getParentFile().mkdirs();
		if ("true".equals(isAdd))
			Files.write(file.toPath(), (value + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		else
			Files.write(file.toPath(), (value + "\n").getBytes(StandardCharsets.UTF_8));
		return "0";
	}

	/** The "[key]value..." data of soap/special/<word>.txt, or 1 when there is none. */
	private String special(String word) throws IOException {
		File file = new File(dataDir, "soap/special/" + word + ".txt");
		if (!file.isFile())
			return "1";
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}
}
