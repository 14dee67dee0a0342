package com.selvelor.conversion;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The HTTPS socket factory of MBApiManagerHttpTask's client, trusting the given trust store.
 */
public class MBApiManagerSSLSocketFactory extends SSLSocketFactory
{

	public MBApiManagerSSLSocketFactory(KeyStore _trustStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		super(_trustStore);
	}

}
