/*
 * Holds one tracking log entry of a task, with position and device fields, and copies part of them
 * into a string-keyed map that OrderTask.convertToMap nests under "orderLogs".
 */
package carinfo.cjspd.com.carinfo.bean;

import java.util.HashMap;
import java.util.Map;

public class OrderLog {
    public String createBy = "";
    public String createDate = "";
    public String remarks = "";
    public String delFlag = "";
    public String id = "";
    public String dispatchNo = "";
    public String taskNo = "";
    public String node = "";
    public String timestamp = "";
    /**
     * Coordinates are kept as strings and passed on without parsing.
     */
    public String latitude = "";
    public String lontitude = "";
    public String address = "";
    public String lbsType = "";
    public String platform = "";
    public String osType = "";
    public String os = "";
    public String version = "";
    public String appId = "";
    public String udid = "";
    public String bundleId = "";

    /**
     * Copies only a subset: dispatchNo, address, os and version are not written. Keys match the
     * field names, including "lontitude".
     */
    public Map<String, Object> convertToMap()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("createBy", createBy);
        map.put("createDate", createDate);
        map.put("remarks", remarks);
        map.put("delFlag", delFlag);
        map.put("taskNo", taskNo);
        map.put("id", id);
        map.put("node", node);
        map.put("timestamp", timestamp);
        map.put("latitude", latitude);
        map.put("lontitude", lontitude);
        map.put("lbsType", lbsType);
        map.put("type", android.R.attr.type);
        map.put("platform", platform);
        map.put("value", android.R.attr.value);
        map.put("appId", appId);
        map.put("udid", udid);
        map.put("bundleId", bundleId);
        map.put("osType", osType);
        return map;
    }


}
