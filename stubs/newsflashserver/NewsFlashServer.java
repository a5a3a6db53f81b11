// Stand-in for the NewsFlash ad server, which NewsFlash asks for native ads and their images.
// An HTTP server on 127.0.0.1 at a free port that reads its data from this folder on each request:
// - POST baseURL() with NewsFlash.requestJsonData's form body ("placement=<name>&...") answers the
//   JSON array of ads ads.json holds for that placement, or [] for an unknown placement.
// - GET assetURL() + file answers that image from assets/, or 404.
// The game points NewsFlash at it with NewsFlash.setBaseURL(baseURL()) and setAssetURL(assetURL()).
// NewsFlash's reporting URL has no setter, so impression and click reports never come here.
package newsflashserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFlashServer
{
	private static final String LOG_TAG = "NewsFlashServer";
	private static final File DATA = new File("stubs/newsflashserver");

	private final HttpServer server;

	public NewsFlashServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/native/ad", this::answerAds);
		server.createContext("/assets/", this::answerAsset);
		server.start();
	}

	public String baseURL()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/native/ad";
	}

	public String assetURL()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/assets/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void answerAds(HttpExchange exchange) throws IOException
	{
		String placement = null;
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&"))
		{
			if (pair.startsWith("placement="))
			{
				placement = URLDecoder.decode(pair.substring("placement=".length()), "UTF-8");
			}
		}
		JSONArray ads;
		try
		{
			ads = new JSONObject(new String(Files.readAllBytes(new File(DATA, "ads.json").toPath()), "UTF-8"))
					.getJSONObject("placements").optJSONArray(placement);
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		if (ads == null)
		{
			ads = new JSONArray();
		}
		Log.i(LOG_TAG, "POST placement=" + placement + ": " + ads.length() + " ads");
		send(exchange, 200, ads.toString().getBytes("UTF-8"));
	}

	private void answerAsset(HttpExchange exchange) throws IOException
	{
		File image = new File(DATA, "assets/" + new File(exchange.getRequestURI().getPath()).getName());
		Log.i(LOG_TAG, "GET " + image.getName() + (image.isFile() ? "" : ": not found"));
		send(exchange, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : "not found".getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
