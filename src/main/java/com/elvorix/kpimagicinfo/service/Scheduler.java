/*
 * Keeps the current KPI policy, saves it as a JSON file, and runs the work of fetching policy
 * updates and uploading KPI log files. loadCron reads the file, rebuilding it when it is missing
 * or invalid, and turns the transfer time and period into a cron for SchedulerService. getPolicy
 * calls the server; on HTTP 200 it first runs policy.send.count upload rounds. It then checks the
 * returned policy against a bundled JSON schema and adopts it only if its version is higher, which
 * rewrites the file and reschedules. Each round gathers the newest log files, splits large ones,
 * zips them, posts the zip and deletes the sources on success.
 */
package com.elvorix.kpimagicinfo.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.elvorix.kpimagicinfo.model.KpiPolicy;
import com.elvorix.kpimagicinfo.util.FileSplitter;
import com.elvorix.kpimagicinfo.util.RestClient;
import com.elvorix.kpimagicinfo.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

@Component
public class Scheduler {
	
	private static final Logger LOGGER = LogManager.getLogger(Scheduler.class);

	@Autowired
	KpiPolicy kpiPolicy;

	@Autowired
	Utils utils;

	@Autowired
	private SchedulerService schedulerService;

	/**
	 * The last policy parsed from a server response; checkKpiPolicyVersion compares it with
	 * kpiPolicy.
	 */
	private KpiPolicy newKpiPolicy;

	// for debugging
	@Value("${debug.saveFile}")
	private boolean debugSaveFile;

	/**
	 * Number of upload rounds per successful getPolicy; each round index becomes the zip name
	 * suffix.
	 */
	@Value("${policy.send.count}")
	private int sendPastFileCount;

	@Value("${policy.send.protocol.https.only}")
	private boolean httpsOnly;

	/**
	 * Size of each split chunk in megabytes.
	 */
	@Value("${policy.file.capacity}")
	private int capacity;

	@Autowired
	RestClient restClient;

	public static final String CRON_FORMAT = "0 %d %d */%d * *";

	/**
	 * Time must be "HH:mm". A value without a colon throws ArrayIndexOutOfBoundsException, which
	 * is logged, and the cron is not changed.
	 */
	public void loadCron(){
		try{
			getKpiPolicy();
			
			String[] timeHourMin = kpiPolicy.getTransfer().getTime().split(":");
        	String cron = String.format(CRON_FORMAT, Integer.parseInt(timeHourMin[1]), Integer.parseInt(timeHourMin[0]), kpiPolicy.getTransfer().getPeriod());
        	LOGGER.info("scheduler cron = " + cron);
			schedulerService.changeCron(cron);            
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}

	/**
	 * Collapses a doubled slash before the path, so a base ending in "/" plus "/upload" becomes
	 * "base/upload", not "base//upload". When httpsOnly is set, any non-https result returns null,
	 * and callers then skip the request.
	 */
	public String getURL(String type) {		

		String url = this.kpiPolicy.getServer().getUrl() + type;
		url = url.replace("/" + type, type);

		if (httpsOnly) {			
			if (url != null && !url.startsWith("https://")) {
				LOGGER.error("url protocol is not HTTPS : " + url);
				return null;
			}
		}

		return url;
	}

	/**
	 * Saves the in-memory policy to the file before rescheduling, so after a restart loadCron
	 * reads the same policy.
	 */
	public void setCron(){
		try{
			setKpiPolicy();
			
			String[] timeHourMin = kpiPolicy.getTransfer().getTime().split(":");
        	String cron = String.format(CRON_FORMAT, Integer.parseInt(timeHourMin[1]), Integer.parseInt(timeHourMin[0]), this.kpiPolicy.getTransfer().getPeriod());
        	LOGGER.info("scheduler cron = " + cron);
			schedulerService.changeCron(cron);            
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}
	
	public void getPolicy() {
		try {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(new MediaType("application", "json", StandardCharsets.UTF_8));
			headers.set("SID", this.utils.getServerID());

			// The body stays empty; only the headers carry data.
			MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();
			HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(body, headers);

			String url = getURL("/policy");
			if (url == null) {
				return;
			}
			LOGGER.info("request url: "+url);
			
			ResponseEntity<String> response = restClient.get(url, requestEntity);
			LOGGER.info("Response code: " + response.getStatusCode());

			if (response.getStatusCode() == HttpStatus.OK) {				
				// Uploads run before the policy body is checked, so they happen on every 200, even
				// when the body is invalid. Each round rescans the folder. Sent files are deleted
				// unless debugSaveFile is set, so the next round picks the next-newest files.
				for (int i = 0; i < sendPastFileCount; i++) {
					uploadFile(i);
				}

				String responseBody = response.getBody();	
				// A null body, or one that fails the schema, leaves the current policy in place.
				if (validateKpiPolicy(responseBody) == false) {
					return;
				}
								
				Gson gsonObj = new Gson();
				newKpiPolicy = gsonObj.fromJson(responseBody, KpiPolicy.class);
				checkKpiPolicyVersion();

			} else {
				LOGGER.error("response code : " + response.getStatusCode());
			}
		} catch (ResourceAccessException e) {
			LOGGER.error(e.getMessage());
		} catch (HttpClientErrorException e) {
			LOGGER.error(e.getMessage());
		} catch (Exception e) {
			LOGGER.error(e);
		}	
	}

	/**
	 * Loads the schema from the classpath on every call. Any parse or load error is logged and
	 * gives false, as does a schema mismatch.
	 */
	private boolean validateKpiPolicy(String responseBody) {
		if (responseBody == null) {
			return false;
		}

		try {
			String jsonSchema = "/static/kpiPolicySchema.json";
			JsonNode schemaNode = JsonLoader.fromResource(jsonSchema);
			JsonNode dataNode = JsonLoader.fromString(responseBody);

			JsonSchemaFactory factory = JsonSchemaFactory.byDefault();
			JsonSchema schema = factory.getJsonSchema(schemaNode);
			ProcessingReport report = schema.validate(dataNode);

			if (report.isSuccess()) {
				return true;
			} else {
				LOGGER.error(report.toString());
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return false;
	}
	
	/**
	 * Produces <serverId>.<date>.<cnt>.zip in the KPI log folder, replacing any zip of that name.
	 * Entries use the bare file name, so two inputs with the same name throw on the second entry.
	 * A zip that fails part way is deleted, and its path is still returned.
	 */
	public String zipFiles(List<File> fileList, int cnt) {

        String zipFileName = null;
		try {
			String date = utils.getDateString(0);
			zipFileName = utils.getUserKPILogFolderPath().toString()+File.separatorChar+utils.getServerID() + "." + date + "." + cnt+".zip";
			LOGGER.info("zip filename : "+zipFileName);
			
			File zipFile = new File(zipFileName);
			if (zipFile.exists()) {
				zipFile.delete();
			}

			try (FileOutputStream fos = new FileOutputStream(zipFileName);
					ZipOutputStream zipOut = new ZipOutputStream(fos)) {
				for (File file : fileList) {
					try (FileInputStream fis = new FileInputStream(file)) {
						ZipEntry zipEntry = new ZipEntry(file.getName());
						zipOut.putNextEntry(zipEntry);

						// Copies in 1024-byte chunks; read returns -1 at end of file, which ends
						// the loop.
						byte[] bytes = new byte[1024];
						int length;
						while ((length = fis.read(bytes)) >= 0) {
							zipOut.write(bytes, 0, length);
						}
					}
				}
			}
				
		}catch(Exception e) {
			LOGGER.error(e);
			// Without its zip, uploadFile sends nothing and deletes no source.
			if (zipFileName != null) {
				new File(zipFileName).delete();
			}
		}

		return zipFileName;
	}
	
	/**
	 * Uses the transfer period as the most files taken per type. CS_SPLITTED pieces are preferred,
	 * and CS_LOG files are used only when there are none; WEBAUTHOR files are always added. For a
	 * period of 7, that is up to 7 CS files plus up to 7 WEBAUTHOR files.
	 */
	public void uploadFile(int cnt) {
		try {
			int period = this.kpiPolicy.getTransfer().getPeriod();
			List<File> kpiFileList = new ArrayList<>();
			try {
				List<File> fileList = null;
				fileList = getFilteredFiles(period, "CS_SPLITTED");
				if (fileList != null && fileList.size() > 0) {
					kpiFileList.addAll(fileList);
				} else {
					fileList = getFilteredFiles(period, "CS_LOG");
					kpiFileList.addAll(fileList);
				}
				fileList = getFilteredFiles(period, "WEBAUTHOR");
				kpiFileList.addAll(fileList);
			} catch (Exception e) {
				LOGGER.error(e);
			}
			
			LOGGER.info(cnt+ ") [upload file] kpi file list size : "+kpiFileList.size());
			if (kpiFileList.size() == 0) {
				return;
			}
			
			MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();			
			String zipFileResult = zipFiles(kpiFileList, cnt);
			// If zipFiles failed before naming the zip, it returns null. new File(null) then
			// throws NullPointerException, which the last catch logs.
			File sendFile = new File(zipFileResult);
			// The zip is missing when zipping failed.
			if(!sendFile.exists()){
				return;
			}
			Resource sendFileResource = new FileSystemResource(sendFile);
			body.add("file", sendFileResource);

			HttpHeaders headers = new HttpHeaders();
        	headers.setContentType(MediaType.MULTIPART_FORM_DATA);
			headers.set("SID", this.utils.getServerID());

			HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(body, headers);

			String url = getURL("/upload");
			if (url == null) {
				return;
			}
			LOGGER.info("request url: "+url);
			
			ResponseEntity<String> response = restClient.post(url, requestEntity);
			LOGGER.info("Response code: " + response.getStatusCode());
			
			// Only 200 deletes files. On any other status the zip and sources stay, and the next
			// round reuses the same zip name, replacing that zip.
			if (response.getStatusCode() == HttpStatus.OK) {
				deleteFile(sendFile, kpiFileList);
			} else {
				LOGGER.error("response code : " + response.getStatusCode());
			}
		} catch (ResourceAccessException e) {
			LOGGER.error(e.getMessage());
		} catch (HttpClientErrorException e) {
			LOGGER.error(e.getMessage());
		}catch (Exception e) {
			LOGGER.error(e);
		}
	}

	/**
	 * The results of the deletes are not checked, so a file that cannot be deleted stays and may
	 * be sent again.
	 */
	public void deleteFile(File sendFile, List<File> kpiFileList) {
		try {
			if (debugSaveFile == false) {
				LOGGER.info("delete file : " + sendFile.getName());
				sendFile.delete();
				for (File logFile : kpiFileList) {
					LOGGER.info("delete file : " + logFile.getName());
					logFile.delete();
				}
			} 
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}

	public void checkKpiPolicyVersion() {
		try {
			// The new version must be strictly higher; an equal version is ignored. The assignment
			// replaces only this bean's reference to the policy.
			if (kpiPolicy.getVersion() < newKpiPolicy.getVersion()) {
				kpiPolicy = newKpiPolicy;
				setCron();
				LOGGER.info("policy updated. version : " + kpiPolicy.getVersion());				
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}		
	}

	/**
	 * Overwrites the policy file with pretty-printed JSON of the in-memory policy; on the first
	 * run that is the default field values. Only IOException is caught.
	 */
	public void setKpiPolicy() {
		try {
			String filePath = utils.getKPIPolicyFilePath();
			LOGGER.info("set kpiPolicy filePath : " + filePath);

			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			Writer writer = new FileWriter(filePath);
			gson.toJson(kpiPolicy, writer);
			writer.flush();  //flush data to file   
			writer.close();
		} catch (IOException e) {
			LOGGER.error(e);
		}
	}

	/**
	 * Renames the file to "<path>.backup.<date>". Without a replace option, the move fails if that
	 * backup already exists; the failure is logged and the original stays in place.
	 */
	public void backupFile(Path path) {
		try {
			String date = utils.getDateString(0);
			File newFile = new File(path.toAbsolutePath() + ".backup." + date);
			Files.move(path, newFile.toPath());
		} catch (IOException e1) {
			LOGGER.error(e1);
		}	
	}

	/**
	 * A missing file (NoSuchFileException from newBufferedReader) or an invalid one is replaced
	 * with the in-memory policy. An invalid file is backed up first.
	 */
	public void getKpiPolicy() {
		String filePath = null;
		try {
			
			filePath = utils.getKPIPolicyFilePath();
			LOGGER.info("kpiPolicy filePath : " + filePath);

			Path path = Paths.get(filePath);
			BufferedReader reader = Files.newBufferedReader(path);

			StringBuffer stringBuffer = new StringBuffer();
			String readLine = null;

			try (reader) {
				// Lines are joined without newlines, which JSON parsing accepts.
				while ((readLine = reader.readLine()) != null) {
					stringBuffer.append(readLine);
				}
			}

			// Covers a file that reads but fails the schema, including an empty file;
			// JsonSyntaxException below covers Gson errors after the schema check passes.
			if (! validateKpiPolicy(stringBuffer.toString())) {
				LOGGER.info("kpipolicy.json validation check error");
				LOGGER.info("backup file - kpipolicy.json.backup");
				backupFile(Paths.get(filePath));
				LOGGER.info("create new file - kpipolicy.json");
				setKpiPolicy();
				return;
			}

			Gson gsonObj = new Gson();
			kpiPolicy = gsonObj.fromJson(stringBuffer.toString(), KpiPolicy.class);
			LOGGER.info("load kpiPolicy : " + filePath);

		} catch (JsonSyntaxException e) {
			LOGGER.error(e);

			LOGGER.info("backup file - kpipolicy.json.backup");
			Path path = Paths.get(filePath);
			backupFile(path);

			LOGGER.info("create new file - kpipolicy.json");
			setKpiPolicy();

		} catch (NoSuchFileException e) {
			LOGGER.error(e);
			LOGGER.info("create new file - kpipolicy.json");
			setKpiPolicy();
			
		} catch (Exception e) {
			LOGGER.error(e);
		}	
	}

	
	public List<File> splitFile(File file, String destDirPath) {
		List<File> result = new ArrayList<>();
		try {
			String srcFilePath = file.getAbsolutePath();
			// For example, "a.json" gives the pattern "a.%d.json", and each piece is numbered into
			// it.
			String splittedFileNameFormat = file.getName().replace(".json", ".%d.json");
			String header = null;
			int capacity = this.capacity * Utils.MEGA_BYTES; // capacity is configured in megabytes

			// The buffer size caps each piece. With capacity 5, the buffer holds 5 × MEGA_BYTES
			// bytes.
			ByteBuffer buffer = ByteBuffer.allocate(capacity);
			result = FileSplitter.splitFileIntoDir(srcFilePath, destDirPath, splittedFileNameFormat, header, buffer);
			// The source is deleted only after a successful split. If the split throws, the method
			// returns an empty list and the source stays.
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return result;
	}

	/**
	 * Takes at most min(file count, period) files. A period of 0 gives an empty list, and any
	 * error returns the files gathered so far.
	 */
	public List<File> getFilteredFiles(int period, final String type) {
		List<File> fileList = new ArrayList<>();

		try {
			String userKpiFolderPath = utils.getUserKPILogFolderPath().toString();
			File dir = new File(userKpiFolderPath);

			FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return utils.validFileName(name, type);
				}
			};
			File[] files = dir.listFiles(filenameFilter);

			if (files != null && files.length > 0) {
				// Reverse natural order of the File paths, so names that sort by date come newest
				// first.
				Arrays.sort(files, Collections.reverseOrder());

				int fileCount = files.length < period ? files.length : period;
				for (int i = 0; i < files.length && fileList.size() < fileCount; i++) {
					// Renaming happens before the SPLITTED check, so the check and the later uses
					// see the new name.
					files[i] = utils.renameFile(files[i]);

					if (!utils.validFileName(files[i].getName(), "SPLITTED")) { // Split
						// Adds split pieces only until the count is reached; the rest stay on disk
						// for later rounds. With period 3 and one file split into 5 pieces, 3 are
						// added and 2 remain. The break exits only the inner loop, and the outer
						// condition then stops the scan.
						List<File> result = splitFile(files[i], userKpiFolderPath);
						for (File file : result) {
							fileList.add(file);
							LOGGER.info("files add - " + file.getName());
							if (fileList.size() >= fileCount) {
								break;
							}
						}
					} else {
						fileList.add(files[i]);
						LOGGER.info("files add - " + files[i].getName());
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return fileList;
	}
}
