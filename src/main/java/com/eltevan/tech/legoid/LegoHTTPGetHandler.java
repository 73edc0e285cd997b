/*
 * Runs one HTTP GET on a background thread and hands the body text or a failure to an
 * IAsyncCaller. doInBackground appends the URL-encoded query to the URL, sends the cookies stored
 * for WebViewPlugin.LEGO_DOMAIN_URL and reads the body only on status 200. Caught exceptions
 * become an error kind and message in fields, which onPostExecute checks on the UI thread to
 * choose the callback. A cancellation stops the read loop, and AsyncTask then calls onCancelled
 * instead of onPostExecute.
 */
package com.eltevan.tech.legoid;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LegoHTTPGetHandler extends AsyncTask<String, Boolean, String> 
{
	private IAsyncCaller 	caller			= null;
	private String 			requestUrl		= null;
	private List<NameValuePair> urlGetVars	= null;
	private BufferedReader 	reader;
	private StringBuilder 	builder;
	private HttpEntity 		entity;
	private HttpResponse 	httpResponse;
	private InputStream 	inStream;
	private HttpClient		httpClient;
	private HttpGet 		httpGet;
	private HttpParams 		httpParameters;
	/**
	 * Set only in the catch blocks; when non-null, onPostExecute reports a failure instead of the
	 * result.
	 */
	private ConnectionErrors error = null;
	private String errorMessage;

	public LegoHTTPGetHandler(IAsyncCaller caller, Context context, String requestUrl, List<NameValuePair> getVars)
	{
		this.caller = caller;
		this.requestUrl = requestUrl;	    
		this.urlGetVars = getVars;		
		
		CookieSyncManager.createInstance(context);
	}

	@Override
	protected String doInBackground(String[] params) 
	{
		// Stays empty unless a 200 response with a body is read to the end, so failures, other
		// statuses and cancellations return an empty string.
		String webServiceInfo = "";	

		// The params given to execute are ignored; the URL and variables come from the
		// constructor. Example: "/list" with a=1 and b="x y" becomes "/list?a=1&b=x+y", and an
		// existing trailing "?" is not doubled.
		if(!this.requestUrl.endsWith("?"))
			this.requestUrl += "?";

		this.requestUrl += URLEncodedUtils.format(this.urlGetVars, "UTF-8");

		try 
		{
			httpParameters = new BasicHttpParams();
			// Going past these limits throws ConnectTimeoutException or SocketTimeoutException,
			// which are caught below.
			HttpConnectionParams.setConnectionTimeout(httpParameters, WebViewPlugin.TIME_OUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParameters, WebViewPlugin.TIME_OUT_SOCKET);

			httpClient = new DefaultHttpClient(httpParameters);	    	

			httpGet = new HttpGet(this.requestUrl);	  	

			// add cookies from current session to headers
			httpGet.addHeader("cookie", CookieManager.getInstance().getCookie(WebViewPlugin.LEGO_DOMAIN_URL));																			
			httpResponse = httpClient.execute(httpGet);
			StatusLine status = httpResponse.getStatusLine();
			int statusCode = status.getStatusCode();			

			// Any other status is neither read nor treated as an error, so the caller gets an
			// empty string through notifyCallerOnPostExecute.
			if(statusCode == HttpStatus.SC_OK)
			{
				entity = httpResponse.getEntity();

				if(entity != null)
				{
					// get Inputstream from response
					inStream = entity.getContent();

					// create a buffer from InputStream and process data with StringBuilder
					this.builder = new StringBuilder();
					reader = new BufferedReader(new InputStreamReader(inStream), 8192);
					String line = null;

					// readLine drops line breaks, so the lines of the body are joined with nothing
					// between them.
					while((line = reader.readLine()) != null)
					{
						// Checked on every line so that cancel() stops the read early; the request
						// is aborted and the partial text thrown away.
						if(!isCancelled())  									
							this.builder.append(line);								
						else
						{
							this.httpGet.abort();
							this.builder = new StringBuilder();
							break;
						}
					}												

					// convert the StringBuilder contents to a String
					webServiceInfo = this.builder.toString();	
				}
			}
		}
		catch(MalformedURLException mue)
		{
			error = ConnectionErrors.HttpConnectionTimeout;
			errorMessage = "requested url malformed!";
			mue.printStackTrace();
		}
		catch(ClientProtocolException cpe)
		{
			error = ConnectionErrors.ResponseError;
			errorMessage = cpe.getMessage();
		}
		catch(SocketTimeoutException ste)
		{
			error = ConnectionErrors.SocketTimeout;
			errorMessage = ste.getMessage();
		}
		catch(ConnectTimeoutException cte)
		{
			error = ConnectionErrors.HttpConnectionTimeout;
			errorMessage = cte.getMessage();
		}
		catch (IOException ioe) 
		{					
			error = ConnectionErrors.ResponseError;
			errorMessage = ioe.getMessage();
		}
		finally
		{
			// Releases the reader, stream, entity and connection whether or not the request failed. An
			// error while closing is only printed.
			try
			{	
				if (reader != null)
				{
					reader.close();
					reader = null;
				}

				if (inStream != null)
				{
					inStream.close();
					inStream = null;
				}

				if (builder != null)
				{
					builder = null;
				}

				if (entity != null)
				{
					entity.consumeContent();
					entity = null;
				}

				if (httpResponse != null)
				{
					httpResponse = null;
				}

				if (httpClient != null)
				{
					// Closes the connections of this client; each request builds its own client.
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}

				if (httpGet != null)
				{
					httpGet = null;
				}

				if (httpParameters != null)
				{
					httpParameters = null;
				}	  	
			}
			catch (IOException ioe) { ioe.printStackTrace(); }
		}		

		return webServiceInfo;	
	}

	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
		// AsyncTask calls this instead of onPostExecute once cancel() has been called, so only a
		// cancellation is reported, even if an error was recorded.
		caller.notifyCallerOnRequestCancelled();
	}

	@Override
	protected void onPostExecute(String result) 
	{		
		
		if(caller != null)
		{
			if (error != null)
				caller.notifyCallerOnConnectionFailure(error, errorMessage);
			else
				caller.notifyCallerOnPostExecute(result);
		}
	}
}
