/*
 * Holds one dispatch with its tasks, maps its status string to a stage number and a button label,
 * and flattens it into nested string-keyed maps. convertToMap and convertToMapByOrderTask write
 * the same header keys and differ only in which tasks go under "orderTaskList". Each included task
 * is flattened by OrderTask.convertToMap(-1), so all of that task's goods, logs and feedbacks come
 * along. Status checks are exact, case-sensitive string matches, and unknown values fall to a
 * default branch rather than failing.
 */
package carinfo.cjspd.com.carinfo.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDispatch {
    public String key1 = "";
    public String createBy = "";
    public String createDate = "";
    public String updateDate = "";
    public String delFlag = "";
    public String id = "";
    public String dispatchNo = "";

    /**
     * Stage codes 1, 2 and 3 returned by currentDispatchStatus; the same values are declared in
     * OrderTask and OrderGoods.
     */
    public static int TASK_STATUS_DELIVER = 1;
    public static int TASK_STATUS_SIGN = 2;
    public static int TASK_STATUS_FEEKBACK = 3;

    /**
     * Compared by exact string match in the methods below; an empty or unknown value is not an
     * error.
     */
    public String dispatchStatus = "";
    public String distributionType = "";
    public String carrierCode = "";
    public String carrierName = "";
    public String vehicleNumberPlan = "";
    public String vehicleNumber = "";
    public String vehicleType = "";
    public String driverNo = "";
    public String driverName = "";
    public String driverTel = "";
    public String pol = "";
    public String polName = "";
    public String pod = "";
    public String podName = "";
    public String dispatchDate = "";
    public String length = "";
    public String pushStatus = "";
    public String interceptStatus = "";
    public double grossCube = 0;
    public String grossPols = "";
    public String grossPods = "";
    public int grossPackages = 0;
    public int grossWeight = 0;
    public int grossTasks = 0;
    public String sourceSystem = "";
    public String targetSystem = "";

    /**
     * Starts empty; convertToMap indexes into it, so any index other than -1 must be below its
     * size.
     */
    public List<OrderTask> orderTaskList = new ArrayList<>();

    /**
     * DISPATCH or ACCEPT gives 1, and DELIVER or ARRIVE gives 2. Anything else, including "", SIGN
     * or an unknown value, gives 3, so there is no "no stage" result here.
     */
    public int currentDispatchStatus() {
        if ("DISPATCH".equals(dispatchStatus) || "ACCEPT".equals(dispatchStatus)) {
            return TASK_STATUS_DELIVER;
        } else if ("DELIVER".equals(dispatchStatus) || "ARRIVE".equals(dispatchStatus)) {
            return TASK_STATUS_SIGN;
        } else {
            return TASK_STATUS_FEEKBACK;
        }
    }

    /**
     * Uses the same grouping as currentDispatchStatus, but only SIGN, RECEIPT, RECEIPT_SPD and
     * INTERCEPT get the third label. Any other value yields "": for example, "CANCEL" gives stage
     * 3 but an empty label.
     */
    public String getDispatchButtonName() {
        if ("DISPATCH".equals(dispatchStatus) || "ACCEPT".equals(dispatchStatus)) {
            return "发车";
        } else if ("DELIVER".equals(dispatchStatus) || "ARRIVE".equals(dispatchStatus)) {
            return "签收";
        } else if ("SIGN".equals(dispatchStatus) || "RECEIPT".equals(dispatchStatus) || "RECEIPT_SPD".equals(dispatchStatus) || "INTERCEPT".equals(dispatchStatus)) {
            return "反馈";
        } else {
            return "";
        }
    }

    /**
     * An index of -1 includes every task; any other index includes only that one task.
     * orderTaskList.get throws IndexOutOfBoundsException if the index is any other negative value
     * or not below the list size. The null check only covers a null element stored at that
     * position.
     */
    public Map<String, Object> convertToMap(int index) {
        Map<String, Object> map = new HashMap<>();
        map.put("createBy", createBy);
        map.put("createDate", createDate);
        map.put("updateDate", updateDate);
        map.put("key1", key1);
        map.put("dispatchNo", dispatchNo);
        // The task number of the one task sent; empty when every task is sent.
        map.put("taskNo", index == -1 ? "" : orderTaskList.get(index).taskNo);
        map.put("id", id);
        map.put("dispatchStatus", dispatchStatus);


        map.put("distributionType", distributionType);
        map.put("carrierCode", carrierCode);
        map.put("carrierName", carrierName);
        map.put("pol", pol);
        map.put("polName", polName);
        map.put("vehicleNumberPlan", vehicleNumberPlan);
        map.put("pod", pod);
        map.put("podName", podName);
        map.put("vehicleNumber", vehicleNumber);
        map.put("driverNo", driverNo);
        map.put("driverName", driverName);
        map.put("driverTel", driverTel);
        // pol, polName, pod and podName are put a second time with the same values, which changes
        // nothing because HashMap keeps one value per key.
        map.put("pol", pol);
        map.put("polName", polName);
        map.put("pod", pod);
        map.put("podName", podName);
        map.put("dispatchDate", dispatchDate);

        map.put("grossPackages", grossPackages);
        map.put("grossWeight", grossWeight);
        // These puts replace the int values put just above, so the map ends with strings, e.g.
        // grossWeight 120 becomes "120"; grossTasks, by contrast, stays an Integer.
        map.put("grossPackages", String.valueOf(grossPackages));
        map.put("grossWeight", String.valueOf(grossWeight));
        // Uses String.valueOf on the double rather than a two-decimal format, so 3.5 becomes
        // "3.5".
        map.put("grossCube", String.valueOf(grossCube));
        map.put("length", length);
        map.put("pushStatus", pushStatus);
        map.put("interceptStatus", interceptStatus);
        map.put("grossTasks", grossTasks);
        map.put("grossPols", grossPols);
        map.put("grossPods", grossPods);
        map.put("sourceSystem", sourceSystem);
        map.put("targetSystem", targetSystem);

        List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
        if (index == -1) {
            // An empty orderTaskList still produces the "orderTaskList" key, holding an empty
            // list.
            for (int i = 0; i < orderTaskList.size(); i ++) {
                OrderTask modelTask = orderTaskList.get(i);
                // Passing -1 here means each task sends all its goods, logs and feedbacks,
                // whatever index this dispatch was given.
                tasks.add(modelTask.convertToMap(-1));
            }
        } else {
            OrderTask modelTask = orderTaskList.get(index);
            if (modelTask != null) {
                tasks.add(modelTask.convertToMap(-1));
            }
        }
        map.put("orderTaskList", tasks);

        return map;
    }

    /**
     * Writes the same header as convertToMap, but taskNo and the single entry under
     * "orderTaskList" come from the passed task, which need not be in orderTaskList. A null task
     * throws NullPointerException when its taskNo is read.
     */
    public Map<String, Object> convertToMapByOrderTask(OrderTask modelTask) {
        Map<String, Object> map = new HashMap<>();
        map.put("createBy", createBy);
        map.put("createDate", createDate);
        map.put("updateDate", updateDate);
        map.put("key1", key1);
        map.put("dispatchNo", dispatchNo);
        map.put("taskNo", modelTask.taskNo);
        map.put("id", id);
        map.put("dispatchStatus", dispatchStatus);


        map.put("distributionType", distributionType);
        map.put("carrierCode", carrierCode);
        map.put("carrierName", carrierName);
        map.put("pol", pol);
        map.put("polName", polName);
        map.put("vehicleNumberPlan", vehicleNumberPlan);
        map.put("pod", pod);
        map.put("podName", podName);
        map.put("vehicleNumber", vehicleNumber);
        map.put("driverNo", driverNo);
        map.put("driverName", driverName);
        map.put("driverTel", driverTel);
        map.put("pol", pol);
        map.put("polName", polName);
        map.put("pod", pod);
        map.put("podName", podName);
        map.put("dispatchDate", dispatchDate);

        // Same overwrite as in convertToMap: the string puts that follow leave strings under these
        // two keys.
        map.put("grossPackages", grossPackages);
        map.put("grossWeight", grossWeight);
        map.put("grossPackages", String.valueOf(grossPackages));
        map.put("grossWeight", String.valueOf(grossWeight));
        map.put("grossCube", String.valueOf(grossCube));
        map.put("length", length);
        map.put("pushStatus", pushStatus);
        map.put("interceptStatus", interceptStatus);
        map.put("grossTasks", grossTasks);
        map.put("grossPols", grossPols);
        map.put("grossPods", grossPods);
        map.put("sourceSystem", sourceSystem);
        map.put("targetSystem", targetSystem);

        List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
        tasks.add(modelTask.convertToMap(-1));
        map.put("orderTaskList", tasks);
        return map;
    }

}
