/*
 * A general connection plus an api key, reported as TYPE_PARTNER so that stored rows and listings
 * tell the two kinds apart. Everything else is inherited from GeneralMqttConnection.
 */
package so.partner.lib.android.mqtt;

/**
 * Connection made by MqttManager.connect: a general connection that also holds the partner's api key.
 */
class PartnerMqttConnection extends GeneralMqttConnection {
	
	private final String API_KEY;
	
	PartnerMqttConnection(String appId, String brokerServerUri, String apiKey, String clientId, String[] topicFilters, int aliveInterval) {
		super(appId, brokerServerUri, clientId, topicFilters, aliveInterval);
		API_KEY = apiKey;
	}
	
	@Override
	public String getApiKey() {
		return API_KEY;
	}
	
	@Override
	public String getConnectionType() {
		return MqttConnection.TYPE_PARTNER;
	}
	
}
