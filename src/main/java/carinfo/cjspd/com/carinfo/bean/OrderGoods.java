/*
 * Holds one goods line of a task: its quantities, plus package counts for the deliver, sign,
 * receipt and SPD receipt steps, each with A and B variants. actionPackages picks the count that
 * matches taskStatus, which the caller sets to one of the stage constants. convertToMap turns
 * every number into a string for the nested map that OrderTask.convertToMap builds.
 */
package carinfo.cjspd.com.carinfo.bean;

import java.util.HashMap;
import java.util.Map;

public class OrderGoods {

    /**
     * Stage codes with the same values 1, 2 and 3 as in OrderTask; actionPackages compares them
     * with taskStatus.
     */
    public static int TASK_STATUS_DELIVER = 1;
    public static int TASK_STATUS_SIGN = 2;
    public static int TASK_STATUS_FEEKBACK = 3;

    /**
     * Unlike the other beans, these fields have no defaults: strings start null and numbers 0, and
     * convertToMap puts the nulls in as they are.
     */
    public String createBy;
    public String createDate;
    public String updateBy;
    public String updateDate;
    public String delFlag;
    public String taskNo;
    public String id;
    public String commodityCode;
    public String commodityName;
    public int weight;
    public double cube;
    public int packages;
    public String type;
    public String status;
    public String value;
    public int deliverPackages;
    public int deliverPackagesA;
    public int deliverPackagesB;
    public int receiptPackages;
    public int receiptPackagesA;
    public int receiptPackagesB;
    public int signPackages;
    public int signPackagesA;
    public int signPackagesB;
    public int spdReceiptPackages;
    public int spdReceiptPackagesA;
    public int spdReceiptPackagesB;
    /**
     * Neither allowEdit nor taskStatus is written by convertToMap.
     */
    public boolean allowEdit;
    public int thisTimePackages;
    /**
     * An int stage, not OrderTask's status string. It is 0 until set, and actionPackages treats 0
     * like stage 3.
     */
    public int taskStatus;


    /**
     * Stage 1 returns deliverPackagesA, stage 2 returns signPackagesA, and anything else returns
     * signPackages without the A. Example: taskStatus 0 with signPackages 4 returns 4.
     */
    public int actionPackages()
    {
        if (taskStatus == TASK_STATUS_DELIVER)
        {
            return deliverPackagesA;
        } else if (taskStatus == TASK_STATUS_SIGN) {
            return signPackagesA;
        } else {
            return signPackages;
        }
    }


    /**
     * Every number goes through String.valueOf, e.g. cube 1.5 becomes "1.5" and packages 0 becomes
     * "0". delFlag, allowEdit and taskStatus are left out.
     */
    public Map<String, Object> convertToMap()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("createBy", createBy);
        map.put("createDate", createDate);
        map.put("updateBy", updateBy);
        map.put("updateDate", updateDate);
        map.put("taskNo", taskNo);
        map.put("id", id);
        map.put("commodityCode", commodityCode);
        map.put("commodityName", commodityName);
        map.put("weight", String.valueOf(weight));
        map.put("cube", String.valueOf(cube));
        map.put("packages", String.valueOf(packages));
        map.put("type", type);
        map.put("status", status);
        map.put("value", value);
        map.put("deliverPackages", String.valueOf(deliverPackages));
        map.put("deliverPackagesA", String.valueOf(deliverPackagesA));
        map.put("deliverPackagesB", String.valueOf(deliverPackagesB));
        map.put("signPackages", String.valueOf(signPackages));
        map.put("signPackagesA", String.valueOf(signPackagesA));
        map.put("signPackagesB", String.valueOf(signPackagesB));
        map.put("receiptPackages", String.valueOf(receiptPackages));
        map.put("receiptPackagesA", String.valueOf(receiptPackagesA));
        map.put("receiptPackagesB", String.valueOf(receiptPackagesB));
        map.put("spdReceiptPackages", String.valueOf(spdReceiptPackages));
        map.put("spdReceiptPackagesA", String.valueOf(spdReceiptPackagesA));
        map.put("spdReceiptPackagesB", String.valueOf(spdReceiptPackagesB));
        map.put("thisTimePackages", String.valueOf(thisTimePackages));
        return map;
    }
}
