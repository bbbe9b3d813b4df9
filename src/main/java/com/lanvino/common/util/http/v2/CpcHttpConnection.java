/*
 * Wraps an HttpURLConnection and forwards most calls unchanged, adding optional public-key pinning
 * for HTTPS. setCustomCpcCertValidation installs a TLS socket factory whose single trust manager
 * first runs the platform's default checks. It then compares the SHA-256 hash of each certificate
 * key in the server chain against the configured pins. It has to be called before connect, because
 * the socket factory is used when the connection opens.
 */
package com.lanvino.common.util.http.v2;

import com.lanvino.common.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTP(S) connection, as HttpURLConnection, that can also pin the server's public keys.
 */
public class CpcHttpConnection {

	private static final String TAG = "CpcHttpConnection";
	private static final String PIN_PREFIX = "sha256/";

	private final HttpURLConnection mConnection;

	public CpcHttpConnection(HttpURLConnection connection) {
		mConnection = connection;
	}

	/**
	 * For HTTPS: the server's certificate chain must be trusted by the platform and, with pinning,
	 * one of its public keys must be among publicKeys (each the Base64 SHA-256 of the key's
	 * SubjectPublicKeyInfo, optionally written "sha256/..."). A chain without a pinned key is
	 * refused when strictPinning is on and only logged otherwise. No effect on plain HTTP or when
	 * not enabled.
	 */
	public void setCustomCpcCertValidation(boolean enabled, List<String> publicKeys, boolean strictPinning)
			throws GeneralSecurityException {
		// Plain HTTP has no TLS handshake to check, so the connection is left untouched.
		if (!enabled || !(mConnection instanceof HttpsURLConnection)) {
			return;
		}
		// A null KeyStore makes the factory use the platform's default trusted CAs, which keeps
		// normal chain validation.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		X509TrustManager platform = null;
		// If the factory returns several X509 managers, the last one found is used.
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				platform = (X509TrustManager) tm;
			}
		}
		// Without a platform manager the chain could not be validated, so setup fails instead of
		// relying on pins alone.
		if (platform == null) {
			throw new GeneralSecurityException("no X509 trust manager");
		}
		List<String> pins = new ArrayList<>();
		// A null list leaves the pin list empty, which turns pinning off and keeps only the
		// platform checks.
		if (publicKeys != null) {
			for (String key : publicKeys) {
				// Pins are trimmed and lose their "sha256/" prefix so they compare as bare Base64:
				// " sha256/abc= " becomes "abc=".
				String pin = key.trim();
				pins.add(pin.startsWith(PIN_PREFIX) ? pin.substring(PIN_PREFIX.length()) : pin);
			}
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers and a null SecureRandom select the defaults; the pinning manager is
		// the only trust manager.
		context.init(null, new TrustManager[]{new PinningTrustManager(platform, pins, strictPinning)}, null);
		((HttpsURLConnection) mConnection).setSSLSocketFactory(context.getSocketFactory());
	}

	public void connect() throws IOException {
		mConnection.connect();
	}

	public void disconnect() {
		mConnection.disconnect();
	}

	public int getResponseCode() throws IOException {
		return mConnection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return mConnection.getResponseMessage();
	}

	public String getHeaderField(String name) {
		return mConnection.getHeaderField(name);
	}

	public InputStream getInputStream() throws IOException {
		return mConnection.getInputStream();
	}

	/**
	 * The body of an error answer (status 400 and above), or null.
	 */
	public InputStream getErrorStream() {
		return mConnection.getErrorStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return mConnection.getOutputStream();
	}

	public String getRequestMethod() {
		return mConnection.getRequestMethod();
	}

	public void setRequestMethod(String method) throws IOException {
		mConnection.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value) {
		mConnection.setRequestProperty(key, value);
	}

	public int getConnectTimeout() {
		return mConnection.getConnectTimeout();
	}

	public void setConnectTimeout(int timeoutMs) {
		mConnection.setConnectTimeout(timeoutMs);
	}

	public int getReadTimeout() {
		return mConnection.getReadTimeout();
	}

	public void setReadTimeout(int timeoutMs) {
		mConnection.setReadTimeout(timeoutMs);
	}

	public boolean getDoInput() {
		return mConnection.getDoInput();
	}

	public void setDoInput(boolean doInput) {
		mConnection.setDoInput(doInput);
	}

	public boolean getDoOutput() {
		return mConnection.getDoOutput();
	}

	public void setDoOutput(boolean doOutput) {
		mConnection.setDoOutput(doOutput);
	}

	public void setInstanceFollowRedirects(boolean follow) {
		mConnection.setInstanceFollowRedirects(follow);
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		mConnection.setFixedLengthStreamingMode(contentLength);
	}

	/**
	 * Client checks and accepted issuers are delegated to the platform; only server checks add the
	 * pin comparison.
	 */
	private static final class PinningTrustManager implements X509TrustManager {
		private final X509TrustManager mPlatform;
		private final List<String> mPins;
		private final boolean mStrict;

		PinningTrustManager(X509TrustManager platform, List<String> pins, boolean strict) {
			mPlatform = platform;
			mPins = pins;
			mStrict = strict;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			mPlatform.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Platform validation runs first and throws on an untrusted chain, so a pin match
			// never rescues a chain the platform rejects.
			mPlatform.checkServerTrusted(chain, authType);
			// An empty pin list turns pinning off.
			if (mPins.isEmpty()) {
				return;
			}
			// Any certificate in the chain may match, whether leaf, intermediate or root.
			for (X509Certificate certificate : chain) {
				if (mPins.contains(pin(certificate))) {
					return;
				}
			}
			// In non-strict mode a mismatch is only logged, and the handshake goes on.
			if (mStrict) {
				throw new CertificateException("no pinned public key in the server's certificate chain");
			}
			Log.w(TAG, "no pinned public key in the server's certificate chain");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return mPlatform.getAcceptedIssuers();
		}

		/**
		 * Hashes the key's X.509 SubjectPublicKeyInfo encoding, which getEncoded returns, and
		 * writes it as single-line Base64, the same form as the stored pins.
		 */
		private static String pin(X509Certificate certificate) throws CertificateException {
			try {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
				return android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP);
			} catch (GeneralSecurityException e) {
				// Wrapping the error fits checkServerTrusted's signature, so a missing SHA-256
				// digest fails the handshake.
				throw new CertificateException(e);
			}
		}
	}
}
