/*
 * Holds the KPI policy: a version, an enabled flag, transfer settings and the server location.
 * Scheduler reads and writes this shape as JSON with Gson and checks it against a schema. Gson
 * ignores the Jackson annotations here and maps fields by their Java names, which match the JSON
 * keys.
 */
package com.elvorix.kpimagicinfo.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.stereotype.Component;

@Component
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class KpiPolicy {
	@JsonProperty("version")
	private int version = 0;

	@JsonProperty("enabled")
	private boolean enabled = true;

	@JsonProperty("transfer")
	private Transfer transfer = new Transfer();

	@JsonProperty("server")
    private Server server = new Server();

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Transfer getTransfer() {
		return transfer;
	}

	public void setTransfer(Transfer transfer) {
		this.transfer = transfer;
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}
}
