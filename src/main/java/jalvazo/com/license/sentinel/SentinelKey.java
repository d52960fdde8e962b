/*
 * An unchanging key id that only classes in this package can create.
 */
package jalvazo.com.license.sentinel;

/**
 * A Sentinel key, known by its id.
 */
public class SentinelKey {

	private final String haspId;

	SentinelKey(String haspId) {
		this.haspId = haspId;
	}

	public String getHaspId() {
		return this.haspId;
	}

}
