/*
 * Holds one feedback record, tied to an order by orderType and orderNo, with a position, free keys
 * key1 to key9 and a list of attachments. convert2Map writes the scalar fields into a string-keyed
 * map, which OrderTask.convertToMap collects under "orderFeedbacks".
 */
package carinfo.cjspd.com.carinfo.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderFeedback {
    public String id = "";
    public String feedbackClass = "";
    public String feedbackType = "";
    public String feedbackTitle = "";
    public String delFlag = "";
    public String orderType = "";// TASK / DISPATCH

    public String orderNo = "";
    public String feedbackTime = "";
    public String feedbackRemark = "";
    /**
     * Position is kept as strings and passed on unparsed; the spelling lontitude is also used as
     * the map key.
     */
    public String latitude = "";
    public String lontitude = "";
    public String address = "";
    public String attachmentNumber = "";
    public String username = "";
    public String vehicleNo = "";
    public String key1 = "";
    public String key2 = "";
    public String key3 = "";
    public String key4 = "";
    public String key5 = "";
    public String key6 = "";
    public String key7 = "";
    public String key8 = "";
    public String key9 = "";

    /**
     * Starts empty; convert2Map leaves it out, as it does delFlag and attachmentNumber.
     */
    public List<OrderAttachment> orderAttachments = new ArrayList<>();


    /**
     * Inner, not static, so each attachment must be created through an enclosing OrderFeedback
     * instance, e.g. feedback.new OrderAttachment().
     */
    public class OrderAttachment {
        public String id = "";
        public String createDate = "";
        public String delFlag = "";
        public String abnormalFlag = "";
        public String key1 = "";
        public String dispatchNo = "";
        public String type = "";
        public String fileName = "";
        public String address = "";
        public String filePath = "";

    }


    /**
     * Every value is a String defaulting to "", so an untouched feedback gives a map of empty
     * strings.
     */
    public Map<String, Object> convert2Map()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("feedbackClass", feedbackClass);
        map.put("feedbackType", feedbackType);
        map.put("feedbackTitle", feedbackTitle);
        map.put("orderType", orderType);
        map.put("orderNo", orderNo);
        map.put("feedbackTime", feedbackTime);
        map.put("feedbackRemark", feedbackRemark);
        map.put("latitude", latitude);
        map.put("lontitude", lontitude);
        map.put("address", address);
        map.put("username", username);
        map.put("vehicleNo", vehicleNo);

        map.put("key1", key1);
        map.put("key2", key2);
        map.put("key3", key3);
        map.put("key4", key4);
        map.put("key5", key5);
        map.put("key6", key6);
        map.put("key7", key7);
        map.put("key8", key8);
        map.put("key9", key9);

        return  map;
    }
}
