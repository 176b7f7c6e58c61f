/*
 * Carries a vehicle record with its position and a distance value, and flattens it into a map
 * keyed by field name.
 */
package carinfo.cjspd.com.carinfo.bean;

import java.util.HashMap;
import java.util.Map;

public class SysVehicle {

    public String key1;
    public String createBy;// 创建人
    public String createDate;// 创建日期
    public String updateBy;// 更新人
    public String updateDate;// 更新日期
    public String delFlag;// 删除标志
    public String id;// ID
    public String vehicleNo;// 车牌号
    public String driverNoMain;// 主司机编号
    public String officeId;// 归属机构
    public String driverTelMain;// 主司机电话
    public double latitude;
    public double lontitude;
    public int distance; // 到任务的距离

    /**
     * Only the string fields are set here; latitude, lontitude and distance keep Java's default of
     * 0, so a vehicle with no position given reads as 0.0, 0.0.
     */
    public SysVehicle() {
        key1 = "";
        createBy = "";
        createDate = "";
        updateBy = "";
        updateDate = "";
        delFlag = "";
        id = "";
        vehicleNo = "";
        driverNoMain = "";
        officeId = "";
        driverTelMain = "";
    }

    /**
     * Returns a new map that holds every field under its own name plus the fixed dispatchNo and
     * taskNo entries, 16 entries in all; the numeric fields are boxed to Double and Integer.
     */
    public Map<String, Object> convertToMap() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("createBy", createBy);
        result.put("createDate", createDate);
        result.put("updateDate", updateDate);

        // A vehicle belongs to no dispatch or task, so both entries are empty.
        result.put("dispatchNo", "");
        result.put("taskNo", "");

        result.put("id", id);
        result.put("vehicleNo", vehicleNo);
        result.put("key1", key1);
        result.put("updateBy", updateBy);
        result.put("delFlag", delFlag);
        result.put("driverNoMain", driverNoMain);
        result.put("officeId", officeId);
        result.put("driverTelMain", driverTelMain);
        result.put("latitude",latitude);
        result.put("lontitude",lontitude);
        result.put("distance",distance);
        return result;
    }

}
