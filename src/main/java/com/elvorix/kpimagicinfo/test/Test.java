/*
 * Debug helpers. getTestFile writes a small text file under a zip log name in the user KPI log
 * folder for a past day. setCron calls scheduler.getKpiPolicy() and then hands a new cron
 * expression to SchedulerService.changeCron.
 */
package com.elvorix.kpimagicinfo.test;

import com.elvorix.kpimagicinfo.model.KpiPolicy;
import com.elvorix.kpimagicinfo.service.Scheduler;
import com.elvorix.kpimagicinfo.service.SchedulerService;
import com.elvorix.kpimagicinfo.util.Utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * control schedule and time's setting . 
 *
 */
@Component
public class Test {
	private static final Logger LOGGER = LogManager.getLogger(Test.class);
		
	@Autowired
	Utils utils;
	
	@Autowired
	KpiPolicy kpiPolicy;
	
	@Autowired
	private SchedulerService schedulerService;
	
	@Autowired
	private Scheduler scheduler;
	
	/* 
	 * for debug test. make a small test file. 
	 */
	public Resource getTestFile(int day) {
		// day counts back from today, so 0 gives today's yyyy-MM-dd and 1 gives yesterday's.
		String strDate = utils.getDateString(day);
		Path testFile = null;
		Path filePath = utils.getUserKPILogFolderPath();
		Path logFile = filePath.resolve("userkpi.log." + strDate + ".log.zip");
		
		// An existing log for that day is never overwritten; the caller gets null instead.
		if(logFile.toFile().exists()) {
			return null;
		}
		
		// The file has a .zip name but holds plain text.
		try {
			// Create Test File
		    testFile = Files.createFile(logFile);

		    LOGGER.info("Creating and Uploading Test File: " + testFile);

		    // Put Some Data
		    Files.write(testFile, "Hello World !!, This is a test file.".getBytes());

		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		// testFile is still null when createFile threw, because the exception is only printed.
		if(testFile == null) return null;
		
		return new FileSystemResource(testFile.toFile());
	}
	
	public void setCron(String cron) {
		// Its return value is not used.
		scheduler.getKpiPolicy();
		
		LOGGER.info("scheduler cron = " + cron);
		
		// A malformed expression throws from changeCron to this caller, and the current schedule
		// is left running.
		schedulerService.changeCron(cron);
		
	}
}
