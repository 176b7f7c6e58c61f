/*
 * Holds one transport task with its goods, logs and feedbacks, and derives display values from
 * taskStatus, distributionType and sourceSystem. These include a stage number, status and button
 * labels, an appointment label, which number to show and whether actions are hidden. convertToMap
 * flattens the task, and each child list through its own converter, into nested string-keyed maps;
 * OrderDispatch calls it with -1 to include every child. Status checks are exact, case-sensitive
 * matches, and unknown values fall to a default branch rather than failing.
 */
package carinfo.cjspd.com.carinfo.bean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderTask {
    /**
     * Stage codes 1, 2 and 3 returned by currentTaskStatus; the same values are declared in
     * OrderDispatch and OrderGoods.
     */
    public static int TASK_STATUS_DELIVER = 1;
    public static int TASK_STATUS_SIGN = 2;
    public static int TASK_STATUS_FEEKBACK = 3;

    /**
     * Two order-type strings that match the TASK and DISPATCH values noted on
     * OrderFeedback.orderType.
     */
    public static String OrderTask_DISPATCH = "DISPATCH";
    public static String OrderTask_TASK = "TASK";

    public String createBy = "";
    public String createDate = "";
    public String updateDate = "";
    public String delFlag = "";
    public String id = "";
    public String dispatchNo = "";
    public String taskNo = "";
    /**
     * Every status method below reads this field, so setting it changes the stage, the labels and
     * the hidden-action result together.
     */
    public String taskStatus = "";
    public String transType = "";
    public String distributionType = "";
    public String custNo = "";
    public String orderNo = "";
    public String pol = "";
    public String polName = "";
    public String polAdress = "";
    public String pod = "";
    public String podName = "";
    public String podAdress = "";
    /**
     * The only string field with no default, so it stays null until set and goes into the map as
     * null.
     */
    public String acceptDate;
    public String custName = "";
    public String operationBase = "";
    public String operationBaseName = "";
    public String pickupName = "";
    public String pickupTel = "";
    public String pickupAddress = "";
    public String consigneeName = "";
    public String consigneeAddress = "";
    public String consigneeTel = "";
    /**
     * Numbers are stored as int and double here and converted with String.valueOf in convertToMap.
     */
    public int grossPackages = 0;
    public int grossWeight = 0;
    public double grossCube = 0;
    public String fromProvinceCode = "";
    public String fromProvinceName = "";
    public String fromCityCode = "";
    public String fromCityName = "";
    public String fromDistrictCode = "";
    public String fromDistrictName = "";
    public String toProvinceCode = "";
    public String toProvinceName = "";
    public String toCityCode = "";
    public String toCityName = "";
    public String toDistrictCode = "";
    public String toDistrictName = "";
    public String interceptStatus = "";
    public String sourceSystem = "";
    public String targetSystem = "";

    /**
     * All three lists start empty. With an index other than -1, convertToMap reads the same
     * position from each of them.
     */
    public List<OrderGoods> orderGoodsList = new ArrayList<>();
    public List<OrderLog> orderLogs = new ArrayList<>();
    public List<OrderFeedback> orderFeedbacks = new ArrayList<>();

    /**
     * Rounds to two decimal places for display, e.g. 3.456 gives "3.46" and 0 gives "0.00";
     * convertToMap sends the unrounded value instead.
     */
    public String getGrossCube()
    {
        DecimalFormat df = new DecimalFormat("0.00");
        return  df.format(grossCube);
    }

    /**
     * DISPATCH or ACCEPT gives 1, and DELIVER or ARRIVE gives 2. Anything else, including "" or an
     * unknown value, gives 3, and checkHiddenAction relies on this.
     */
    public int currentTaskStatus()
    {
        if ("DISPATCH".equals(taskStatus) || "ACCEPT".equals(taskStatus)) {
            return TASK_STATUS_DELIVER;
        } else if ("DELIVER".equals(taskStatus) || "ARRIVE".equals(taskStatus)) {
            return TASK_STATUS_SIGN;
        } else {
            return TASK_STATUS_FEEKBACK;
        }
    }

    /**
     * The two waiting labels follow the same grouping as currentTaskStatus. Only SIGN and
     * INTERCEPT get labels of their own, so RECEIPT, RECEIPT_SPD and unknown values all give "".
     */
    public String getTaskStatusName() {
        if ("DISPATCH".equals(taskStatus) || "ACCEPT".equals(taskStatus)) {
            return "待发车";
        } else if ("DELIVER".equals(taskStatus) || "ARRIVE".equals(taskStatus)) {
            return "待签收";
        } else if ("SIGN".equals(taskStatus)) {
            return "已签收";
        } else if ("INTERCEPT".equals(taskStatus)) {
            return "已拦截";
        } else {
            return "";
        }
    }
    /**
     * distributionType "10" or "20" shows orderNo; any other type, e.g. "30", shows taskNo.
     * distributionType must not be null, since equals is called on it.
     */
    public String getShowNo()
    {
        if (distributionType.equals("10") || distributionType.equals("20")) {
            return orderNo;
        }
        return taskNo;
    }

    /**
     * Gives the pickup appointment label in stage 1, the delivery appointment label in stage 2,
     * and "" for finished or unknown statuses; the last two branches return the same value.
     */
    public String getRevertName()
    {
        if ("DISPATCH".equals(taskStatus) || "ACCEPT".equals(taskStatus)) {
            return "提货预约";
        } else if ("DELIVER".equals(taskStatus) || "ARRIVE".equals(taskStatus)) {
            return "送货预约";
        } else if ("SIGN".equals(taskStatus) || "RECEIPT".equals(taskStatus) || "RECEIPT_SPD".equals(taskStatus) || "INTERCEPT".equals(taskStatus)) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * True in three cases: source JLP with type 10 still in stage 1, source SPD with type 40 still
     * in stage 1, or a finished status (SIGN, RECEIPT, RECEIPT_SPD, INTERCEPT). Example: JLP, type
     * 10 and status ARRIVE give stage 2, so the result is false. sourceSystem and distributionType
     * must not be null.
     */
    public boolean checkHiddenAction()
    {
        if( sourceSystem.equals("JLP") && distributionType.equals("10") && currentTaskStatus() == TASK_STATUS_DELIVER) {
            return true;
        } else if(sourceSystem.equals("SPD") && distributionType.equals("40") && currentTaskStatus() == TASK_STATUS_DELIVER) {
            return  true;
        } else if ("SIGN".equals(taskStatus) || "RECEIPT".equals(taskStatus) || "RECEIPT_SPD".equals(taskStatus) || "INTERCEPT".equals(taskStatus)) {
            return true;
        } else {
            return  false;
        }
    }

    /**
     * Returns false for every task, whatever its fields hold.
     */
    public boolean allowModifyGodsNumber()
    {
        return false;
    }


    /**
     * Same mapping as OrderDispatch.getDispatchButtonName, but read from taskStatus. An empty or
     * unknown status gives "", even though currentTaskStatus reports stage 3 for it.
     */
    public String getDispatchButtonName() {
        if ("DISPATCH".equals(taskStatus) || "ACCEPT".equals(taskStatus)) {
            return "发车";
        } else if ("DELIVER".equals(taskStatus) || "ARRIVE".equals(taskStatus)) {
            return "签收";
        } else if ("SIGN".equals(taskStatus) || "RECEIPT".equals(taskStatus) || "RECEIPT_SPD".equals(taskStatus) || "INTERCEPT".equals(taskStatus)) {
            return "反馈";
        } else {
            return "";
        }
    }


    /**
     * Null or empty gives ""; otherwise surrounding whitespace is removed, so " 123 " gives "123"
     * and a blank "  " trims to "".
     */
    public String getTrimPickupTel()
    {
        if (this.pickupTel != null && this.pickupTel.length() > 0) {
            return this.pickupTel.trim();
        } else {
            return "";
        }
    }
    /**
     * Applies the same rule as getTrimPickupTel, to consigneeTel.
     */
    public String getTrimConsigneeTel() {
        if (consigneeTel != null && consigneeTel.length() > 0) {
            return consigneeTel.trim();
        } else {
            return "";
        }
    }

    /**
     * An index of -1 includes every goods entry, log and feedback. Any other index picks that
     * position from all three lists, so each must have more than index entries or get throws
     * IndexOutOfBoundsException. The null checks only skip null elements.
     */
    public Map<String, Object> convertToMap(int index) {
        Map<String, Object> map = new HashMap<>();
        map.put("createBy", createBy);
        map.put("createDate", createDate);
        map.put("updateDate", updateDate);
        map.put("dispatchNo", dispatchNo);
        map.put("taskNo", taskNo);
        map.put("id", id);
        map.put("taskStatus", taskStatus);


        map.put("transType", transType);
        map.put("distributionType", distributionType);
        map.put("custNo", custNo);
        map.put("orderNo", orderNo);

        map.put("pol", pol);
        map.put("polName", polName);
        
        map.put("polAdress", polAdress);
        map.put("pod", pod);

        map.put("podName", podName);
        map.put("podAdress", podAdress);
        map.put("acceptDate", acceptDate);
        map.put("custName", custName);
        map.put("operationBase", operationBase);
        map.put("operationBaseName", operationBaseName);
        map.put("pickupName", pickupName);
        map.put("pickupTel", pickupTel);
        
        
        map.put("pickupAddress", pickupAddress);
        map.put("consigneeName", consigneeName);
        map.put("consigneeAddress", consigneeAddress);
        map.put("consigneeTel", consigneeTel);
        // Numbers become text, e.g. 12 becomes "12"; grossCube is written as raw double text, not
        // through getGrossCube.
        map.put("grossPackages", String.valueOf(grossPackages));
        map.put("grossWeight", String.valueOf(grossWeight));

        map.put("grossCube", String.valueOf(grossCube));
        map.put("fromProvinceCode", fromProvinceCode);
        map.put("fromProvinceName", fromProvinceName);
        map.put("fromCityCode", fromCityCode);
       
        map.put("fromCityName", fromCityName);
        map.put("fromDistrictCode", fromDistrictCode);
        map.put("fromDistrictName", fromDistrictName);
        map.put("toProvinceCode", toProvinceCode);
       
        map.put("toProvinceName", toProvinceName);
        map.put("toCityCode", toCityCode);
        map.put("toCityName", toCityName);
        map.put("toDistrictCode", toDistrictCode);
       
        map.put("toDistrictName", toDistrictName);
        map.put("interceptStatus", interceptStatus);
        map.put("sourceSystem", sourceSystem);
        map.put("targetSystem", targetSystem);

        List<Map<String, Object>>goodsList = new ArrayList();
        if (index == -1) {
            for (int i = 0; i < orderGoodsList.size(); i ++) {
                OrderGoods orderGoods = orderGoodsList.get(i);
                goodsList.add(orderGoods.convertToMap());
            }
        } else {
            OrderGoods orderGoods = orderGoodsList.get(index);
            if (orderGoods != null) {
                goodsList.add(orderGoods.convertToMap());
            }
        }
        map.put("orderGoodsList", goodsList);


        // Logs are flattened with OrderLog.convertToMap, which leaves out some of their fields,
        // such as dispatchNo and address.
        List<Map<String, Object>>modelLogs = new ArrayList();
        if (index == -1) {
            for (int i = 0; i < orderLogs.size(); i++) {
                OrderLog modelLog = orderLogs.get(i);
                modelLogs.add(modelLog.convertToMap());
            }
        } else {
            OrderLog modelLog = orderLogs.get(index);
            if (modelLog != null) {
                modelLogs.add(modelLog.convertToMap());
            }
        }
        map.put("orderLogs", modelLogs);

        // Feedbacks go through convert2Map, which does not include their attachments.
        List<Map<String, Object>> modelFeedbacks = new ArrayList();
        if (index == -1) {
            for (int i = 0; i < orderFeedbacks.size(); i ++) {
                OrderFeedback modelFeedback = orderFeedbacks.get(i);
                modelFeedbacks.add(modelFeedback.convert2Map());
            }
        } else {
            OrderFeedback modelFeedback = orderFeedbacks.get(index);
            if (modelFeedback != null) {
                modelFeedbacks.add(modelFeedback.convert2Map());
            }
        }
        map.put("orderFeedbacks", modelFeedbacks);
        return map;
    }

}
