package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills sId, text and date from the JSON keys of the same names.
 */
class PartnerMqttMessage extends StandardResponse {
	/**
	 * Client id of the sender
	 */
	@SerializedName("sId")
	String sId;

	/**
	 * Message text
	 */
	@SerializedName("text")
	String text;

	/**
	 * Created Date
	 */
	@SerializedName("date")
	long date;
}
