/*
 * Runs a three-step license activation. createC2V asks the Hasp runtime for host or key data and
 * writes it to a C2V file. createV2CP posts that file and a product key to the EMS bulk-activation
 * endpoint through Curl and writes the returned key to a V2CP file. applyV2CP passes a V2CP file
 * to Hasp.update. Each step stores the path it used in Environments properties so later steps and
 * runs start from it. Callbacks set on the shared instance let a UI pick files, reveal created
 * files and hear results, and a silent flag suppresses the chooser, the browser and success
 * notices.
 */
package jalvazo.com.license.sentinel;

import Aladdin.Hasp;

import jalvazo.com.curl.Curl;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Base64;

public final class SentinelActivator {

	/**
	 * Property keys holding the absolute paths of the last created C2V, created V2CP and applied
	 * V2CP files; getDefaultFile reads them back and the private setters write them.
	 */
	private static final String PROP_CREATED_C2V_PATH = "sentinel_created_c2v_path";
	private static final String PROP_CREATED_V2CP_PATH = "sentinel_created_v2cp_path";
	private static final String PROP_APPLIED_V2CP_PATH = "sentinel_applied_v2cp_path";

	private static final String C2V_FILE_NAME = "nanolabo.c2v";
	private static final String V2CP_FILE_NAME = "nanolabo.v2cp";

	private static final String EMS_API_SUB = "/ems/api/v5/activations/bulkActivate?returnResource=true";
	/**
	 * Built once at class load from SentinelLicense.EMS_URL; this is the endpoint createV2CP posts
	 * to.
	 */
	private static final String EMS_API_URL = new StringBuilder(SentinelLicense.EMS_URL).append(EMS_API_SUB).toString();

	private static SentinelActivator instance = null;

	/**
	 * Creates the instance on first call and returns that same one afterward, so every callback
	 * set below is shared by all callers.
	 */
	public static SentinelActivator getInstance() {
		if (instance == null) {
			instance = new SentinelActivator();
		}

		return instance;
	}

	private SentinelActivator() {
	}

	private FileBrowser fileBrowser = null;

	/**
	 * Receives the newly written file after a non-silent, successful createC2V or createV2CP.
	 */
	@FunctionalInterface
	public static interface FileBrowser {

		public void browseFile(File targetFile);
	}

	public void setFileBrowser(FileBrowser fileBrowser) {
		this.fileBrowser = fileBrowser;
	}

	private FileChooser fileChooser = null;

	/**
	 * Gets the wanted extension (".c2v" or ".v2cp") and the default file getFile picked; its
	 * return value replaces that default outright, so returning null makes the calling step fail.
	 */
	@FunctionalInterface
	public static interface FileChooser {

		public File chooseFile(String extension, File principalFile);
	}

	public void setFileChooser(FileChooser fileChooser) {
		this.fileChooser = fileChooser;
	}

	private EventHandler onCreatedC2V = null;

	/**
	 * Called from the finally blocks with each step's result; skipped only when the step was
	 * silent and succeeded.
	 */
	@FunctionalInterface
	public static interface EventHandler {

		public void handle(boolean success);
	}

	public void setOnCreatedC2V(EventHandler onCreatedC2V) {
		this.onCreatedC2V = onCreatedC2V;
	}

	private EventHandler onCreatedV2CP = null;

	public void setOnCreatedV2CP(EventHandler onCreatedV2CP) {
		this.onCreatedV2CP = onCreatedV2CP;
	}

	private EventHandler onAppliedV2CP = null;

	public void setOnAppliedV2CP(EventHandler onAppliedV2CP) {
		this.onAppliedV2CP = onAppliedV2CP;
	}

	private ConditionHandler onAlreadyKeysAre = null;

	/**
	 * Consulted by createC2V when keys are attached but no running key id is known; true continues
	 * with a host fingerprint C2V, while false or no handler makes createC2V return false.
	 */
	@FunctionalInterface
	public static interface ConditionHandler {

		public boolean handle(boolean silent);
	}

	public void setOnAlreadyKeysAre(ConditionHandler onAlreadyKeysAre) {
		this.onAlreadyKeysAre = onAlreadyKeysAre;
	}

	public String getC2VFileName() {
		return C2V_FILE_NAME;
	}

	public String getV2CPFileName() {
		return V2CP_FILE_NAME;
	}

	/**
	 * Created files must also be writable because they are overwritten; the applied file only
	 * needs to exist.
	 */
	public File getCreatedC2VFile() {
		return this.getDefaultFile(PROP_CREATED_C2V_PATH, C2V_FILE_NAME, true);
	}

	public File getCreatedV2CPFile() {
		return this.getDefaultFile(PROP_CREATED_V2CP_PATH, V2CP_FILE_NAME, true);
	}

	public File getAppliedV2CPFile() {
		return this.getDefaultFile(PROP_APPLIED_V2CP_PATH, V2CP_FILE_NAME, false);
	}

	/**
	 * Null or blank paths are ignored, so a caller can never clear a stored path through these
	 * setters.
	 */
	private void setCreatedC2VFile(File file) {
		String path = file == null ? null : file.getAbsolutePath();
		path = path == null ? null : path.trim();

		if (path == null || path.isEmpty()) {
			return;
		}

		Environments.getProp().setProperty(PROP_CREATED_C2V_PATH, path);
	}

	private void setCreatedV2CPFile(File file) {
		String path = file == null ? null : file.getAbsolutePath();
		path = path == null ? null : path.trim();

		if (path == null || path.isEmpty()) {
			return;
		}

		Environments.getProp().setProperty(PROP_CREATED_V2CP_PATH, path);
	}

	private void setAppliedV2CPFile(File file) {
		String path = file == null ? null : file.getAbsolutePath();
		path = path == null ? null : path.trim();

		if (path == null || path.isEmpty()) {
			return;
		}

		Environments.getProp().setProperty(PROP_APPLIED_V2CP_PATH, path);
	}

	/**
	 * Prefers the stored path if it names an existing regular file, writable when requested;
	 * otherwise returns name inside the default directory, a file that may not exist yet. Example:
	 * the stored C2V path points to a deleted file, so the result is C2V_FILE_NAME inside the
	 * license directory.
	 */
	private File getDefaultFile(String prop, String name, boolean writable) {
		if (prop == null || prop.isBlank()) {
			return null;
		}

		if (name == null || name.isBlank()) {
			return null;
		}

		File file = null;

		String path = Environments.getProp().getProperty(prop, null);
		path = path == null ? null : path.trim();

		if (path != null && !path.isEmpty()) {
			file = new File(path);

			try {
				// Any exception from these checks, such as a SecurityException, is treated as an
				// unusable stored path.
				if (!file.isFile()) {
					file = null;

				} else if (writable && !Files.isWritable(file.toPath())) {
					file = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}
		}

		if (file == null) {
			File directory = this.getDefaultDirectory(writable);

			if (directory != null) {
				file = new File(directory, name);
			}
		}

		return file;
	}

	/**
	 * Uses a "license" folder under the macOS application support directory, or one relative to
	 * the working directory elsewhere. The folder must already exist, and be writable when asked,
	 * else the method falls back to Environments.getSystemPathRegular, which is not checked.
	 */
	private File getDefaultDirectory(boolean writable) {
		File directory = null;

		if (Environments.isMac()) {
			directory = Environments.getMacOS().getApplicationSupportDirectory("license");

		} else {
			directory = new File("license");
		}

		if (directory != null) {
			try {
				if (!directory.isDirectory()) {
					directory = null;

				} else if (writable && !Files.isWritable(directory.toPath())) {
					directory = null;
				}

				if (directory != null) {
					directory = directory.getAbsoluteFile();
				}

			} catch (Exception e) {
				e.printStackTrace();
				directory = null;
			}
		}

		if (directory == null) {
			String systemPath = Environments.getSystemPathRegular();

			if (systemPath != null && !systemPath.isBlank()) {
				directory = new File(systemPath);
			}
		}

		return directory;
	}

	public boolean createC2V() {
		return this.createC2V(false);
	}

	/**
	 * Returns false without writing anything whenever Hasp reports a nonzero status, returns no
	 * text, or the user declines via the condition handler.
	 */
	public boolean createC2V(boolean silent) {
		boolean succeeded = false;
		File c2vFile = null;

		try {
			String scope = null;
			String format = null;

			// Takes the key manager from the active license when it is a Sentinel license,
			// otherwise a fresh SentinelKeyManager, only to count attached keys.
			SentinelLicense license = License.getInstance().asSentinel();
			SentinelKeyManager keyManager = license == null ? null : license.getKeyManager();

			if (keyManager == null) {
				keyManager = new SentinelKeyManager();
			}

			String keyId = null;
			if (keyManager.numSentinelKeys() > 0) {
				SentinelKey sentinelKey = license == null ? null : license.getRunningKey();
				keyId = sentinelKey == null ? null : sentinelKey.getHaspId();
				keyId = keyId == null ? null : keyId.trim();

				if (keyId == null || keyId.isEmpty()) {
					if (onAlreadyKeysAre == null || !onAlreadyKeysAre.handle(silent)) {
						return false;
					}
				}
			}

			// Without a key id, the local license manager is asked for a host fingerprint; with a
			// running key's id, update info for that key is requested, so the C2V targets that
			// key.
			if (keyId == null || keyId.isEmpty()) {
				scope = new StringBuilder() //
						.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>") //
						.append("<haspscope>") //
						.append("    <license_manager hostname=\"localhost\" />") //
						.append("</haspscope>") //
						.toString();
				format = "<haspformat format=\"host_fingerprint\"/>";

			} else {
				scope = new StringBuilder() //
						.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>") //
						.append("<haspscope>") //
						.append("    <hasp id=\"").append(keyId).append("\" />") //
						.append("</haspscope>") //
						.toString();
				format = "<haspformat format=\"updateinfo\"/>";
			}

			String info = null;
			Integer status = null;
			try {
				// Catching Throwable, Errors included, leaves status null, which is then treated
				// as failure.
				Hasp hasp = new Hasp(0L);
				info = hasp.getInfo(scope, format, SentinelLicense.VENDOR_CODE);
				status = hasp.getLastError();

			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (status == null) {
				return false;

			} else if (status.intValue() != 0x00) {
				System.out.println("[License] getInfo to create nanolabo.c2v failed. HaspStatus code is " + status);
				return false;
			}

			if (info == null || info.isBlank()) {
				return false;
			}

			// The path is stored only after a successful write, so a failed write keeps the
			// earlier stored path.
			c2vFile = this.getCreatedC2VFile();
			if (c2vFile != null) {
				succeeded = this.writeFile(c2vFile, info);
				if (succeeded) {
					this.setCreatedC2VFile(c2vFile);
				}
			}

		} finally {
			// The finally also runs on the early returns above, so onCreatedC2V hears about every
			// failure; success is reported unless silent.
			if (!silent || !succeeded) {
				if (onCreatedC2V != null) {
					onCreatedC2V.handle(succeeded);
				}
			}
		}

		if (!silent) {
			if (succeeded && c2vFile != null && fileBrowser != null) {
				fileBrowser.browseFile(c2vFile);
			}
		}

		return succeeded;
	}

	public boolean createV2CP(String pkId) {
		return this.createV2CP(pkId, false);
	}

	/**
	 * A blank pkId returns false before the try, so onCreatedV2CP is not called in that case.
	 */
	public boolean createV2CP(String pkId, boolean silent) {
		if (pkId == null || pkId.isBlank()) {
			return false;
		}

		boolean succeeded = false;
		File v2cpFile = null;

		try {
			// In non-silent mode the chooser decides which C2V is sent; silent mode uses the
			// created or default C2V file.
			File c2vFile = this.getFile(silent, ".c2v", this.getCreatedC2VFile());

			try {
				if (c2vFile == null || !c2vFile.isFile()) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// Basic authentication with the literal user name "pkId" and the pkId value as
			// password, encoded with the platform default charset.
			String credential = new StringBuilder().append("pkId:").append(pkId).toString();
			String encodedCredential = Base64.getEncoder().encodeToString(credential.getBytes());

			Curl curl = new Curl(EMS_API_URL);
			curl.setHidingBody(true);
			curl.addHeader("Content-Type: application/xml");
			curl.addHeader(new StringBuilder().append("Authorization: Basic ").append(encodedCredential).toString());
			curl.addOptions("-X", "POST");
			curl.addOptions("-d", this.convertToXML(pkId, c2vFile));

			// The key field of the parsed JSON reply is written verbatim as the V2CP file; a null
			// reply or blank key fails.
			ActivationResponse response = this.executeCurl(curl);
			String key = response == null ? null : response.getKey();

			if (key == null || key.isBlank()) {
				System.out.println("[License] Activation of nanolabo.v2cp failed.");
				return false;
			}

			v2cpFile = this.getCreatedV2CPFile();
			if (v2cpFile != null) {
				succeeded = this.writeFile(v2cpFile, key);
				if (succeeded) {
					this.setCreatedV2CPFile(v2cpFile);
				}
			}

		} finally {
			if (!silent || !succeeded) {
				if (onCreatedV2CP != null) {
					onCreatedV2CP.handle(succeeded);
				}
			}
		}

		if (!silent) {
			if (succeeded && v2cpFile != null && fileBrowser != null) {
				fileBrowser.browseFile(v2cpFile);
			}
		}

		return succeeded;
	}

	public boolean applyV2CP() {
		return this.applyV2CP(false);
	}

	/**
	 * Loads a V2CP file and applies it through Hasp; the stored applied path changes only on
	 * success.
	 */
	public boolean applyV2CP(boolean silent) {
		boolean succeeded = false;

		try {
			// Candidates in order: the created V2CP, then the last applied one; the first that
			// exists is chosen.
			File v2cpFile = this.getFile(silent, ".v2cp", this.getCreatedV2CPFile(),
					this.getAppliedV2CPFile());

			try {
				if (v2cpFile == null || !v2cpFile.isFile()) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			String v2cpStr = this.readFile(v2cpFile);
			if (v2cpStr == null || v2cpStr.isBlank()) {
				return false;
			}

			Integer status = null;
			try {
				Hasp hasp = new Hasp(0L);
				hasp.update(v2cpStr);
				status = hasp.getLastError();

			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (status == null) {
				return false;

			} else if (status.intValue() == 0x00) {
				succeeded = true;

			} else if (status.intValue() == 0x41) {
				succeeded = true;
				System.out.println("[License] the license file has been already applied.");

			} else {
				System.out.println(
						"[License] hasp.update failed when applying license. HaspStatus code is " + status);
			}

			if (succeeded) {
				this.setAppliedV2CPFile(v2cpFile);
			}

			// The finally still runs after this return and sees the final value of succeeded.
			return succeeded;

		} finally {
			if (!silent || !succeeded) {
				if (onAppliedV2CP != null) {
					onAppliedV2CP.handle(succeeded);
				}
			}
		}
	}

	/**
	 * Returns the first candidate that is an existing file, or the first candidate if none exist.
	 * Example: created file missing, applied file present, so the applied file is returned, or
	 * offered to the chooser when not silent.
	 */
	private File getFile(boolean silent, String extension, File... files) {
		File principalFile = null;

		if (files != null && files.length > 0) {
			principalFile = files[0];

			for (File file : files) {
				boolean existed = false;

				try {
					if (file != null && file.isFile()) {
						existed = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					existed = false;
				}

				if (existed) {
					principalFile = file;
					break;
				}
			}
		}

		if (!silent && fileChooser != null) {
			return fileChooser.chooseFile(extension, principalFile);
		}

		return principalFile;
	}

	/**
	 * Refuses blank content and overwrites the file in the platform default charset; a failed
	 * close also returns false, since buffered text is written only then.
	 */
	private boolean writeFile(File file, String content) {
		if (file == null) {
			return false;
		}

		if (content == null || content.isBlank()) {
			return false;
		}

		Writer writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(content);

		} catch (IOException e) {
			e.printStackTrace();
			return false;

		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * readLine drops line terminators, so lines are joined with nothing between them; an empty
	 * file or an IO error yields null.
	 */
	private String readFile(File file) {
		BufferedReader reader = null;
		StringBuilder strBuilder = new StringBuilder();

		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (strBuilder.length() < 1) {
			return null;
		}

		return strBuilder.toString();
	}

	/**
	 * Parses the Curl output stream as JSON into ActivationResponse; a null stream, malformed JSON
	 * or any other exception yields null.
	 */
	private ActivationResponse executeCurl(Curl curl) {
		if (curl == null) {
			return null;
		}

		Reader reader = null;
		ActivationResponse response = null;
		try {
			InputStream input = curl.getInputStream();
			input = input == null ? null : new BufferedInputStream(input);

			if (input == null) {
				throw new IOException("input is null.");
			}

			reader = new InputStreamReader(input);
			Gson gson = new Gson();
			response = gson.fromJson(reader, ActivationResponse.class);

		} catch (Exception e) {
			e.printStackTrace();
			return null;

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	/**
	 * Flattens the C2V text to one line and embeds it in CDATA inside a bulkActivation request for
	 * one activation of pkId; returns null if pkId is blank or the C2V is missing or empty.
	 */
	private String convertToXML(String pkId, File c2vFile) {
		if (pkId == null || pkId.isBlank()) {
			return null;
		}

		if (c2vFile == null) {
			return null;
		}

		String c2vStr = this.readFile(c2vFile);
		if (c2vStr == null || c2vStr.isBlank()) {
			return null;
		}

		c2vStr = c2vStr.replace("\t", "");

		// on Windows the body is passed as one quoted argument, so inner quotes are escaped
		if (Environments.isWindows()) {
			c2vStr = c2vStr.replace("\"", "\\\"");
		}

		c2vStr = c2vStr.replace(System.lineSeparator(), "");

		String quotation = null;
		// The outer quotes pair with the escaped inner quotes above so the whole body stays one
		// argument on Windows.
		if (Environments.isWindows()) {
			quotation = "\"";

		} else {
			quotation = "";
		}

		return new StringBuilder() //
				.append(quotation) //
				.append("<bulkActivation>") //
				.append("<activationProductKeys>") //
				.append("<activationProductKey>") //
				.append("<activationQuantity>1</activationQuantity>") //
				.append("<pkId>").append(pkId).append("</pkId>") //
				.append("</activationProductKey>") //
				.append("</activationProductKeys>") //
				.append("<extnLDK>") //
				.append("<C2V>") //
				.append("<![CDATA[").append(c2vStr).append("]]>") //
				.append("</C2V>") //
				.append("</extnLDK>") //
				.append("</bulkActivation>") //
				.append(quotation) //
				.toString();
	}

}
