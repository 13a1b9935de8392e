/*
 * Keeps one digest credentials provider for the game server and hands out HTTP contexts that carry
 * it. getInstance returns the single instance, created on first use, and each getContext call
 * builds a fresh context pointing at the shared provider.
 */
package com.melberen.helpout.jewels.resources;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class CredentialsProviderManager {
	private CredentialsProvider credsProvider;

	private CredentialsProviderManager() {
		credsProvider = new BasicCredentialsProvider();
		// The scope names host, port, realm and the digest scheme, so these credentials answer
		// only digest challenges from that server.
		credsProvider.setCredentials(new AuthScope(Constants.SERVER_NAME, Constants.SERVER_PORT, Constants.DIGEST_DOMAIN, "digest"),
		        new UsernamePasswordCredentials(Constants.DIGEST_USER, Constants.DIGEST_PWD));
	}

	public static CredentialsProviderManager getInstance() {
		return CredentialsProviderManagerHolder.INSTANCE;
	}

	/**
	 * The holder class is initialised only when getInstance first reads INSTANCE, and JVM class
	 * initialisation creates it once even across threads.
	 */
	private static class CredentialsProviderManagerHolder {
		private final static CredentialsProviderManager INSTANCE = new CredentialsProviderManager();
	}

	/**
	 * Apache HttpClient reads the "http.auth.credentials-provider" attribute to find credentials;
	 * each call returns a new context that shares the same provider.
	 */
	public final HttpContext getContext() {
		HttpContext ctx = new BasicHttpContext();
		ctx.setAttribute("http.auth.credentials-provider", credsProvider);
		ctx.setAttribute("http.protocol.handle-authentication", true);
		return ctx;
	}
}
