/*
 * Runs a repeating policy task on Spring's TaskScheduler under a cron trigger. Each time the
 * trigger fires, the task logs the time and calls scheduler.getPolicy(), but only while the
 * privacy policy is enabled in the config. start schedules the task and keeps the returned future.
 * changeCron cancels that future and calls start again, so the future field and the cron field are
 * the state the two methods share.
 */
package com.elvorix.kpimagicinfo.service;

import com.elvorix.kpimagicinfo.util.Utils;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class SchedulerService {
	private static final Logger LOGGER = LogManager.getLogger(SchedulerService.class);
	
	@Autowired
	TaskScheduler taskScheduler;
	
	/**
	 * Handle to the running schedule; it is null until start succeeds and is cleared by changeCron
	 * before a new one is made.
	 */
	ScheduledFuture<?> scheduledFuture;
	
	/**
	 * Six-field Spring cron with seconds first, so by default the task fires every two seconds
	 * until changeCron replaces it.
	 */
	private String cron = "*/2 * * * * *";
	
	@Autowired
	Scheduler scheduler;
	
	@Autowired
	Utils utils;
	
	@Value("${debug.sendImmediately}") 
	private boolean sendImmediately;
	
	/**
	 *  Cancels the current schedule and restarts it with the given cron expression.
	 */
	public void changeCron(String cron) {
		// An invalid expression throws to the caller here, before the running schedule is cancelled.
		CronExpression.parse(cron);
		try {
			if (scheduledFuture != null) {
				// Passing true interrupts a run that is already in progress.
				scheduledFuture.cancel(true);
			}
			scheduledFuture = null;
			
			// The new expression must be stored before start, because start builds its CronTrigger
			// from this field.
			this.cron = cron;
			LOGGER.info(" [changeCron] " + this.cron);
			start();
		} catch(Exception e) {
			LOGGER.error(e);
		}
	}

	/**
	 *  Schedules the policy task with the current cron expression.
	 */
	public void start() {
		try {
			LOGGER.info(" [start]");
			scheduledFuture = taskScheduler.schedule(run(), new CronTrigger(cron));
			
			// This one immediate call runs on every start, including each changeCron, and it does
			// not check the privacy-policy flag.
			if(sendImmediately) {
				LOGGER.info("sendImmediately");
				scheduler.getPolicy();
			}			
		} catch(Exception e) {
			LOGGER.error(e);
		}
	}

	private Runnable run() {
		return () -> {
	        Date today = new Date();
	        LOGGER.info(today + " [run]");
	        // The flag is checked on every firing, but Utils caches the config after the first
	        // load, so later edits to the file are not seen.
	        if(utils.getPrivacyPolicyEnable()) {
	        	scheduler.getPolicy();
	        }
		};
	}

}
