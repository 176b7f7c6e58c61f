/*
 * Wraps one order and derives its display text, button labels, icons and sounds from stored codes.
 * orderStatus drives currentStatus, getOrderStatusName, getDispatchButtonName, getRevertName and
 * checkHiddenAction. distributionType drives getShowNo and the distribution label and icon.
 * orderType decides whether orderNo is exposed as a dispatch number or a task number, and the
 * three flag fields pick the hint icon and sound. Every comparison is exact, case-sensitive
 * equality with the literal first, so a null field falls through to the default branch.
 */
package carinfo.cjspd.com.carinfo.bean;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.text.DecimalFormat;

public class ViewOrderInfo {

    /**
     * These are the stage numbers that currentStatus returns; each is chained to the one before,
     * so they come out as 1, 2 and 3.
     */
    public static int TASK_STATUS_DELIVER = 1;
    public static int TASK_STATUS_SIGN = TASK_STATUS_DELIVER + 1;
    public static int TASK_STATUS_FEEKBACK = TASK_STATUS_SIGN + 1;

    public String revertTime = "";
    public String position = "";
    /**
     * 单号类型
     */
    private String orderType = "";
    /**
     * Every string field starts as "", but the trimming setters store null when they are given
     * null, so a field can become null after construction.
     */
    private String logisticsNo = "";
    /**
     * 单号,可能是调度单号,可能是任务号
     */
    private String orderNo = "";
    /**
     * 新的标识
     */
    private String newFlag = "";
    /**
     * 加急标识
     */
    private String urgentFlag = "";
    /**
     * 超时标识
     */
    private String overtimeFlag = "";
    /**
     * 订单总任务数
     */
    private String grossTasks = "";
    /**
     * 订单剩余任务数
     */
    private String remainTasks = "";
    /**
     * 总件数
     */
    private String grossPackages = "";
    /**
     * 重量
     */
    private String grossWeight = "";
    /**
     * 体积
     */
    private String grossCube = "";
    /**
     * 已出库件数
     */
    private String deliverPackages = "";
    /**
     * A段已出库件数
     */
    private String deliverPackagesA = "";
    /**
     * B段已出库件数
     */
    private String deliverPackagesB = "";
    /**
     * 签收件数
     */
    private String signPackages = "";
    /**
     * A段签收件数
     */
    private String signPackagesA = "";
    /**
     * B段签收件数
     */
    private String signPackagesB = "";
    /**
     * 运输模式
     */
    private String distributionType = "";
    /**
     * 起点区域
     */
    private String polFreightAreaName = "";
    /**
     * 目的区域
     */
    private String podFreightAreaName = "";
    /**
     * 订单状态
     */
    private String orderStatus = "";
    /**
     * 车牌号
     */
    private String vehicleNumber = "";
    /**
     * 反馈标识
     */
    public String feedbackFlag = "";


    /**
     * Folds orderStatus into three stages. DISPATCH or ACCEPT gives 1, and DELIVER or ARRIVE gives
     * 2. Every other value falls through to 3, including SIGN, INTERCEPT, unknown codes, "" and
     * null. For example, "ARRIVE" returns TASK_STATUS_SIGN.
     */
    public int currentStatus() {
        if ("DISPATCH".equals(orderStatus) || "ACCEPT".equals(orderStatus))
            return TASK_STATUS_DELIVER;

        if ("DELIVER".equals(orderStatus) || "ARRIVE".equals(orderStatus))
            return TASK_STATUS_SIGN;
        return TASK_STATUS_FEEKBACK;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        // Trimming means a code such as "TASK " still matches the exact test in getTaskNo; null
        // passes through as null.
        this.orderType = orderType == null ? null : orderType.trim();
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo == null ? null : orderNo.trim();
    }

    public String getLogisticsNo() {
        return logisticsNo;
    }

    public void setLogisticsNo(String logisticsNo) {
        this.logisticsNo = logisticsNo == null ? null : logisticsNo.trim();
    }

    public String getNewFlag() {
        return newFlag;
    }

    public void setNewFlag(String newFlag) {
        // The flag setters store their values untrimmed; only the exact string "1" turns a flag on
        // in the hint methods.
        this.newFlag = newFlag;
    }

    public String getUrgentFlag() {
        return urgentFlag;
    }

    public void setUrgentFlag(String urgentFlag) {
        this.urgentFlag = urgentFlag;
    }

    public String getOvertimeFlag() {
        return overtimeFlag;
    }

    public void setOvertimeFlag(String overtimeFlag) {
        this.overtimeFlag = overtimeFlag;
    }

    public String getGrossTasks() {
        return grossTasks;
    }

    public void setGrossTasks(String grossTasks) {
        this.grossTasks = grossTasks;
    }

    public String getRemainTasks() {
        return remainTasks;
    }

    public void setRemainTasks(String remainTasks) {
        this.remainTasks = remainTasks;
    }

    public String getGrossPackages() {
        return grossPackages;
    }

    public void setGrossPackages(String grossPackages) {
        this.grossPackages = grossPackages;
    }

    public String getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(String grossWeight) {
        this.grossWeight = grossWeight;
    }

    public String getGrossCube() {
        // Parses the stored text and formats it with two decimals. For example, "1.5" gives "1.50"
        // and "2" gives "2.00". A cube never given (the default "" or null) shows as "0.00".
        float cube = SpdUtil.isEmpty(grossCube) ? 0 : Float.valueOf(grossCube);
        // The pattern uses the default locale's symbols and HALF_EVEN rounding, so 0.125 formats
        // as "0.12", and some locales print a comma instead of a point. Stored text that is not a
        // number makes Float.valueOf throw NumberFormatException.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(cube);
    }

    public void setGrossCube(String grossCube) {
        this.grossCube = grossCube;
    }

    public String getDeliverPackages() {
        return deliverPackages;
    }

    public void setDeliverPackages(String deliverPackages) {
        this.deliverPackages = deliverPackages;
    }

    public String getDeliverPackagesA() {
        return deliverPackagesA;
    }

    public void setDeliverPackagesA(String deliverPackagesA) {
        this.deliverPackagesA = deliverPackagesA;
    }

    public String getDeliverPackagesB() {
        return deliverPackagesB;
    }

    public void setDeliverPackagesB(String deliverPackagesB) {
        this.deliverPackagesB = deliverPackagesB;
    }

    public String getSignPackages() {
        return signPackages;
    }

    public void setSignPackages(String signPackages) {
        this.signPackages = signPackages;
    }

    public String getSignPackagesA() {
        return signPackagesA;
    }

    public void setSignPackagesA(String signPackagesA) {
        this.signPackagesA = signPackagesA;
    }

    public String getSignPackagesB() {
        return signPackagesB;
    }

    public void setSignPackagesB(String signPackagesB) {
        this.signPackagesB = signPackagesB;
    }

    public String getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(String distributionType) {
        this.distributionType = distributionType == null ? null : distributionType.trim();
    }

    public String getPolFreightAreaName() {
        return polFreightAreaName;
    }

    public void setPolFreightAreaName(String polFreightAreaName) {
        this.polFreightAreaName = polFreightAreaName == null ? null : polFreightAreaName.trim();
    }

    public String getPodFreightAreaName() {
        return podFreightAreaName;
    }

    public void setPodFreightAreaName(String podFreightAreaName) {
        this.podFreightAreaName = podFreightAreaName == null ? null : podFreightAreaName.trim();
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus == null ? null : orderStatus.trim();
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber == null ? null : vehicleNumber.trim();
    }

    /**
     * DISPATCH/ACCEPT and DELIVER/ARRIVE each share one label, matching their pairing in
     * currentStatus; SIGN and INTERCEPT get labels of their own. RECEIPT, RECEIPT_SPD and any
     * other code get the empty label.
     */
    public String getOrderStatusName() {

        if ("DISPATCH".equals(orderStatus) || "ACCEPT".equals(orderStatus)) return "待发车";
        else if ("DELIVER".equals(orderStatus) || "ARRIVE".equals(orderStatus))
            return "待签收";
        else if ("SIGN".equals(orderStatus)) return "已签收";
        else if ("INTERCEPT".equals(orderStatus)) return "已拦截";
        else return "";
    }

    /**
     * Exposes orderNo only when orderType is DISPATCH, so this and getTaskNo never both return a
     * non-empty value. For example, with orderType "TASK" and orderNo "T9", this returns "" and
     * getTaskNo returns "T9".
     */
    public String getDispatchNo() {
        if ("DISPATCH".equals(orderType)) return orderNo;
        else return "";
    }

    public String getTaskNo() {
        if ("TASK".equals(orderType)) return orderNo;
        else return "";
    }

    /**
     * The first two labels follow the same pairs as currentStatus. The group SIGN, RECEIPT,
     * RECEIPT_SPD and INTERCEPT gets the third label, and unknown codes get no label.
     */
    public String getDispatchButtonName() {
        if ("DISPATCH".equals(orderStatus) || "ACCEPT".equals(orderStatus)) return "发车";
        else if ("DELIVER".equals(orderStatus) || "ARRIVE".equals(orderStatus))
            return "签收";
        else if ("SIGN".equals(orderStatus) || "RECEIPT".equals(orderStatus) || "RECEIPT_SPD".equals(orderStatus) || "INTERCEPT".equals(orderStatus))
            return "反馈";
        else return "";
    }

    /**
     * Only the first two status pairs get a label; the explicit branch for the SIGN group returns
     * the same empty string as the default.
     */
    public String getRevertName() {
        if ("DISPATCH".equals(orderStatus) || "ACCEPT".equals(orderStatus)) return "提货预约";
        else if ("DELIVER".equals(orderStatus) || "ARRIVE".equals(orderStatus))
            return "送货预约";
        else if ("SIGN".equals(orderStatus) || "RECEIPT".equals(orderStatus) || "RECEIPT_SPD".equals(orderStatus) || "INTERCEPT".equals(orderStatus))
            return "";
        else return "";
    }

    public boolean checkHiddenAction() {
        // True for exactly the four statuses that make getDispatchButtonName return its third
        // label and getRevertName return the empty string.
        return "SIGN".equals(orderStatus) || "RECEIPT".equals(orderStatus) || "RECEIPT_SPD".equals(orderStatus) || "INTERCEPT".equals(orderStatus);
    }

    public String getShowNo() {
        // Distribution type "20" shows logisticsNo instead of orderNo; every other type, including
        // "" and null, shows orderNo.
        if ("20".equals(distributionType))
            return getLogisticsNo();
        else
            return getOrderNo();
    }

    public String getDistributionTypeDes() {
        // The codes "10", "20", "30" and "40" map to four labels; any other code gives the empty
        // string.
        if ("10".equals(distributionType))
            return "班车";
        else if ("20".equals(distributionType))
            return "TS运输";
        else if ("30".equals(distributionType))
            return "干线";
        else if ("40".equals(distributionType))
            return "配送";
        else
            return "";
    }

    public int getDistributionTypeIcon() {
        // Uses the same four codes as getDistributionTypeDes; anything else returns 0, which
        // Android never assigns as a resource id, so callers can treat it as no icon.
        if ("10".equals(distributionType))
            return R.drawable.flag_ban;
        else if ("20".equals(distributionType))
            return R.drawable.flag_t;
        else if ("30".equals(distributionType))
            return R.drawable.flag_gan;
        else if ("40".equals(distributionType))
            return R.drawable.flag_pei;
        else return 0;
    }

    public int getHintStatusResourceId() {
        // The flags are checked in the priority order overtime, urgent, new, so only one icon is
        // returned. For example, with overtimeFlag and urgentFlag both "1", the overtime drawable
        // wins.
        if ("1".equals(overtimeFlag)) return R.drawable.flag_chao;
        else if ("1".equals(urgentFlag)) return R.drawable.flag_hurried;
        else if ("1".equals(newFlag)) return R.drawable.flag_new;
        else return 0;
    }

    public int getHintSoundResourceId() {
        // Uses the same priority as getHintStatusResourceId, but a new order on its own has no
        // sound and returns 0, as does an order with no flag set.
        if ("1".equals(overtimeFlag)) return R.raw.dingdanchaoshi;
        else if ("1".equals(urgentFlag)) return R.raw.jiaji;
        else if ("1".equals(newFlag)) return 0;
        else return 0;
    }

}
