package com.selvelor.conversion;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public final class MBApiManager
{

	private static String slot;
	private static String user;
	private static String pwd;
	private static String uri;
	private static Context context;
	private static MBApiManagerDelegate delegate = null;
	private static String orderId;
	private static float amount = -1;
    private static String apiHost = "api.acme.example";

	/**
	 * Do a conversion.
	 */
	public static void conversion(String _uri, String _user, String _pwd, String _slot, Context _context)
	{
		// Fields are static and shared by every overload. Only the api host outlives a call:
		// overloads without a host keep the one an earlier call stored.
		slot = _slot;
		user = _user;
		pwd = _pwd;
		uri = _uri;
		context = _context;
		_request();
	}

	/**
	 * Do a conversion.
	 */
	public static void conversion(String _uri, String _user, String _pwd, String _slot, Context _context, MBApiManagerDelegate _delegate)
	{
		slot = _slot;
		user = _user;
		pwd = _pwd;
		uri = _uri;
		context = _context;
		delegate = _delegate;
		_request();
	}

    /**
     * Do a conversion with a different api host.
     */
    public static void conversion(String _uri, String _user, String _pwd, String _slot, Context _context, String _apiHost)
    {
        slot = _slot;
        user = _user;
        pwd = _pwd;
        uri = _uri;
        context = _context;
        apiHost = _apiHost;
        _request();
    }

    /**
     * Do a conversion.
     */
    public static void conversion(String _uri, String _user, String _pwd, String _slot, Context _context, MBApiManagerDelegate _delegate, String _apiHost)
    {
        slot = _slot;
        user = _user;
        pwd = _pwd;
        uri = _uri;
        context = _context;
        delegate = _delegate;
        apiHost = _apiHost;
        _request();
    }

	/**
	 * Do a conversion for a sale.
	 */
	public static void saleConversion(String _uri, String _user, String _pwd, String _slot, Context _context, String _orderId, float _amount)
	{
		slot = _slot;
		user = _user;
		pwd = _pwd;
		uri = _uri;
		context = _context;
		orderId = _orderId;
		amount = _amount;
		_request();
	}

	/**
	 * Do a conversion for a sale.
	 */
	public static void saleConversion(String _uri, String _user, String _pwd, String _slot, Context _context, String _orderId, float _amount, MBApiManagerDelegate _delegate)
	{
		slot = _slot;
		user = _user;
		pwd = _pwd;
		uri = _uri;
		context = _context;
		delegate = _delegate;
		orderId = _orderId;
		amount = _amount;
		_request();
	}

    /**
     * Do a conversion for a sale with a different api host.
     */
    public static void saleConversion(String _uri, String _user, String _pwd, String _slot, Context _context, String _orderId, float _amount, String _apiHost)
    {
        slot = _slot;
        user = _user;
        pwd = _pwd;
        uri = _uri;
        context = _context;
        orderId = _orderId;
        amount = _amount;
        apiHost = _apiHost;
        _request();
    }

	/**
	 * Do a conversion for a sale.
	 */
	public static void saleConversion(String _uri, String _user, String _pwd, String _slot, Context _context, String _orderId, float _amount, MBApiManagerDelegate _delegate, String _apiHost)
	{
		slot = _slot;
		user = _user;
		pwd = _pwd;
		uri = _uri;
		context = _context;
		delegate = _delegate;
		orderId = _orderId;
		amount = _amount;
        apiHost = _apiHost;
		_request();
	}

	private static void _request()
	{
		// Sent under the parameter name "emei", though it holds Settings.Secure.ANDROID_ID.
		// context must be non-null by this point.
		String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		// Credentials go into the URL's user-info part. User, password, slot and order id are
		// percent-encoded; the api host, uri and androidId are concatenated as given.
		String url = "https://" + Uri.encode(user) + ":" + Uri.encode(pwd) + "@" + apiHost;
		url += "/" + uri + ".json?";
		url += "slot=" + Uri.encode(slot);
		url += "&emei=" + androidId;
		if (orderId != null)
		{
			url += "&orderid=" + Uri.encode(orderId);
		}
		// -1 is the "no amount" marker. 0 is still sent, and float text adds ".0" (10f gives
		// "&amount=10.0").
		if (amount > -1)
		{
			url += "&amount=" + amount;
		}
		// Runs asynchronously, so this method returns before any response arrives.
		new MBApiManagerHttpTask(delegate).execute(url);
		delegate = null;
		orderId = null;
		amount = -1;
	}

}
