/*
 * Sends JSON GET, POST and PUT requests through Spring RestTemplate, adding an api_key header when
 * a token is given. Every call gets its template from buildRestTemplate, which builds and caches
 * one template per protocol flag. For true it passes a request factory with the configured
 * timeouts to RestTemplateSSL. For false it uses an Apache HttpClient that routes through the
 * configured proxy when one is set. The typed helpers take the flag from the caller, while get and
 * post take it from the httpsOnly setting.
 */
package com.elvorix.kpimagicinfo.util;

import com.elvorix.kpimagicinfo.security.RestTemplateSSL;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class RestClient {
	private static final Logger LOGGER = LogManager.getLogger(RestClient.class);
	
	/**
	 * Sentinel for the proxy settings: if either the IP or the port equals this, ignoring case, no
	 * proxy is used.
	 */
	private static final String FALSE = "FALSE";
	
	@Value("${network.proxy.ip}") 
	private String proxyIp;
	
	@Value("${network.proxy.port}") 
	private String proxyPort;
	
	@Value("${network.timeout.connect}") 
	private int connectTimeOut;
	
	@Value("${network.timeout.read}") 
	private int readTimeOut;
	
	@Value("${policy.send.protocol.https.only}") 
	private boolean httpsOnly;
	
	private final RestTemplateSSL restTemplateSSL;
	
	// Built once for each protocol and reused, so that calls share one client and its connection pool.
	private final Map<Boolean, RestTemplate> restTemplates = new HashMap<>();
	
	public RestClient(RestTemplateSSL restTemplateSSL) {
		this.restTemplateSSL = restTemplateSSL;
	}

	/**
	 * param is not read here; makeHttpEntity attaches it as the body.
	 */
	private HttpHeaders makeHttpHeaders(Object param, String token) {

		HttpHeaders httpHeaders = new HttpHeaders();

		httpHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
		httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON_UTF8));

		// With a null or empty token, the api_key header is left out.
		if (token != null && !token.isEmpty()) {
			httpHeaders.set("api_key", token);
		}

		return httpHeaders;
	}
	public HttpEntity<Object> makeHttpEntity(Object param, String token) {

		HttpHeaders requestHeaders = makeHttpHeaders(param, token);
		
		return new HttpEntity<Object>(param, requestHeaders);
	}
	
	public <T> T getByRestTemplate(String url, Object param, boolean isSSL, String token, Class<T> responseType) throws RestClientException {

		HttpEntity<Object> requestEntity = makeHttpEntity(param, token);
		RestTemplate restTemplate = buildRestTemplate(isSSL);
		ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, responseType);

		return responseEntity.getBody();
	}
	
	/**
	 * Overload for generic response types such as lists, which a plain Class cannot express.
	 */
	public <T> T getByRestTemplate(String url, Object param, boolean isSSL, String token, ParameterizedTypeReference<T> responseType) throws RestClientException {
		
		HttpEntity<Object> requestEntity = makeHttpEntity(param, token);
		RestTemplate restTemplate = buildRestTemplate(isSSL);	
		ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, responseType);
		
		return responseEntity.getBody();
	}

	/**
	 * postForObject returns only the body, so the status and headers are not available to the
	 * caller.
	 */
	public <T> T postByRestTemplate(String url, Object param, boolean isSSL, String token, Class<T> responseType) throws RestClientException {

		HttpEntity<Object> requestEntity = makeHttpEntity(param, token);

		RestTemplate restTemplate = buildRestTemplate(isSSL);

		return restTemplate.postForObject(url, requestEntity, responseType);
	}

	/**
	 * Uses exchange because RestTemplate.put returns nothing and the response body is needed.
	 */
	public <T> T putByRestTemplate(String url, Object param, boolean isSSL, String token, Class<T> responseType) throws RestClientException {

		HttpEntity<Object> requestEntity = makeHttpEntity(param, token);

		RestTemplate restTemplate = buildRestTemplate(isSSL);

		ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.PUT, requestEntity, responseType);

		return responseEntity.getBody();
	}
	
	/**
	 * The protocol here comes from the policy.send.protocol.https.only setting, not from the
	 * caller.
	 */
	public ResponseEntity<String> get(String url, HttpEntity<MultiValueMap<String, Object>> requestEntity)
			throws RestClientException {

		RestTemplate restTemplate = buildRestTemplate(httpsOnly);

		ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);

		return response;
	}
	
	public ResponseEntity<String> post(String url, HttpEntity<MultiValueMap<String, Object>> requestEntity)
			throws RestClientException {

		RestTemplate restTemplate = buildRestTemplate(httpsOnly);

		ResponseEntity<String> response = restTemplate.postForEntity(url, requestEntity, String.class);

		return response;
	}

	/**
	 * Synchronized so that concurrent first calls create only one template for each flag and the
	 * HashMap is never changed from two threads at once.
	 */
	private synchronized RestTemplate buildRestTemplate(boolean isSSL) {
		RestTemplate restTemplate = restTemplates.get(isSSL);
		if (restTemplate != null) {
			return restTemplate;
		}

		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
		// The connect setting is applied as the wait for a connection from the pool, and the read
		// setting as the wait for response data.
		requestFactory.setConnectionRequestTimeout(connectTimeOut);
		requestFactory.setReadTimeout(readTimeOut);
		
		
		if (isSSL) {
			try {
				// If this throws, the error is logged and null is cached and returned; the next
				// call sees null in the map and tries to build again.
				restTemplate = restTemplateSSL.restTemplateSSL(requestFactory);
			} catch (Exception e) {
				LOGGER.info(e.getMessage());
			}
		} else{
			DefaultProxyRoutePlanner routePlanner = null;
			
			// Both values must be set. For example, a port of "8080" is parsed to an int, and a
			// port that is not numeric throws NumberFormatException out of this method.
			if (!FALSE.equalsIgnoreCase(proxyIp) && !FALSE.equalsIgnoreCase(proxyPort)) {
				HttpHost proxy = new HttpHost(proxyIp, Integer.parseInt(proxyPort));
				routePlanner = new DefaultProxyRoutePlanner(proxy);
			}
			
			// A null route planner leaves the builder with its default direct routing.
			CloseableHttpClient httpClient = HttpClients.custom()
					.setRoutePlanner(routePlanner)
					.build();

			requestFactory.setHttpClient(httpClient);
			restTemplate = new RestTemplate(requestFactory);
		}
		
		// Cached even when it is null, as on a failed SSL build.
		restTemplates.put(isSSL, restTemplate);

		return restTemplate;
	}
}
