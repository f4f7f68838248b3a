/*
 * Gson model of a balance entry: its value, a verification flag and who created it and when, with
 * getters only.
 */
package at.torlabex.mobile.model.gson;

public class Balance {

	private int id;
	private float value;
	private boolean verified;
	private long createdAt;
	private String createdBy;

	public boolean isVerified() {
		return verified;
	}

	public float getValue() {
		return value;
	}

	public int getId() {
		return id;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public String getCreatedBy() {
		return createdBy;
	}
}
