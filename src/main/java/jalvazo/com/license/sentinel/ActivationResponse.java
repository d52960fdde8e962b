/*
 * Holds the single key field of the JSON reply. A reply without that field leaves it null.
 */
package jalvazo.com.license.sentinel;

/**
 * The Sentinel EMS server's reply to an activation, as Gson reads it.
 */
public class ActivationResponse {

	private String key;

	/**
	 * Returns the V2CP that the server made, or null when it made none.
	 */
	public String getKey() {
		return this.key;
	}

}
