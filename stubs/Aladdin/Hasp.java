/*
 * Stand-in for the Sentinel LDK runtime's Java API, with its device and licence manager, which
 * cannot run here. It holds only the members that this library calls. No key is attached unless
 * the system property hasp.standin.keys lists key ids, comma-separated. It makes and accepts no
 * licence: login always fails and update always refuses. Its status numbers are its own.
 */
package Aladdin;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Hasp {

	private static final int STATUS_OK = 0;

	private static final int STATUS_REFUSED = 7;

	private int lastError = STATUS_OK;

	/**
	 * The feature id is dropped in this stub, while the runtime's Hasp keeps it and logs in to
	 * that feature.
	 */
	public Hasp(long feature) {
	}

	/**
	 * Answers the host's fingerprint, or the attached keys' ids, as the format asks.
	 */
	public String getInfo(String scope, String format, String vendorCode) {
		// Scope and vendor code are ignored in this stub, unlike the runtime, which limits the
		// answer to the scope and rejects a wrong vendor code.
		format = format == null ? "" : format;
		this.lastError = STATUS_OK;

		if (format.contains("host_fingerprint")) {
			String host = null;
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				host = "localhost";
			}

			String machine = host + "/" + System.getProperty("os.name") + "/" + System.getProperty("os.arch");
			return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<hasp_info>\n\t<host_fingerprint>"
					+ Base64.getEncoder().encodeToString(machine.getBytes(StandardCharsets.UTF_8))
					+ "</host_fingerprint>\n</hasp_info>\n";
		}

		if (format.contains("name=\"id\"")) {
			StringBuilder info = new StringBuilder("<hasp_info>");
			for (String keyId : System.getProperty("hasp.standin.keys", "").split(",")) {
				if (!keyId.isBlank()) {
					info.append("<hasp id=\"").append(keyId.trim()).append("\"/>");
				}
			}
			return info.append("</hasp_info>").toString();
		}

		this.lastError = STATUS_REFUSED;
		return null;
	}

	public int getLastError() {
		return this.lastError;
	}

	/**
	 * Refuses every update.
	 */
	public void update(String updateData) {
		this.lastError = STATUS_REFUSED;
	}

	/**
	 * Fails every login.
	 */
	public boolean login(String vendorCode) {
		this.lastError = STATUS_REFUSED;
		return false;
	}

	/**
	 * Answers nothing, as no session is ever open.
	 */
	public String getSessionInfo(String format) {
		this.lastError = STATUS_REFUSED;
		return null;
	}

	public void logout() {
		this.lastError = STATUS_REFUSED;
	}

}
