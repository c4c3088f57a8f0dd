/*
 * Rebuilds the install tree under MAGICINFO_PREMIUM_HOME from scratch so every test class starts
 * from the same files. It deletes everything there, recreates the policy, logs and conf folders,
 * and writes config.properties with the privacy policy enabled, server id SID and the USERKPI log
 * file inside LOGS.
 */
package com.elvorix.kpimagicinfo;

import com.elvorix.kpimagicinfo.util.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.util.FileSystemUtils;

/**
 * Fills the install folder that surefire names in MAGICINFO_PREMIUM_HOME, before a context starts.
 */
public class InstallFolder {
	public static final String SID = "SRV01";
	/**
	 * The variable must be set before this class loads, because Paths.get throws on null.
	 */
	public static final Path HOME = Paths.get(System.getenv("MAGICINFO_PREMIUM_HOME"));
	public static final Path POLICY = HOME.resolve("runtime/kpiclient/conf/kpipolicy.json");
	public static final Path LOGS = HOME.resolve("logs");

	public static void prepare() throws IOException {
		FileSystemUtils.deleteRecursively(HOME);
		Files.createDirectories(POLICY.getParent());
		Files.createDirectories(LOGS);
		Files.createDirectories(HOME.resolve("conf"));
		Files.writeString(HOME.resolve("conf/config.properties"), "privacy_policy.enable=TRUE\nprivacy_policy.serverid=" + SID
				+ "\nlog4j.appender.USERKPI.File=" + LOGS.resolve("KPI.CS.log") + "\n");
		// config.properties is cached once per JVM
		Utils.properties = null;
	}
}
