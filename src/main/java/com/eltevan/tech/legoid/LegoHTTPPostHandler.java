/*
 * Sends a form-encoded HTTP POST off the UI thread and reports the outcome to an IAsyncCaller. The
 * constructor stores the caller, URL and post variables and sets up cookie syncing. doInBackground
 * then sends the request with the WebView's cookies for the portal domain and gathers the body of
 * a 200 response into one string. Caught exceptions are recorded in the error fields, which
 * onPostExecute reads on the UI thread to choose between the failure and success callbacks. A
 * cancelled task reports through onCancelled instead.
 */
package com.eltevan.tech.legoid;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LegoHTTPPostHandler extends AsyncTask<String, Boolean, String> {

	private IAsyncCaller caller = null;
	private HttpParams httpParameters;
	private HttpClient httpClient;
	private HttpEntity entity;
	private HttpResponse response;
	private UrlEncodedFormEntity formdata;
	private StringBuilder builder;
	private BufferedReader reader;
	private InputStream inStream;
	private ByteArrayOutputStream outstream;
	private HttpPost httpPost;
	private String requestUrl = null; 
	private List<NameValuePair> urlPostVars = null; 
	/**
	 * Stays null unless an exception is caught; a non-null value makes onPostExecute call the
	 * failure callback instead of the success one.
	 */
	private ConnectionErrors error;
	private String errorMessage;

	public LegoHTTPPostHandler(final IAsyncCaller caller, final Context context, final String url, final List<NameValuePair> postVars) {
		this.caller = caller;
		requestUrl = url;
		urlPostVars = postVars;
		
		// Set up cookie syncing for this context.
		CookieSyncManager.createInstance(context);
	}

	@Override
	protected String doInBackground(String... params) {
		// Returned unchanged when the status is not 200 or there is no entity, so such responses
		// reach the caller as a success with an empty string.
		String retVal = "";
		httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				WebViewPlugin.TIME_OUT_CONNECTION);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters,
				WebViewPlugin.TIME_OUT_SOCKET);

		httpClient = new DefaultHttpClient(httpParameters);

		try {
			httpPost = new HttpPost(requestUrl);

			// Copies the cookies the WebView holds for the portal domain, so this POST runs in the
			// same session as the login page.
			httpPost.addHeader("cookie", CookieManager.getInstance()
					.getCookie(WebViewPlugin.LEGO_DOMAIN_URL));

			formdata = new UrlEncodedFormEntity(urlPostVars, "UTF-8");
			httpPost.setEntity(formdata);

			response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();

				if (null != entity) {
					inStream = entity.getContent();
					final int BUFFER_SIZE = 8 * 1024;// 8 KB

					builder = new StringBuilder();

					reader = new BufferedReader(new InputStreamReader(inStream),
							BUFFER_SIZE);

					String line = "";
					// readLine strips line endings, so a body of "a\nb" arrives as "ab".
					// Cancellation is checked once per line; on cancel the request is aborted and
					// the text read so far is still returned.
					while (null != (line = reader.readLine())) {
						if (!(isCancelled())) {
							builder.append(line);
						} else {
							httpPost.abort();
							break;
						}
					}

					retVal = builder.toString();
				}
			}
		} catch (MalformedURLException murle) {
			error = ConnectionErrors.HttpConnectionTimeout;
			errorMessage = "requested url malformed!";
			murle.printStackTrace();
		} catch (SocketTimeoutException ste) {
			error = ConnectionErrors.SocketTimeout;
			errorMessage = ste.getMessage();
			
		} catch (ConnectTimeoutException cte) {
			error = ConnectionErrors.HttpConnectionTimeout;
			errorMessage = cte.getMessage();

		} catch (IOException ioe) {
			error = ConnectionErrors.ResponseError;
			errorMessage = ioe.getMessage();
		} finally {
			// Runs whether the request succeeded or failed. Shutting down the connection manager
			// releases the connection, and every field is nulled so the finished task keeps no
			// references to the streams or the client.
			try {
				if (null != outstream) {
					outstream.close();
					outstream = null;
				}

				if (null != reader) {
					reader.close();
					reader = null;
				}

				if (null != inStream) {
					inStream.close();
					inStream = null;
				}

				if (null != builder) {
					builder = null;
				}

				if (null != entity) {
					entity.consumeContent();
					entity = null;
				}

				if (null != response) {
					response = null;
				}

				if (null != httpClient) {
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}

				if (null != httpPost) {
					httpPost = null;
				}

				if (null != httpParameters) {
					httpParameters = null;
				}

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		return retVal;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (null != caller) {
			caller.notifyCallerOnRequestCancelled();
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (null != caller) {
			if (null != error) {
				caller.notifyCallerOnConnectionFailure(error, errorMessage);
			} else {
				caller.notifyCallerOnPostExecute(result);
			}
		}
	}
}
