/*
 * Starts the KPI client as a Spring Boot application with scheduling turned on, either from main
 * or inside a servlet container through configure. Once the context is ready, it logs the
 * configured version and, when debug file generation is on, builds a test file. It then has the
 * Scheduler load the stored policy and install the transfer cron. The TaskScheduler bean runs that
 * scheduled work.
 */
package com.elvorix.kpimagicinfo;

import com.elvorix.kpimagicinfo.service.Scheduler;
import com.elvorix.kpimagicinfo.test.Test;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@EnableScheduling
@SpringBootApplication
public class KpiClientApplication extends SpringBootServletInitializer {

    private static final Logger LOGGER = LogManager.getLogger(KpiClientApplication.class);

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private Test test;

    @Value("${debug.fileGeneration}")
    private boolean debugFileGeneration;

    @Value("${version}")
    private String version;

    public static void main(String[] args) {
        try {
            SpringApplication application = new SpringApplication(KpiClientApplication.class);
            // Writes the process id to a pid file at startup, so external scripts can find and
            // stop the process.
            application.addListeners(new ApplicationPidFileWriter());
            application.run(args);
        } catch (Exception e) {
            // A startup failure is only logged, and main then returns normally.
            LOGGER.error(e);
        }
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        // Used when the application is deployed as a WAR in a servlet container, where main is
        // never called.
        return builder.sources(KpiClientApplication.class);
    }

    @Bean
    TaskScheduler threadPoolTaskScheduler() {
        // Left at its default settings, this scheduler has a single thread, so scheduled tasks run
        // one after another.
        return new ThreadPoolTaskScheduler();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void doSomethingAfterStartup() {
        try {
            LOGGER.info("version = " + version);
            if (debugFileGeneration) {
                test.getTestFile(0);
            }
            // Any failure in this block is logged and does not stop the application.
            scheduler.loadCron();
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }
}
