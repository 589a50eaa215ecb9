/*
 * Holds a host, a push id for it and whether the update was done, and converts to and from a
 * JSONObject with the keys host, handlePushId and alreadyUpdated.
 */
package app.payment;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIdUpdateRecord
{
	private String host;
	private String handlePushId;
	private boolean alreadyUpdated = false;

	public PushIdUpdateRecord(String host) {
		this.host = host;
	}

	public String getHandlePushId() {
		return handlePushId;
	}

	public boolean isAlreadyUpdated() {
		return alreadyUpdated;
	}

	public void setAlreadyUpdated(boolean alreadyUpdated) {
		this.alreadyUpdated = alreadyUpdated;
	}

	public void setHandlePushId(String handlePushId) {
		this.handlePushId = handlePushId;
	}

	public JSONObject toJson() throws JSONException {

		JSONObject jo = new JSONObject();
		// JSONObject.put with a null value removes the key, so a null host or handlePushId is left
		// out, and the JSON constructor then throws at getString.
		jo.put("host", host);
		jo.put("handlePushId", handlePushId);
		jo.put("alreadyUpdated", alreadyUpdated);

		return jo;
	}

	public PushIdUpdateRecord(JSONObject jo) throws JSONException {
		host = jo.getString("host");
		handlePushId = jo.getString("handlePushId");
		alreadyUpdated = jo.getBoolean("alreadyUpdated");
	}

}
