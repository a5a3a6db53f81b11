// Stand-in for the mediation server, which BBBMediator.getMediationData asks for the game's placements.
// An HTTP server on 127.0.0.1 at a free port: POST baseURL() answers mediation.json from this folder,
// read on each request, and logs the parameters posted. The data has res/raw/settings' shape with its
// own mediation, Supersonic and Facebook ids (the AdColony zones and Vungle placements stay those the
// SDKs are started with), rewarded_video by priority, plus "test_mode". The game points the mediator at it with
// BBBMediator.setBaseURL(baseURL()).
package mediationserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MediationServer
{
	private static final String LOG_TAG = "MediationServer";
	private static final File DATA = new File("stubs/mediationserver/mediation.json");

	private final HttpServer server;

	public MediationServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mediation/", this::answerMediation);
		server.start();
	}

	public String baseURL()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/mediation/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void answerMediation(HttpExchange exchange) throws IOException
	{
		Log.i(LOG_TAG, "POST " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		byte[] body = Files.readAllBytes(DATA.toPath());
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
