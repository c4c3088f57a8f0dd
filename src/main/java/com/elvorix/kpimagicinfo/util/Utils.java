/*
 * Reads settings for a MagicInfo install. It loads conf/config.properties under
 * MAGICINFO_PREMIUM_HOME once into a static Properties cache, and derives the server id, the
 * privacy-policy flag and the user KPI log folder from it. It also formats past dates, checks KPI
 * file names against per-type patterns, and renames CS log files to a .json name that carries the
 * server id. Most methods log exceptions and return null or false instead of throwing.
 */
package com.elvorix.kpimagicinfo.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class Utils {
	private static final Logger LOGGER = LogManager.getLogger(Utils.class);

	/**
	 * Static cache shared by every instance; it stays null until getConfigProperties loads it and
	 * is never reloaded after that.
	 */
	public static Properties properties = null;
	
	public static final String URL_UPLOAD = "/upload";
	public static final String URL_POLICY = "/policy";
	public static final String SID = "SID";
	public static final String EXT_JSON = ".json";
	public static final String NAME_TYPE_SPLITTED = "SPLITTED";
	public static final String NAME_TYPE_WEBAUTHOR= "WEBAUTHOR";
	public static final String NAME_TYPE_CS_LOG= "CS_LOG";
	public static final String NAME_TYPE_CS_SPLITTED= "CS_SPLITTED";
	public static final int MEGA_BYTES = 1024 * 1024;

	/**
	 * day is subtracted from today in the default time zone, so 7 gives a week ago and a negative
	 * value gives a future date.
	 */
	public String getDateString(int day) {
		String result = null;
		try {
			final Calendar cal = new GregorianCalendar();
	
			long time = System.currentTimeMillis();
			SimpleDateFormat dayTime = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date(time);
			cal.setTime(date);
			cal.add(Calendar.DATE, (day * -1));
			result = dayTime.format(cal.getTime());
		} catch(Exception e) {
			LOGGER.error(e);
		}
		
		return result;
	}
		
	/**
	 * Returns null if the key is absent; it also returns null when the config did not load,
	 * because the resulting NullPointerException is caught.
	 */
	public String getUserKPILogFilePath() {
		String result = null;
		try {
			Properties properties = getConfigProperties();
			result = properties.getProperty("log4j.appender.USERKPI.File");
		} catch(Exception e) {
			LOGGER.error(e);
		}

		return result;
	}

	public Path getUserKPILogFolderPath() {
		Path result = null;
		try {
			String filePath = getUserKPILogFilePath();
			// Removing the log file name leaves the folder part of the path, and replace removes
			// every occurrence of that text. A null path fails here and the method returns null.
			filePath = filePath.replace("KPI.CS.log", "");
			result = Paths.get(filePath);
		} catch(Exception e) {
			LOGGER.error(e);
		}
		
		return result;
	}

	public String getConfigFilePath() {
		String result = null;
		try {
			// If the variable is unset, string concatenation makes the path start with the text
			// "null", and reading the file later fails.
			String magicInfoHome = System.getenv("MAGICINFO_PREMIUM_HOME");
			result = magicInfoHome + File.separatorChar + "conf" + File.separatorChar + "config.properties";
		} catch(Exception e) {
			LOGGER.error(e);
		}
		
		return result;
	}

	public Properties getConfigProperties() {
		Properties result = null;
		try {
			String configFile = getConfigFilePath();
			FileReader resources;
			// A missing file throws before the cache is set, so the next call tries again.
			if(properties == null) {
				resources = new FileReader(configFile);
				// The cache is set before load, so if load throws, an empty Properties stays
				// cached and is returned from then on.
				properties = new Properties();
				try (resources) {
					properties.load(resources);
				}
				LOGGER.info("load config file : " + configFile);
			}
			result = properties;
		} catch(Exception e) {
			LOGGER.error(e);
		}

		return result;
	}

	public String getKPIPolicyFilePath() {
		String result = null;
		try {
			String magicInfoHome = System.getenv("MAGICINFO_PREMIUM_HOME");
			result = magicInfoHome + File.separatorChar + "runtime" + File.separatorChar + "kpiclient" + 
					File.separatorChar + "conf" + File.separatorChar + "kpipolicy.json";
		} catch(Exception e) {
			LOGGER.error(e);
		}
		
		return result;
	}
	
	public String getServerID() {
		String result = null;
		try {
			Properties properties = getConfigProperties();
			result = properties.getProperty("privacy_policy.serverid");
		} catch(Exception e) {
			LOGGER.error(e);
		}

		return result;
	}

	public boolean getPrivacyPolicyEnable() {
		try {
			Properties properties = getConfigProperties();
			String enable = properties.getProperty("privacy_policy.enable");
			// Only "true" or "false" in any case is accepted; a missing key or any other value
			// gives false.
			if(!"TRUE".equalsIgnoreCase(enable) && !"FALSE".equalsIgnoreCase(enable)) {
				return false;
			}
			return Boolean.parseBoolean(enable);
		} catch(Exception e) {
			LOGGER.error(e);
			return false;
		}
	}
	
	/**
	 * type picks the pattern. An unescaped . in these patterns matches any character, not only a
	 * dot, and in the split patterns the field before the extension is a single digit.
	 */
	public boolean validFileName(String fileName, String type) {
		String pattern = null;

		if(NAME_TYPE_SPLITTED.equalsIgnoreCase(type)) {
			pattern = "(^KPI.(CS|WebAuthor)).(\\S+).([12]\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])).(\\d).((log|json)$)";
		} else if (NAME_TYPE_WEBAUTHOR.equalsIgnoreCase(type)) {
			pattern = "(^KPI.WebAuthor).(\\S+).([12]\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])).(\\d).((log|json)$)";
		} else if (NAME_TYPE_CS_LOG.equalsIgnoreCase(type)) {
			pattern = "(^KPI.CS.log).([12]\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01]))$";
		} else if (NAME_TYPE_CS_SPLITTED.equalsIgnoreCase(type)) {
			pattern = "(^KPI.CS).(\\S+).([12]\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])).(\\d).((log|json)$)";
        }

		Pattern compiled = Pattern.compile(pattern);
		
		Matcher matcher = compiled.matcher(fileName);
		
		// find is used, but the ^ and $ anchors make each pattern match the whole name.
		if(matcher.find()) {
			return true;
		}
		
		return false;
	}

	/**
	 * WebAuthor names and names with more than four dot-separated parts are returned unchanged. A
	 * name like KPI.CS.log.<yyyy-MM-dd> is moved to KPI.CS.<server id>.<yyyy-MM-dd>.json in the
	 * same folder. An IOException gives null.
	 */
	public File renameFile(File file) {
		File newFile = null;
		try {
			String oldFileName = file.getName();
	        if(validFileName(oldFileName, NAME_TYPE_WEBAUTHOR)) return file;
	        
	        String[] split = oldFileName.split("\\.");
	        if(split.length > 4) {
	        	return file;
	        } else {
			// KPI.CS.log.2020-09-09 -> KPI.CS.<server id>.2020-09-09.json
			// 0 : KPI
			// 1 : CS
			// 3 : yyyy-MM-dd
	        	int INDEX_KPI = 0;
	        	int INDEX_TYPE = 1;
	        	int INDEX_DATE = 3;
	        	// If no server id is configured, the name contains the text "null".
	        	String newFileName = String.format("%s.%s.%s.%s", split[INDEX_KPI], split[INDEX_TYPE], getServerID(), split[INDEX_DATE] + ".json");
	        	String folder = file.getAbsolutePath().replace(file.getName(), "");
				newFile = new File(folder + File.separatorChar + newFileName);
				// The old target is deleted first, because Files.move without REPLACE_EXISTING
				// throws FileAlreadyExistsException.
				if(newFile.exists()) {
					newFile.delete();
				}

				Files.move(file.toPath(), newFile.toPath());
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}

        return newFile;
	}
}
