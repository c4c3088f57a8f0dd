/*
 * Starts the full Spring context with debug.fileGeneration on, over a freshly prepared install
 * folder, and follows one ordered scenario of policy loading. It expects defaults to be written
 * when no policy file exists, a file failing the schema to be backed up and replaced, and a valid
 * edit to reschedule. An out-of-range time should leave the running schedule alone. Each loadCron
 * call reads what the previous step wrote, so the steps cannot be reordered.
 */
package com.elvorix.kpimagicinfo;

import static com.elvorix.kpimagicinfo.InstallFolder.LOGS;
import static com.elvorix.kpimagicinfo.InstallFolder.POLICY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.elvorix.kpimagicinfo.service.Scheduler;
import com.elvorix.kpimagicinfo.service.SchedulerService;
import com.elvorix.kpimagicinfo.util.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(properties = "debug.fileGeneration=true")
class KpiClientApplicationTests {

	@Autowired
	Scheduler scheduler;

	@Autowired
	SchedulerService schedulerService;

	@Autowired
	Utils utils;

	@BeforeAll
	static void prepare() throws Exception {
		// Runs before the test instance gets its beans, so the context starts with no policy file
		// present.
		InstallFolder.prepare();
	}

	@Test
	void startWritesOrLoadsThePolicyAndSchedulesFromIt() throws Exception {
		// no policy file: the defaults are written and scheduled
		String defaults = Files.readString(POLICY);
		// Default time "1:00" and period 1 map to second 0, minute 0, hour 1, every 1 day.
		assertEquals("0 0 1 */1 * *", ReflectionTestUtils.getField(schedulerService, "cron"));
		assertNotNull(ReflectionTestUtils.getField(schedulerService, "scheduledFuture"));
		// debug.fileGeneration
		String today = utils.getDateString(0);
		assertEquals("Hello World !!, This is a test file.", Files.readString(LOGS.resolve("userkpi.log." + today + ".log.zip")));

		// a file that fails the schema is backed up and rewritten
		Files.writeString(POLICY, "{\"version\": \"one\"}");
		scheduler.loadCron();
		// The rejected content is expected next to the policy file, named with ".backup." and
		// today's date string.
		assertEquals("{\"version\": \"one\"}", Files.readString(Paths.get(POLICY + ".backup." + today)));
		assertEquals(defaults, Files.readString(POLICY));

		Files.writeString(POLICY, defaults.replace("1:00", "2:30").replace("\"period\": 1", "\"period\": 3"));
		scheduler.loadCron();
		assertEquals("0 30 2 */3 * *", ReflectionTestUtils.getField(schedulerService, "cron"));

		// a time out of range keeps the running schedule
		Files.writeString(POLICY, defaults.replace("1:00", "25:00"));
		// Hour 25 is out of range, so the cron from the previous step and its future are expected
		// to survive.
		scheduler.loadCron();
		assertEquals("0 30 2 */3 * *", ReflectionTestUtils.getField(schedulerService, "cron"));
		assertNotNull(ReflectionTestUtils.getField(schedulerService, "scheduledFuture"));
	}
}
