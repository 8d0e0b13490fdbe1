package so.partner.lib.android.mqtt;

/**
 * Base of the JSON messages that the library sends.
 */
class StandardResponse {
}
