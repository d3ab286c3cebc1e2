/*
 * Holds an upgrade warning message in three language variants, parsed from a JSON array string. It
 * returns the variant that matches the device's default locale.
 */
package app.upgrade;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;

import log.Logger;

public class UpgradeWarnData {

	public String rawData = null;
	public String cnText = null;
	public String twText = null;
	public String defaultText = null;


	public String getRawData() {
		return rawData;
	}

	public void setData(String jsonText) {
		Logger.i("mspl", "DebugUpgradeWarnData setData:" + jsonText);
		rawData = jsonText;
		// All texts are cleared first, so empty input, an array shorter than three or a failed
		// parse leaves getText returning null, while rawData still keeps the input.
		cnText = null;
		twText = null;
		defaultText = null;

		if (TextUtils.isEmpty(jsonText)) {
			return;
		}

		try {
			// Array order: [0] zh-CN text, [1] default text, [2] zh-TW text
			JSONArray array = new JSONArray(jsonText);
			if (array.length() >= 3) {
				cnText = array.getString(0);
				defaultText = array.getString(1);
				twText = array.getString(2);
			}
		} catch (Throwable e) {
			Logger.e(e);
		}
	}

	public String getText() {
		Locale locale = Locale.getDefault();
		String theLang = locale.getLanguage();
		String theCountry = locale.getCountry();
		// zh-CN gives cnText and zh-TW gives twText; any other locale, such as zh-HK or en-US,
		// gets defaultText.
		return TextUtils.equals(theLang, "zh") && TextUtils.equals(theCountry, "CN") ? cnText : TextUtils.equals(theLang, "zh") && TextUtils.equals(theCountry, "TW") ? twText : defaultText;
	}
}
