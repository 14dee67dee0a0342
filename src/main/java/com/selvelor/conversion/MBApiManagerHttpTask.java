/*
 * Sends one conversion GET request off the UI thread and reports its outcome to an optional
 * delegate. doInBackground passes the URL to _request, which returns the body only on HTTP 200 and
 * otherwise null, keeping any exception in the failure field. onPostExecute then sorts the body:
 * null becomes a failure, an error object becomes onError, a data object becomes onSuccess, and
 * anything else or unparsable JSON becomes a failure. With no delegate, outcomes are logged
 * instead.
 */
package com.selvelor.conversion;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class MBApiManagerHttpTask extends AsyncTask<String, String, String>
{

	MBApiManagerDelegate delegate = null;
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground finishes.
	 */
	Throwable failure = null;

	public MBApiManagerHttpTask(MBApiManagerDelegate _delegate)
	{
		super();
		this.delegate = _delegate;
	}

	@Override
	protected String doInBackground(String... uri)
	{
		try
		{
			// Only the first argument is used; calling execute with none makes uri[0] throw inside
			// _request, where it is caught and stored as the failure.
			return _request(uri);
		}
		catch (IOException e) {
			failure = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		// A null result covers both a non-200 status and an exception already caught inside
		// _request, which is passed on as the cause.
		if (result == null)
		{
			// failure is still null when the status was simply not 200, so the wrapping exception
			// then has no cause.
			_raiseOnFailure(new Exception("You do not seem connected.", failure));
			return;
		}
		super.onPostExecute(result);

		try
		{
			JSONObject json = new JSONObject(result);
			// The shape is matched on the raw text, so {"error":{ must appear with no spaces; a
			// body such as { "error": {...}} falls through to the unknown-response branch. The
			// error check runs first, so a body holding both objects goes to onError.
			if (result.contains("{\"error\":{"))
			{
				JSONObject errorJson = (JSONObject)json.get("error");
				// A missing type or message key throws JSONException, which is reported as a
				// failure.
				String type = errorJson.get("type").toString();
				String message = errorJson.get("message").toString();
				_raiseOnError(new MBApiManagerErrorResponse(type, message));
			}
			else if (result.contains("{\"data\":{"))
			{
				JSONObject dataJson = (JSONObject)json.get("data");
				// parseBoolean gives true only for the text true in any case; a value such as 1
				// gives false rather than an error.
				Boolean successful = Boolean.parseBoolean(dataJson.get("successful").toString());
				_raiseOnSuccess(new MBApiManagerSuccessResponse(successful));
			}
			else
			{
				_raiseOnFailure(new Exception("The response is not known. Please contact Acme for further information."));
			}
		}
		catch (JSONException e) {
			_raiseOnFailure(e);
		}

	}

	private HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new MBApiManagerSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	private String _request(String... uri) throws IOException
	{
		// A new client per request; its connection manager is shut down below whether or not the
		// request succeeded.
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;
		String responseString = null;
		try {

			response = httpclient.execute(new HttpGet(uri[0]));
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				// Decodes the body with the platform default charset.
				responseString = out.toString();
			}
			else
			{
				//Closes the connection.
				response.getEntity().getContent().close();
			}
		}
		catch (Exception e)
		{
			// This runs on the background thread, so the exception is kept for onPostExecute.
			failure = e;
		}
		httpclient.getConnectionManager().shutdown();
		// null for any non-200 status or caught exception.
		return responseString;

	}

	private void _raiseOnSuccess(final MBApiManagerSuccessResponse response)
	{
		if (delegate != null)
		{
			delegate.onSuccess(response);
		}
		else
		{
			Log.d("ACME CONVERSION API", "Successfull = " + response.getSuccess());
		}
	}

	private void _raiseOnError(final MBApiManagerErrorResponse response)
	{
		if (delegate != null)
		{
			delegate.onError(response);
		}
		else
		{
			Log.d("ACME CONVERSION API", response.getType() + " = " + response.getMessage());
		}
	}

	/**
	 * With no delegate, a throwable whose message is null is neither delivered nor logged.
	 */
	private void _raiseOnFailure(final Throwable throwable)
	{
		if (delegate != null)
		{
			delegate.onFailure(throwable);
		}
		else if (throwable.getMessage() != null)
		{
			Log.d("ACME CONVERSION API", throwable.getMessage());
		}
	}

}
