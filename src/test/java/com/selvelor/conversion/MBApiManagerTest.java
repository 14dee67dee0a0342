/*
 * Drives MBApiManager's static conversion calls against a local HTTPS server that is started fresh
 * for each test on a free port, and records every delegate callback in answers. The tests then
 * poll with _await until the expected number of answers or log entries appears. The device's
 * ANDROID_ID is fixed before each test so that the value sent as "emei" can be checked. The last
 * test calls MBApiManagerHttpTask.onPostExecute directly to check how replies that are neither
 * "data" nor "error" are parsed.
 */
package com.selvelor.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ConversionApiStub;

@RunWith(RobolectricTestRunner.class)
public class MBApiManagerTest
{

	private static final String TAG = "ACME CONVERSION API";

	/**
	 * Holds one entry per callback, in arrival order: a Boolean from onSuccess, a "type: message"
	 * String from onError, or the Throwable from onFailure. The assertions compare the whole list
	 * against these values.
	 */
	private final List<Object> answers = new CopyOnWriteArrayList<>();
	private final MBApiManagerDelegate delegate = new MBApiManagerDelegate()
	{
		public void onSuccess(MBApiManagerSuccessResponse _response)
		{
			answers.add(_response.getSuccess());
		}

		public void onError(MBApiManagerErrorResponse _error)
		{
			answers.add(_error.getType() + ": " + _error.getMessage());
		}

		public void onFailure(Throwable _error)
		{
			answers.add(_error);
		}
	};
	private ConversionApiStub api;
	private String host;
	private Context context;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the server pick any free port, which getPort reads back, so no test depends
		// on a fixed port.
		api = new ConversionApiStub(0);
		host = "localhost:" + api.getPort();
		context = RuntimeEnvironment.getApplication();
		// The requests are expected to carry this value as their "emei" parameter.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void tearDown()
	{
		api.stop();
	}

	/** Lets the request's background thread and the main looper run until _done holds. */
	private void _await(BooleanSupplier _done) throws InterruptedException
	{
		// At most 1000 rounds of 10 ms, so about ten seconds, before the assertion below fails.
		for (int i = 0; i < 1000 && !_done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			// Robolectric's main looper runs posted work only when idled, so without this, results
			// posted there would never arrive.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer in time", _done.getAsBoolean());
	}

	@Test
	public void plainConversionAfterSaleSendsOnlyItsOwnValuesToTheLog() throws Exception
	{
		MBApiManager.saleConversion("conversions", "bob", "pw", "s1", context, "o1", 10f, delegate, host);
		_await(() -> answers.size() == 1);
		// This overload takes no delegate, so its outcome shows only in the log under TAG, and the
		// wait is on that log instead of on answers.
		MBApiManager.conversion("conversions", "bob", "pw", "s2", context);
		_await(() -> !ShadowLog.getLogsForTag(TAG).isEmpty());

		// Index 1 is the second recorded conversion. The equality with a two-entry map shows that
		// the orderid and amount from the earlier sale were not carried over.
		assertEquals(Map.of("slot", "s2", "emei", "device-1"), api.conversions.get(1));
		assertEquals("Successfull = true", ShadowLog.getLogsForTag(TAG).get(0).msg);
		// Only the sale's true is present, because the plain conversion had no delegate.
		assertEquals(List.of(true), answers);
	}

	@Test
	public void saleConversionSendsOrderAndAmountAndARepeatedOrderIsRefused() throws Exception
	{
		// The space, "&" and "@" check the URL encoding. The server decodes the query and must
		// still see "o 1&2" as one value, and 10f arrives as "10.0".
		MBApiManager.saleConversion("conversions", "bob", "p@ss", "s1", context, "o 1&2", 10f, delegate, host);
		_await(() -> answers.size() == 1);
		// The same slot and order id match an already recorded conversion, so the server answers
		// successful false and records nothing. This leaves one entry in conversions and gives
		// answers [true, false].
		MBApiManager.saleConversion("conversions", "bob", "p@ss", "s1", context, "o 1&2", 10f, delegate, host);
		_await(() -> answers.size() == 2);

		assertEquals(List.of(Map.of("slot", "s1", "emei", "device-1", "orderid", "o 1&2", "amount", "10.0")), api.conversions);
		assertEquals(List.of(true, false), answers);
	}

	@Test
	public void conversionWithoutSlotGetsTheServersError() throws Exception
	{
		// An empty slot makes the server reply with status 200 and an error object, which reaches
		// onError as "InvalidSlot: A conversion needs a slot.".
		MBApiManager.conversion("conversions", "bob", "pw", "", context, delegate, host);
		_await(() -> answers.size() == 1);

		assertEquals(List.of("InvalidSlot: A conversion needs a slot."), answers);
	}

	@Test
	public void conversionToAClosedPortFails() throws Exception
	{
		int port;
		// The socket is closed right away, so the port was free a moment ago and now refuses
		// connections.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		MBApiManager.conversion("conversions", "bob", "pw", "s1", context, delegate, "localhost:" + port);
		_await(() -> !answers.isEmpty());

		Throwable failure = (Throwable)answers.get(0);
		assertEquals("You do not seem connected.", failure.getMessage());
		assertTrue(failure.getCause() instanceof ConnectException);
	}

	@Test
	public void answersThatAreNeitherDataNorErrorFail()
	{
		// The task is driven on the test thread with no network. The first reply has neither a
		// "data" nor an "error" key, while the second is not JSON at all, and its JSONException
		// itself reaches onFailure.
		MBApiManagerHttpTask task = new MBApiManagerHttpTask(delegate);
		task.onPostExecute("{\"result\":{\"successful\":true}}");
		task.onPostExecute("successful");

		assertEquals("The response is not known. Please contact Acme for further information.", ((Throwable)answers.get(0)).getMessage());
		assertTrue(answers.get(1) instanceof JSONException);
	}

}
