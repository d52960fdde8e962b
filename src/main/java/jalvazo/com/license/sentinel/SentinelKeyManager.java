/*
 * Asks the Sentinel runtime for every attached key, with an empty scope and a format that requests
 * only each key's id attribute. It then pulls the ids out of the XML reply with a regular
 * expression rather than an XML parser. SentinelLicense uses the same extraction for session info.
 */
package jalvazo.com.license.sentinel;

import Aladdin.Hasp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Sentinel keys that the runtime sees.
 */
public class SentinelKeyManager {

	private static final String ALL_KEYS_SCOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><haspscope/>";

	private static final String KEY_IDS_FORMAT = new StringBuilder() //
			.append("<haspformat root=\"hasp_info\">") //
			.append("<hasp><attribute name=\"id\" /></hasp>") //
			.append("</haspformat>") //
			.toString();

	/**
	 * Matches only when id is the first attribute after the element name. For example, <hasp
	 * id="1234"/> yields 1234.
	 */
	private static final Pattern KEY_ID = Pattern.compile("<hasp\\s+id=\"([^\"]+)\"");

	public SentinelKeyManager() {
	}

	/**
	 * Asks the runtime now how many keys are attached. It returns 0 when the call fails.
	 */
	public int numSentinelKeys() {
		String info = null;
		Integer status = null;

		try {
			Hasp hasp = new Hasp(0L);
			info = hasp.getInfo(ALL_KEYS_SCOPE, KEY_IDS_FORMAT, SentinelLicense.VENDOR_CODE);
			status = hasp.getLastError();

		} catch (Throwable e) {
			e.printStackTrace();
		}

		// A thrown error leaves status null, so failures and non-zero codes alike count as no
		// keys.
		if (status == null || status.intValue() != 0x00) {
			return 0;
		}

		return findKeyIds(info).size();
	}

	/**
	 * Returns the ids of the keys that the runtime's XML lists, in their order.
	 */
	static List<String> findKeyIds(String info) {
		List<String> keyIds = new ArrayList<>();

		// Null info is matched as empty text, which gives an empty list.
		Matcher matcher = KEY_ID.matcher(info == null ? "" : info);
		while (matcher.find()) {
			keyIds.add(matcher.group(1));
		}

		return keyIds;
	}

}
