// Stand-in for the SMS gateway that TelUtil posts to (the real gateway can't be reached from here).
// It takes the same form POST (mobile, content), appends one line "mobile<TAB>content" per message
// to FILE and answers 200. Run: java stubs/SmsGateway.java PORT FILE
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {
	public static void main(String[] args) throws Exception {
		String file = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> form = new HashMap<>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			synchronized (SmsGateway.class) {
				try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
					out.write(form.getOrDefault("mobile", "") + "\t" + form.getOrDefault("content", "") + "\n");
				}
			}
			byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		server.start();
	}
}
