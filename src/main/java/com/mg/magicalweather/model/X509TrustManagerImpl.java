/*
 * Wraps the platform's default X509 trust manager and forwards every check to it, adding no rule
 * of its own. Construction fails with an unchecked SecurityException when no such manager can be
 * obtained.
 */
package com.mg.magicalweather.model;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager AutoLocation installs for https lookups. It checks certificates against the
 * system's trusted authorities.
 */
public class X509TrustManagerImpl implements X509TrustManager {

	private final X509TrustManager system;

	public X509TrustManagerImpl() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trusted certificates.
			tmf.init((KeyStore) null);
			system = systemManager(tmf.getTrustManagers());
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Takes the first X509TrustManager in the array. An empty array, or one without such a
	 * manager, throws instead of returning null, so system is never null after construction.
	 */
	private static X509TrustManager systemManager(TrustManager[] managers) {
		for (TrustManager tm : managers) {
			if (tm instanceof X509TrustManager)
				return (X509TrustManager) tm;
		}
		throw new SecurityException("no X509TrustManager");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		system.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		system.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return system.getAcceptedIssuers();
	}
}
