package com.elvorix.kpimagicinfo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Transfer {
	/**
	 * Time of day as "H:mm". Scheduler splits it on ":" into the hour and minute of the cron.
	 */
	@JsonProperty("time")
	private String time = "1:00";

	/**
	 * Days between transfers, also the number of files of each kind sent per pass.
	 */
	@JsonProperty("period")
	private int period = 1;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}
}
