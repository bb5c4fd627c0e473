/*
 * Sends one text message to several numbers in a single form-encoded POST and reports success as a
 * boolean.
 */
package cn.torlezo.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * 短信:向设置项 sms.url 的短信网关发送 HTTP POST(mobile、content)
 */
public class TelUtil {
	private static Logger logger = Logger.getLogger(TelUtil.class);

	public static boolean sendMessage(String[] mobiles, String content) {
		try {
			// Numbers are joined with commas into a single field, and both fields are URL-encoded
			// as UTF-8.
			String body = "mobile=" + URLEncoder.encode(String.join(",", mobiles), "UTF-8") + "&content="
					+ URLEncoder.encode(content, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(SyConstant.getSetting("sms.url")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Connect and read each wait at most 5000 ms, so a stalled gateway fails within
			// seconds.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			int status = conn.getResponseCode();
			conn.disconnect();
			// Only HTTP 200 counts as sent; any other status returns false.
			return status == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			logger.error("短信发送失败", e);
			// Every failure, including a missing sms.url setting, is logged and turned into false
			// instead of being thrown.
			return false;
		}
	}
}
