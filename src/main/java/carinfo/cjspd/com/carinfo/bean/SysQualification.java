/*
 * Holds a qualification record of personal, vehicle and picture-reference fields. The constructor
 * starts every field at an empty string or zero, so no field is null after construction.
 * convertToMap copies each field into a new HashMap under a key equal to the field name, and
 * getStatusString turns the status code into a display label.
 */
package carinfo.cjspd.com.carinfo.bean;

import java.util.HashMap;
import java.util.Map;

public class SysQualification {

    public String id;
    public String name;
    public String mobile;
    public String vehicleNo;
    public String idcard;
    public String length;
    public String width;
    public String carType;
    public String boardType;
    public float maxWeight;
    public float maxVolume;
    public String owner;
    public String xszRegDate;
    public String picSfzA;
    public String picSfzB;
    public String picJsz;
    public String picXsz;
    public String picBx;
    public String inviteCode;
    public String remarks;
    public String status;

    /**
     * Every field is set here, so a record that is never given data still converts to a map of
     * empty strings and 0.0 values rather than nulls.
     */
    public SysQualification() {
        id = "";
        name = "";
        mobile = "";
        vehicleNo = "";
        idcard = "";
        length = "";
        width = "";
        carType = "";
        boardType = "";
        maxWeight = 0;
        maxVolume = 0;
        owner = "";
        xszRegDate = "";
        picSfzA = "";
        picSfzB = "";
        picJsz = "";
        picXsz = "";
        picBx = "";
        inviteCode = "";
        status = "";
        remarks = "";
    }

    /**
     * Builds a new HashMap on each call with one entry per field, 21 in all, each under the
     * field's own name; the two float fields are boxed to Float.
     */
    public Map<String, Object> convertToMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("name", name);
        result.put("mobile", mobile);
        result.put("vehicleNo", vehicleNo);
        result.put("idcard", idcard);
        result.put("length", length);
        result.put("width", width);
        result.put("maxWeight", maxWeight);
        result.put("maxVolume", maxVolume);
        result.put("owner", owner);
        result.put("xszRegDate", xszRegDate);
        result.put("picSfzA", picSfzA);
        result.put("picSfzB", picSfzB);
        result.put("picJsz", picJsz);
        result.put("picXsz", picXsz);
        result.put("picBx", picBx);
        result.put("inviteCode", inviteCode);
        result.put("status", status);
        result.put("carType", carType);
        result.put("boardType", boardType);
        result.put("remarks", remarks);

        return result;
    }

    /**
     * 得到认证审核的状态文字描述
     */
    public String getStatusString() {
        // Compares status with "0", "1", "2" and "-1"; any other code, including the empty
        // default, yields the empty label.
        return status.equals("0") ? "待审核" : status.equals("1") ? "审核通过" : status.equals("2") ? "审核失败"
                : status.equals("-1") ? "待上传" : "";
    }

}
