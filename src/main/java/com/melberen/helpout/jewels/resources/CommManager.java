/*
 * Builds XML request strings for a remote service, sends them through an XmlLoader with an xmlCB
 * callback, and turns the reply into plain values for registered listeners. loadMessages,
 * loadCrossMarketing and loadNews all go through loadWithPlatform, which records the action in
 * currentAction and aborts a loader that is still alive. When a reply arrives, xmlCB reads
 * currentAction to choose the parser and the listener method, so the reply is handled by the
 * action of the latest load. A null document is dropped without notifying anyone.
 */
package com.melberen.helpout.jewels.resources;

import android.content.Context;

import com.melberen.helpout.jewels.HelpOutJewels;
import com.melberen.helpout.jewels.utility.XmlLoader;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Comunicatore con il server esterno.
 *
 */
public class CommManager {
	/**
	 * Action names are sent in the action element and compared with currentAction.
	 */
	public static final String ACT_MESSAGES = "Messages";
	public static final String ACT_CROSS_MARKETING = "CrossMarketing";
	public static final String ACT_NEWS = "News";

	public static final String TAG_REQUEST = "request";
	public static final String TAG_ACTION = "action";
	public static final String TAG_OFFSET = "offset";
	public static final String TAG_TAG = "tag";
	public static final String TAG_LANGUAGE = "lang";
	public static final String TAG_CODE = "code";
	public static final String TAG_TEXT = "text";
	public static final String TAG_LINK = "link";
	public static final String TAG_TITLE = "title";
	public static final String TAG_KEY = "key";
	public static final String TAG_ICON = "icon";
	public static final String TAG_CROSS = "cross";
	public static final String TAG_PLATFORM = "platform";
	public static final String TAG_DEVICE = "device";
	public static final String TAG_COUNTRY = "from";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_NEWS = "news";



	
	/**
	 * Example: loadNews("X") yields <request><action>News</action><tag>…</tag>, then lang, from,
	 * offset X, key and platform, and a closing </request>. Language and country come from static
	 * fields of HelpOutJewels.
	 */
	public static String getRequestWithPlatform(String currentAction, String device, String offset)
	{
		StringBuffer rt = new StringBuffer();
		rt.append("<").append(TAG_REQUEST).append(">");
		rt.append("<").append(TAG_ACTION).append(">").append(currentAction).append("</").append(TAG_ACTION).append(">");
		rt.append("<").append(TAG_TAG).append(">").append(Constants.APPL_TAG).append("</").append(TAG_TAG).append(">");
		rt.append("<").append(TAG_LANGUAGE).append(">").append(HelpOutJewels.languageCode).append("</").append(TAG_LANGUAGE).append(">");
		rt.append("<").append(TAG_COUNTRY).append(">").append(HelpOutJewels.countryCode).append("</").append(TAG_COUNTRY).append(">");
		// The device element is left out entirely when device is null, and every load method
		// passes null.
		rt.append(device == null ? "" : ("<"+TAG_DEVICE+">"+device+"</"+TAG_DEVICE+">"));
		// Likewise the offset, the date after which news are asked for.
		rt.append(offset == null ? "" : ("<"+TAG_OFFSET+">"+offset+"</"+TAG_OFFSET+">"));
		rt.append("<").append(TAG_KEY).append(">").append(Constants.MOBILE_KEY).append("</").append(TAG_KEY).append(">");
		rt.append("<").append(TAG_PLATFORM).append(">").append(Constants.PLATFORM).append("</").append(TAG_PLATFORM).append(">");
		rt.append("</").append(TAG_REQUEST).append(">");
		return rt.toString();
	}

	/**
	 * Overwritten by each load and read when a reply arrives.
	 */
	private String currentAction;
	/**
	 * At most one loader is kept; a newer load replaces it.
	 */
	private XmlLoader xmlLoader;

	public CommManager()
	{
	}

	/**
	 * The requests need no context.
	 */
	public CommManager(Context context)
	{
	}


	/**
	 * Each callback receives only the results of its own action.
	 */
	public static interface CommListener
	{
		public void onMessagesReceived(Vector<String> result);
		public void onCrossMarketingReceived(Vector<String> result);
		public void onNewsReceived(Vector<News> result);
	}

	/**
	 * Listeners are never removed, and adding the same one twice notifies it twice.
	 */
	private Vector<CommListener> listeners = new Vector<CommManager.CommListener>();

	public void addListener(CommListener l)
	{
		listeners.add(l);
	}


	/**
	 * Handles only messages and cross-marketing and does nothing for news, which goes through
	 * notifyNewsListeners.
	 */
	private void notifyListeners(Vector<String> result)
	{
		if (isActMessages())
		{
			for (int i = 0; i < listeners.size(); i++) listeners.get(i).onMessagesReceived(result);
		}
		else if (isActCrossMarketing())
		{
			for (int i = 0; i < listeners.size(); i++) listeners.get(i).onCrossMarketingReceived(result);
		}
	}

	private void notifyNewsListeners(Vector<News> result)
	{
		for (int i = 0; i < listeners.size(); i++) listeners.get(i).onNewsReceived(result);
	}


	private void loadWithPlatform(String action, String device, String offset)
	{
		currentAction = action;

		if (xmlLoader != null && xmlLoader.isAlive()) xmlLoader.abort();

		// The callback is given this manager, not the action, so the action is read again when the
		// reply arrives.
		xmlLoader = new XmlLoader(Constants.SERVICE_URL, getRequestWithPlatform(action, device, offset), new xmlCB(this));
		xmlLoader.start();
	}

	public void loadMessages()
	{
		loadWithPlatform(ACT_MESSAGES, null, null);
	}

	public void loadCrossMarketing()
	{
		loadWithPlatform(ACT_CROSS_MARKETING, null, null);
	}

	/**
	 * Asks for the news dated after lastDate, or for all of them when it is null.
	 */
	public void loadNews(String lastDate)
	{
		loadWithPlatform(ACT_NEWS, null, lastDate);
	}



	public class xmlCB implements XmlLoader.XmlCallback
	{

		private CommManager commManager;

		public xmlCB(CommManager cm)
		{
			commManager = cm;
		}


		@Override
		public void onXmlReceived(String url, Document d) {
			if (d != null)
			{
				// normalize merges adjacent text nodes, so getFirstChild().getNodeValue() in the
				// parsers sees an element's whole text.
				d.normalize();

				if (commManager.isActMessages())
				{
					Vector<String> result = commManager.parseMessages(url, d);
					commManager.notifyListeners(result);
				}
				else if (commManager.isActCrossMarketing())
				{
					Vector<String> result = commManager.parseCrossMarketing(url, d);
					commManager.notifyListeners(result);
				}
				else if (commManager.isActNews())
				{
					commManager.notifyNewsListeners(commManager.parseNews(url, d));
				}

			}

		}

	}

	/**
	 * Reads code, text, link and title in that order, as consecutive siblings starting at the
	 * root's first child. If that child is not a code element, for example a whitespace text node,
	 * the result is empty. A present but empty element is skipped and later values shift down; for
	 * example, an empty text element gives code, link and title at 0, 1 and 2. An absent element
	 * throws off the sequence, so every later element fails its name check.
	 */
	Vector<String> parseMessages(String url, Document d)
	{
		Vector<String> results = new Vector<String>();
		Node root = d.getDocumentElement();
		Node n = root.getFirstChild();

		if (n != null && TAG_CODE.equals(n.getNodeName()))
		{
			if (n.getFirstChild() != null) results.add(n.getFirstChild().getNodeValue());

			n = n.getNextSibling();
			if (n != null && TAG_TEXT.equals(n.getNodeName()) && n.getFirstChild() != null)
			{
				results.add(n.getFirstChild().getNodeValue());
			}

			n = n == null ? null : n.getNextSibling();
			if (n != null && TAG_LINK.equals(n.getNodeName()) && n.getFirstChild() != null)
			{
				results.add(n.getFirstChild().getNodeValue());
			}

			n = n == null ? null : n.getNextSibling();
			if (n != null && TAG_TITLE.equals(n.getNodeName()) && n.getFirstChild() != null)
			{
				results.add(n.getFirstChild().getNodeValue());
			}

		}

		return results;
	}

	/**
	 * The same sequence, with icon as a fifth value.
	 */
	Vector<String> parseCrossMarketing(String url, Document d)
	{
		Vector<String> results = new Vector<String>();
		Node root = d.getDocumentElement();
		Node n = root.getFirstChild();

		if (n != null && TAG_CODE.equals(n.getNodeName()))
		{
			if (n.getFirstChild() != null) results.add(n.getFirstChild().getNodeValue());

			n = n.getNextSibling();
			if (n != null && TAG_TEXT.equals(n.getNodeName()) && n.getFirstChild() != null)
			{
				results.add(n.getFirstChild().getNodeValue());
			}

			n = n == null ? null : n.getNextSibling();
			if (n != null && TAG_LINK.equals(n.getNodeName()) && n.getFirstChild() != null)
			{
				results.add(n.getFirstChild().getNodeValue());
			}

			n = n == null ? null : n.getNextSibling();
			if (n != null && TAG_TITLE.equals(n.getNodeName()) && n.getFirstChild() != null)
			{
				results.add(n.getFirstChild().getNodeValue());
			}

			n = n == null ? null : n.getNextSibling();
			if (n != null && TAG_ICON.equals(n.getNodeName()) && n.getFirstChild() != null)
			{
				results.add(n.getFirstChild().getNodeValue());
			}

		}

		return results;
	}




	/**
	 * Every news element under the root becomes a News; those News.newInstance rejects are left out.
	 */
	Vector<News> parseNews(String url, Document d)
	{
		Vector<News> results = new Vector<News>();
		// getElementsByTagName matches news elements at any depth, in document order; no match
		// gives an empty vector.
		NodeList nl = d.getDocumentElement().getElementsByTagName(TAG_NEWS);

		for (int i = 0; i < nl.getLength(); i++)
		{
			News n = News.newInstance(nl.item(i));
			if (n != null) results.add(n);
		}

		return results;
	}

	private boolean isActMessages()
	{
		// Calling equals on the constant makes a null currentAction, before any load, match no
		// action.
		return ACT_MESSAGES.equals(currentAction);
	}

	private boolean isActCrossMarketing()
	{
		return ACT_CROSS_MARKETING.equals(currentAction);
	}

	private boolean isActNews()
	{
		return ACT_NEWS.equals(currentAction);
	}

}
