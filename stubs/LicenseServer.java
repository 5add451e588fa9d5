// Stand-in for the licence server, which cannot be had here. It listens on this machine and
// always refuses: every verify request gets status 200 with X-MRC-LicenseCode 902 (invalid licence).
// Settings: license.host (default 127.0.0.1) and license.port (default 18902).
// Start: java -Dlicense.port=18902 stubs/LicenseServer.java
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class LicenseServer {
	public static void main(String[] args) throws Exception {
		String host = System.getProperty("license.host", "127.0.0.1");
		int port = Integer.getInteger("license.port", 18902);
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", exchange -> {
			byte[] body = "902".getBytes("US-ASCII");
			exchange.getResponseHeaders().set("X-MRC-LicenseCode", "902");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("licence stand-in on http://" + host + ":" + port + "/ (always 902)");
	}
}
