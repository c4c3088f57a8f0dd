/*
 * Builds a RestTemplate on an Apache HttpClient that speaks TLS and checks certificates against
 * the JVM default trust store. Traffic can go through a configured proxy. The caller passes in a
 * request factory; the method installs the new client on it and wraps it in a fresh RestTemplate.
 * Only the https scheme is registered with the pooled connection manager.
 */
package com.elvorix.kpimagicinfo.security;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class RestTemplateSSL {

	private static final String SSL_HTTPS = "https";
	private static final String SSL_TLS = "TLS";
	/**
	 * If either proxy property equals this value, ignoring case, no proxy is used.
	 */
	private static final String FALSE = "FALSE";

	@Value("${network.proxy.ip}")
	private String proxyIp;

	@Value("${network.proxy.port}")
	private String proxyPort;

     // trust managers backed by the platform's default trust store
	private static TrustManager[] createTrustManagers() throws Exception {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		return trustManagerFactory.getTrustManagers();
	}

	public RestTemplate restTemplateSSL(HttpComponentsClientHttpRequestFactory requestFactory) throws Exception{
        SSLContext sslContext = SSLContext.getInstance(SSL_TLS);

		// No key managers are given, so the client presents no certificate. The null SecureRandom
		// selects the default source.
		sslContext.init(null, createTrustManagers(), null);

        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);

        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register(SSL_HTTPS, csf)
                .build();

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
		
		// a proxy is used only when both ip and port are configured
		DefaultProxyRoutePlanner routePlanner = null;
		if (FALSE.equalsIgnoreCase(proxyIp) || FALSE.equalsIgnoreCase(proxyPort)) {
			routePlanner = null;
		} else {
			// A port that is not a number throws NumberFormatException out of restTemplateSSL. For
			// example, "8080" parses, but "none" does not.
			HttpHost proxy = new HttpHost(proxyIp,Integer.parseInt(proxyPort));
			routePlanner = new DefaultProxyRoutePlanner(proxy);
		}

        // Because a connection manager is supplied, connections use the socket factory from its
        // registry. A null route planner means requests go out directly.
        CloseableHttpClient httpClient = HttpClients.custom()
            .setSSLSocketFactory(csf)
            .setConnectionManager(cm)
			.setRoutePlanner(routePlanner)
            .build();

		// This changes the caller's factory, so any other RestTemplate built on that factory also
		// uses this client.
		requestFactory.setHttpClient(httpClient);		
		return new RestTemplate(requestFactory);
	}
}
