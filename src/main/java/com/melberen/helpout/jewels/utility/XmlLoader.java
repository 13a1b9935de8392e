/*
 * Runs one HTTP POST on its own thread and hands the response, parsed into a DOM Document, to a
 * callback. The body is sent to the URL, and only a 200 reply is parsed, with DOCTYPE declarations
 * rejected where the parser allows it and entity expansion off. A non-200 status or any exception
 * gives the callback a null Document instead. abort() can be called from another thread, and once
 * the request is aborted no callback is made.
 */
package com.melberen.helpout.jewels.utility;

import com.melberen.helpout.jewels.resources.CredentialsProviderManager;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;

public class XmlLoader extends Thread
{

	private String URL;
	private XmlCallback callback;
	/**
	 * Created inside run, so it stays null until the thread starts and abort() called earlier has
	 * no effect.
	 */
	private HttpPost request;
	private String data;

	/**
	 * Invoked on the loader thread, not the caller's; the Document is null when the request or
	 * parsing failed.
	 */
	public interface XmlCallback
	{
		public void onXmlReceived(String url, Document isr);
	}

	public XmlLoader(String url, String data, XmlCallback cb)
	{
		super();
		URL = url;
		callback = cb;
		this.data = data;
	}
	
	/**
	 * Only takes effect if called before start(), because run reads data once when building the
	 * request body.
	 */
	public void setData(String data)
	{
		this.data = data;
	}

	public void abort()
	{
		if (request != null)
		{
			request.abort();
		}
	}

	@Override
	public void run()
	{
		Document ret = null;
		try
		{
			
			request = new HttpPost(URL);
			// A null data string makes this constructor throw, which ends in the catch below and
			// reports a null Document.
			StringEntity s = new StringEntity(data);
			request.setEntity(s);
			
			HttpParams httpParameters = new BasicHttpParams();
			
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 1 * 1000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 1 * 1000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			
			// HttpClient passes the number of executions so far, so retrying while it is below 5
			// allows up to 5 attempts in total, whatever the kind of IOException.
			HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler(){
				
		         public boolean retryRequest(IOException exception, int executionCount,HttpContext context)
		         {
		     		if (executionCount < 5)
		     			return true;
		     		else
		     			return false;
		         }
				
			};
			
			client.setHttpRequestRetryHandler(retryHandler);
			
			// Executes with the shared HttpContext from CredentialsProviderManager, so credentials
			// held there apply to this request.
			HttpResponse response = client.execute(request, CredentialsProviderManager.getInstance().getContext());
			if (response.getStatusLine().getStatusCode() == 200)
			{
				// An abort that lands after the response arrives still suppresses the callback.
				if (!request.isAborted())
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Reject DOCTYPE declarations where the parser supports it
					try
					{
						// If the parser does not support this feature the exception is ignored and
						// parsing continues with only entity expansion disabled.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}
					catch (ParserConfigurationException ignored)
					{
					}
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					// Parse or read failures are thrown from here and handled in the catch below,
					// which reports a null Document.
					ret = db.parse(response.getEntity().getContent());
					callback.onXmlReceived(URL, ret);
				}
			}
			else
			{
				if (!request.isAborted())
				{
					callback.onXmlReceived(URL, null);
				}
			}
	
		}
		catch (Exception e)
		{
			if (!request.isAborted())
			{
				callback.onXmlReceived(URL, null);
			}
		}

	}

}
