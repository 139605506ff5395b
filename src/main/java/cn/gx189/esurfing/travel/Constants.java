package cn.gx189.esurfing.travel;

/**
 * App-wide constants.
 */
public class Constants {

	/**
	 * Member id and talk group id of the chat assistant.
	 */
	public static final long ASSISTAN_ID = 1;

	/**
	 * Folder under the external storage for voice recordings.
	 */
	public static final String CACHE_DIR_NAME = "travel";

	/**
	 * Prefixes of the QR codes and share links; the channel or group id is appended.
	 */
	public static final String QR_CHANNLE_URL = "http://travel.example/qr/channel/";
	public static final String QR_GROUP_URL = "http://travel.example/qr/group/";

	public static final String APP_USE_HELP = "http://travel.example/help.html";
	public static final String URL_GRADE_APP_STORE = "http://travel.example/grade.html";
}
