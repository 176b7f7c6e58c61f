/*
 * Holds one launch-screen ad record as parsed from the server and stored in preferences. It turns
 * the relative file path into a full download URL and flattens every field into a string map, with
 * nulls replaced by empty strings.
 */
package carinfo.cjspd.com.carinfo.ad;

import carinfo.cjspd.com.carinfo.utility.HttpUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AdEntity implements Serializable {


	/**
	 * Returns an empty string, not null, when no file path is set, so callers can check the length
	 * instead.
	 */
	public String getAdDownloadUrl() {
		String result = "";
		if (filepath != null && filepath.length() > 0)
			result = HttpUtil.getSerVerHost() + filepath;
		return result;
	}

	private static final long serialVersionUID = 1L;
	public String id;
	public boolean isNewRecord;
	public String createDate;
	public String updateDate;
	public String system;
	public String filepath;
	public String key1;

	public String getAdUrl() {
		return key1;
	}

	public Map<String, Object> adEntiry2Map() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("id", id != null ? id : "");
		// The boolean is stored as its text form, "true" or "false", so every value in the map is
		// a string.
		paramsMap.put("isNewRecord", String.valueOf(isNewRecord));
		paramsMap.put("createDate", createDate != null ? createDate : "");
		paramsMap.put("updateDate", updateDate != null ? updateDate : "");
		paramsMap.put("system", system != null ? system : "");
		paramsMap.put("filepath", filepath != null ? filepath : "");
		paramsMap.put("key1", key1 != null ? key1 : "");
		return paramsMap;
	}
}
