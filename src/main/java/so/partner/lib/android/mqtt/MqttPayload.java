/*
 * Holds the header fields and body of one received message. MqttConnection fills it through the
 * package-private setters, and apps can only read it.
 */
package so.partner.lib.android.mqtt;

import java.io.Serializable;

/**
 * A received message, parsed by MqttConnection.getParsedPayload. Serializable so that it travels
 * in the broadcast Intent to MqttReceiver.
 */
public class MqttPayload implements Serializable {

	/**
	 * A fixed id, so Java serialization does not derive one from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private boolean mSpecialMessage;

	private short mTextType;

	private boolean mMine;

	private long mSendDate;

	/**
	 * The header's key as text: a key of 42 in the header gives "42".
	 */
	private String mMessageKey;

	/**
	 * The body after the 17-byte header. The getter returns this same array.
	 */
	private byte[] mMessage;

	public boolean isSpecialMessage() {
		return mSpecialMessage;
	}

	void setSpecialMessage(boolean specialMessage) {
		mSpecialMessage = specialMessage;
	}

	public short getTextType() {
		return mTextType;
	}

	void setTextType(short textType) {
		mTextType = textType;
	}

	public boolean isMine() {
		return mMine;
	}

	void setMine(boolean mine) {
		mMine = mine;
	}

	public long getSendDate() {
		return mSendDate;
	}

	void setSendDate(long sendDate) {
		mSendDate = sendDate;
	}

	public String getMessageKey() {
		return mMessageKey;
	}

	void setMessageKey(String messageKey) {
		mMessageKey = messageKey;
	}

	public byte[] getMessage() {
		return mMessage;
	}

	void setMessage(byte[] message) {
		mMessage = message;
	}
}
