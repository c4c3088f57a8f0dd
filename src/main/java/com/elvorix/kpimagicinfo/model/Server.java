/*
 * Holds the policy server base URL, which Scheduler.getURL extends with request paths.
 */
package com.elvorix.kpimagicinfo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Server {
	@JsonProperty("url")
	private String url = "https://policy-server.example";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
