// A stand-in for the game's server: answers the XML requests and serves the images from data.xml.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Listens on 127.0.0.1:80 (stubs/hosts points the game's host names there) and reads its data file
 * anew for each request, so what it answers depends only on the data and on the request:
 * - POST <request><action>A</action><lang>xx</lang>...: the data's first <A lang="xx"> entry as
 *   is (A is Messages or CrossMarketing); with none, a plain-text notice, which is not XML.
 * - POST action News: <newslist> with the data's <news> dated after the request's <offset> (all
 *   of them without one), whatever the language.
 * - GET .../viewImage.notif.php?idNews=N for a news in the data, or the address of an icon the
 *   data names: a small solid PNG; anything else 404.
 * Run from the project folder: java stubs/server/stubserver/StubServer.java (as root, for port 80).
 */
public class StubServer
{
	/** The data file, relative to the project folder. */
	private static final File DATA = new File("stubs/server/stubserver/data.xml");

	// The running server is kept in the system properties, so start and stop work alike from
	// every class loader (Robolectric loads test classes in its own)
	private static final String KEY = "stubserver.instance";

	public static void main(String[] args) throws IOException
	{
		start();
		System.out.println("Stand-in server on http://127.0.0.1:80/, data " + DATA.getAbsolutePath());
	}

	/**
	 * Starts the server unless it already runs.
	 */
	public static void start() throws IOException
	{
		synchronized (System.getProperties())
		{
			if (System.getProperties().get(KEY) != null) return;
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			byte[] png = png();
			server.createContext("/", ex -> handle(ex, png));
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			System.getProperties().put(KEY, server);
		}
	}

	/**
	 * Stops the server, as when the real one is down.
	 */
	public static void stop()
	{
		synchronized (System.getProperties())
		{
			HttpServer server = (HttpServer) System.getProperties().remove(KEY);
			if (server != null) server.stop(0);
		}
	}

	private static void handle(HttpExchange ex, byte[] png) throws IOException
	{
		try
		{
			Element data = parse(new FileInputStream(DATA));
			if ("POST".equals(ex.getRequestMethod()))
				answer(ex, data, parse(ex.getRequestBody()));
			else
				image(ex, data, png);
		}
		catch (Exception e)
		{
			reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			ex.close();
		}
	}

	private static void answer(HttpExchange ex, Element data, Element request) throws Exception
	{
		String action = text(request, "action");
		String lang = text(request, "lang");
		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		if ("News".equals(action))
		{
			String after = text(request, "offset");
			out.appendChild(out.createElement("newslist"));
			for (Element n : entries(data, "news", null))
			{
				if (after == null || text(n, "data").compareTo(after) > 0)
					out.getDocumentElement().appendChild(out.importNode(n, true));
			}
		}
		else
		{
			List<Element> found = entries(data, action, lang);
			if (found.isEmpty())
			{
				reply(ex, 200, "text/plain", ("no " + action + " for " + lang).getBytes(StandardCharsets.UTF_8));
				return;
			}
			out.appendChild(out.importNode(found.get(0), true));
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		t.transform(new DOMSource(out), new StreamResult(body));
		reply(ex, 200, "text/xml; charset=utf-8", body.toByteArray());
	}

	private static void image(HttpExchange ex, Element data, byte[] png) throws IOException
	{
		String asked = ex.getRequestURI().toString();
		boolean known = false;
		for (Element n : entries(data, "news", null))
			known |= asked.endsWith("/viewImage.notif.php?idNews=" + n.getAttribute("id"));
		NodeList icons = data.getElementsByTagName("icon");
		for (int i = 0; i < icons.getLength(); i++)
		{
			URI icon = URI.create(icons.item(i).getTextContent());
			known |= asked.equals(icon.getRawPath() + (icon.getRawQuery() == null ? "" : "?" + icon.getRawQuery()));
		}
		if (known)
			reply(ex, 200, "image/png", png);
		else
			reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** The placeholder served for every image: a 48x48 solid square. */
	private static byte[] png() throws IOException
	{
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x3366CC));
		g.fillRect(0, 0, 48, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** The entries of that tag in that language (every language for null), in the data's order. */
	private static List<Element> entries(Element data, String tag, String lang)
	{
		List<Element> found = new ArrayList<Element>();
		NodeList nl = data.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			if (lang == null || lang.equals(e.getAttribute("lang"))) found.add(e);
		}
		return found;
	}

	private static String text(Element parent, String tag)
	{
		NodeList nl = parent.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
	}

	/** Parses XML, dropping the whitespace between elements: the game reads the first child as is. */
	private static Element parse(InputStream in) throws Exception
	{
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		in.close();
		strip(d.getDocumentElement());
		return d.getDocumentElement();
	}

	private static void strip(Node n)
	{
		for (Node c = n.getFirstChild(); c != null; )
		{
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()) n.removeChild(c);
			else if (c.getNodeType() == Node.COMMENT_NODE) n.removeChild(c);
			else strip(c);
			c = next;
		}
	}
}
