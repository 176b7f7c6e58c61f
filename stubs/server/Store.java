package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 替身服务器(StandInServer, 代替App的后台)的内存数据, 由 /server/seed.json 载入。
 * 测试可直接读取各集合。
 */
public class Store {

    public final Map<String, JSONObject> users = new LinkedHashMap<>();          // loginName -> 用户(含 password, vehicles, boundVehicle)
    public final Map<String, String> sessions = new LinkedHashMap<>();           // loginName -> 当前 loginSession
    public final Map<String, JSONObject> qualifications = new LinkedHashMap<>(); // loginName -> SysQualification
    public final List<JSONObject> orders = new ArrayList<>();                    // OrderDispatch(含 orderTaskList)
    public final List<JSONObject> feedbacks = new ArrayList<>();                 // OrderFeedback(含 orderAttachments)
    public final List<JSONObject> messages = new ArrayList<>();
    public final List<JSONObject> tracks = new ArrayList<>();                    // orderTrack
    public final List<JSONObject> tokens = new ArrayList<>();                    // appJpush
    public final List<JSONObject> appLogs = new ArrayList<>();                   // appLog
    public final List<JSONObject> reverts = new ArrayList<>();                   // Task_Revert_Post 参数
    public final Map<String, byte[]> files = new LinkedHashMap<>();              // 路径(如 /drv/userfiles/1_a.jpg) -> 内容
    public final Map<String, String> codes = new LinkedHashMap<>();              // 手机号 -> 验证码
    public final List<String> calls = new ArrayList<>();                         // 收到的接口路径(如 /api/password/modify), 依次
    public JSONObject feedbackTypes = new JSONObject(), appVersion, appStartPage;
    public int positionFixedTime = 60;                                           // 登录回答的轨迹上传间隔(秒)

    /** 发给该手机号的最新验证码 */
    public String code(String phone) {
        return codes.get(phone);
    }

    static String time(long offsetMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /** DISPATCH/ACCEPT = 1 待发车, DELIVER/ARRIVE = 2 待签收, 其余 = 3 反馈阶段 */
    static int stage(String status) {
        if ("DISPATCH".equals(status) || "ACCEPT".equals(status)) return 1;
        if ("DELIVER".equals(status) || "ARRIVE".equals(status)) return 2;
        return 3;
    }

    void load(String host) throws Exception {
        InputStream in = Store.class.getResourceAsStream("/server/seed.json");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        in.close();
        JSONObject seed = JSON.parseObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));

        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            addUser(u.getString("id"), u.getString("loginName"), u.getString("password"), u.getString("role"), u.getString("name"), u.getString("idcard"));
            JSONObject user = users.get(u.getString("loginName"));
            user.put("email", u.getString("email"));
            user.put("boundVehicle", u.getString("boundVehicle"));
            user.put("needUploadLocation", u.getBooleanValue("needUploadLocation"));
            for (Object v : u.getJSONArray("vehicles")) {
                JSONArray a = (JSONArray) v;
                JSONObject sv = new JSONObject(true);
                sv.put("id", a.getString(0));
                sv.put("vehicleNo", a.getString(1));
                sv.put("driverNoMain", user.getJSONObject("driver").getString("id"));
                sv.put("driverTelMain", user.getString("loginName"));
                sv.put("officeId", "1");
                sv.put("delFlag", "0");
                user.getJSONArray("vehicles").add(sv);
            }
        }
        for (Object o : seed.getJSONArray("qualifications")) {
            JSONObject q = (JSONObject) o;
            q.put("id", "Q" + (qualifications.size() + 1));
            for (String k : new String[]{"picSfzA", "picSfzB", "picJsz", "picXsz", "picBx"})
                if (q.getString(k).startsWith("/")) q.put(k, host + q.getString(k));
            qualifications.put(q.getString("mobile"), q);
        }
        for (Object o : seed.getJSONArray("orders")) loadOrder((JSONObject) o);
        for (Map.Entry<String, Object> e : seed.getJSONObject("feedbackTypes").entrySet()) {
            JSONArray list = new JSONArray();
            String type = e.getKey().startsWith("pol") ? "POL" : e.getKey().startsWith("halfway") ? "HALFWAY" : "POD";
            for (Object t : (JSONArray) e.getValue()) {
                JSONObject ft = new JSONObject(true);
                ft.put("id", ((JSONArray) t).getString(0));
                ft.put("value", ((JSONArray) t).getString(0));
                ft.put("label", ((JSONArray) t).getString(1));
                ft.put("type", type);
                ft.put("description", ((JSONArray) t).getString(1));
                ft.put("sort", String.valueOf(list.size() + 1));
                list.add(ft);
            }
            feedbackTypes.put(e.getKey(), list);
        }
        for (Object o : seed.getJSONArray("feedbacks")) {
            JSONObject f = (JSONObject) o;
            f.put("feedbackTime", time(-50 * 3600000L));
            addFeedback(f, new JSONArray());
        }
        for (Object o : seed.getJSONArray("messages")) {
            JSONObject m = (JSONObject) o;
            m.put("id", "M" + (messages.size() + 1));
            m.put("createDate", time(-(messages.size() + 1) * 3600000L));
            messages.add(m);
        }
        appVersion = seed.getJSONObject("appVersion");
        appVersion.put("createDate", time(-86400000L));
        appStartPage = seed.getJSONObject("appStartPage");
        appStartPage.put("key1", host + appStartPage.getString("key1"));

        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) img.setRGB(x, y, 0x1E88E5);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        files.put("/drv/userfiles/ad.png", png.toByteArray());
        // 资质的每张证件照片各存一个文件
        for (JSONObject q : qualifications.values())
            for (String k : new String[]{"picSfzA", "picSfzB", "picJsz", "picXsz", "picBx"})
                if (q.getString(k).startsWith(host)) files.put(q.getString(k).substring(host.length()), png.toByteArray());
        files.put("/drv/userfiles/ad.html", "<html><body><h3>欢迎使用车信息</h3></body></html>".getBytes(StandardCharsets.UTF_8));
        files.put(appVersion.getString("filepath"), "stand-in apk".getBytes(StandardCharsets.UTF_8));
    }

    JSONObject addUser(String id, String loginName, String password, String role, String name, String idcard) {
        JSONObject u = new JSONObject(true);
        u.put("id", id);
        u.put("loginName", loginName);
        u.put("password", password);
        u.put("name", name);
        u.put("mobile", loginName);
        u.put("email", "");
        JSONObject r = new JSONObject(true);
        r.put("id", role);
        r.put("name", "driverRole".equals(role) ? "司机" : "viewRole".equals(role) ? "查看" : "管理员");
        r.put("enname", role);
        u.put("roles", new JSONArray(Collections.<Object>singletonList(r)));
        JSONObject d = new JSONObject(true);
        d.put("id", "D" + id);
        d.put("driverName", name);
        d.put("driverTel", loginName);
        d.put("driverIdcard", idcard);
        u.put("driver", d);
        u.put("vehicles", new JSONArray());
        u.put("boundVehicle", "");
        u.put("needUploadLocation", false);
        users.put(loginName, u);
        return u;
    }

    JSONObject boundVehicle(JSONObject user) {
        for (Object v : user.getJSONArray("vehicles"))
            if (((JSONObject) v).getString("id").equals(user.getString("boundVehicle"))) return (JSONObject) v;
        return null;
    }

    private void loadOrder(JSONObject d) {
        String t = time(-d.getIntValue("ago") * 3600000L);
        d.remove("ago");
        JSONObject driver = users.get(d.getString("driverTel"));
        JSONObject vehicle = boundVehicle(driver);
        String no = d.getString("dispatchNo");
        d.put("id", no);
        d.put("createDate", t);
        d.put("updateDate", t);
        d.put("dispatchDate", t);
        d.put("delFlag", "0");
        d.put("sourceSystem", "SPD");
        d.put("driverNo", driver.getJSONObject("driver").getString("id"));
        d.put("driverName", driver.getString("name"));
        d.put("vehicleNumber", vehicle == null ? "" : vehicle.getString("vehicleNo"));
        d.put("orderAttachments", new JSONArray());
        int stage = stage(d.getString("dispatchStatus"));
        int gp = 0, gw = 0;
        double gc = 0;
        JSONArray tasks = new JSONArray();
        for (Object o : d.getJSONArray("tasks")) {
            JSONObject task = (JSONObject) o;
            String tn = task.getString("taskNo");
            task.put("id", tn);
            task.put("dispatchNo", no);
            task.put("orderNo", "SO" + tn.substring(2));
            task.put("taskStatus", d.getString("dispatchStatus"));
            task.put("createDate", t);
            task.put("updateDate", t);
            task.put("distributionType", d.getString("distributionType"));
            task.put("sourceSystem", "SPD");
            task.put("polName", d.getString("polName"));
            task.put("podName", d.getString("podName"));
            task.put("polAdress", d.getString("polAdress"));
            task.put("pickupAddress", d.getString("polAdress"));
            task.put("pickupName", d.getString("pickupName"));
            task.put("pickupTel", d.getString("pickupTel"));
            task.put("consigneeAddress", task.getString("podAdress"));
            int tp = 0, tw = 0;
            double tc = 0;
            JSONArray goods = new JSONArray();
            for (Object g : task.getJSONArray("goods")) {
                JSONArray a = (JSONArray) g;
                JSONObject og = new JSONObject(true);
                og.put("id", tn + "-" + (goods.size() + 1));
                og.put("taskNo", tn);
                og.put("commodityCode", a.getString(0));
                og.put("commodityName", a.getString(1));
                og.put("packages", a.getIntValue(2));
                og.put("weight", a.getIntValue(3));
                og.put("cube", a.getDoubleValue(4));
                og.put("deliverPackages", stage > 1 ? a.getIntValue(2) : 0);
                og.put("signPackages", stage > 2 ? a.getIntValue(2) : 0);
                goods.add(og);
                tp += a.getIntValue(2);
                tw += a.getIntValue(3);
                tc += a.getDoubleValue(4);
            }
            task.remove("goods");
            task.put("orderGoodsList", goods);
            task.put("grossPackages", tp);
            task.put("grossWeight", tw);
            task.put("grossCube", tc);
            task.put("orderLogs", new JSONArray());
            task.put("orderFeedbacks", new JSONArray());
            log(task, "DISPATCH", t);
            if (stage > 1) log(task, "DELIVER", t);
            if (stage > 2) log(task, "SIGN", t);
            gp += tp;
            gw += tw;
            gc += tc;
            tasks.add(task);
        }
        d.remove("tasks");
        d.put("orderTaskList", tasks);
        d.put("grossTasks", tasks.size());
        d.put("grossPackages", gp);
        d.put("grossWeight", gw);
        d.put("grossCube", gc);
        orders.add(d);
    }

    /** 给任务记一条节点日志 */
    void log(JSONObject task, String node, String t) {
        JSONObject l = new JSONObject(true);
        JSONArray logs = task.getJSONArray("orderLogs");
        l.put("id", task.getString("taskNo") + "-L" + (logs.size() + 1));
        l.put("dispatchNo", task.getString("dispatchNo"));
        l.put("taskNo", task.getString("taskNo"));
        l.put("node", node);
        l.put("timestamp", t);
        l.put("address", "SIGN".equals(node) ? task.getString("podAdress") : task.getString("polAdress"));
        l.put("remarks", "DISPATCH".equals(node) ? "已派车" : "DELIVER".equals(node) ? "已发车" : "已签收");
        logs.add(l);
    }

    /** [调度单, 任务或null]; orderType TASK 按任务号找, 否则按调度单号 */
    Object[] find(String orderType, String orderNo) {
        for (JSONObject d : orders) {
            if (!"TASK".equals(orderType) && d.getString("dispatchNo").equals(orderNo)) return new Object[]{d, null};
            for (Object t : d.getJSONArray("orderTaskList"))
                if ("TASK".equals(orderType) && ((JSONObject) t).getString("taskNo").equals(orderNo)) return new Object[]{d, t};
        }
        return null;
    }

    /** 订单列表所用的 ViewOrderInfo: 单任务的调度单显示为 TASK, 多任务的为 DISPATCH */
    JSONObject view(JSONObject d) {
        JSONArray ts = d.getJSONArray("orderTaskList");
        boolean single = ts.size() == 1;
        int stage = stage(d.getString("dispatchStatus")), remain = 0, dp = 0, sp = 0;
        boolean fb = false;
        for (Object o : ts) {
            JSONObject t = (JSONObject) o;
            if (stage(t.getString("taskStatus")) == stage) remain++;
            fb |= !t.getJSONArray("orderFeedbacks").isEmpty();
            for (Object g : t.getJSONArray("orderGoodsList")) {
                dp += ((JSONObject) g).getIntValue("deliverPackages");
                sp += ((JSONObject) g).getIntValue("signPackages");
            }
        }
        JSONObject v = new JSONObject(true);
        v.put("orderType", single ? "TASK" : "DISPATCH");
        v.put("orderNo", single ? ts.getJSONObject(0).getString("taskNo") : d.getString("dispatchNo"));
        v.put("dispatchNo", d.getString("dispatchNo"));
        v.put("logisticsNo", d.getString("logisticsNo"));
        v.put("newFlag", stage == 1 ? "1" : "0");
        v.put("urgentFlag", "1".equals(d.getString("urgentFlag")) ? "1" : "0");
        v.put("overtimeFlag", "1".equals(d.getString("overtimeFlag")) ? "1" : "0");
        v.put("grossTasks", String.valueOf(ts.size()));
        v.put("remainTasks", String.valueOf(remain));
        v.put("grossPackages", d.getString("grossPackages"));
        v.put("grossWeight", d.getString("grossWeight"));
        v.put("grossCube", d.getString("grossCube"));
        v.put("deliverPackages", String.valueOf(dp));
        v.put("signPackages", String.valueOf(sp));
        v.put("distributionType", d.getString("distributionType"));
        v.put("polFreightAreaName", d.getString("polName"));
        v.put("podFreightAreaName", d.getString("podName"));
        v.put("orderStatus", d.getString("dispatchStatus"));
        v.put("vehicleNumber", d.getString("vehicleNumber"));
        v.put("feedbackFlag", fb ? "1" : "0");
        v.put("updateDate", d.getString("updateDate"));
        return v;
    }

    /** 发车(deliver)或签收: 把给出的任务中处于对应阶段的推进一步, 返回推进的个数 */
    int move(JSONObject d, List<JSONObject> tasks, boolean deliver, JSONArray attachments) {
        String t = time(0);
        int n = 0;
        for (JSONObject task : tasks) {
            if (stage(task.getString("taskStatus")) != (deliver ? 1 : 2)) continue;
            task.put("taskStatus", deliver ? "DELIVER" : "SIGN");
            task.put("updateDate", t);
            for (Object g : task.getJSONArray("orderGoodsList"))
                ((JSONObject) g).put(deliver ? "deliverPackages" : "signPackages", ((JSONObject) g).getIntValue("packages"));
            log(task, deliver ? "DELIVER" : "SIGN", t);
            n++;
        }
        if (n == 0) return 0;
        JSONObject least = null;
        for (Object o : d.getJSONArray("orderTaskList"))
            if (least == null || stage(((JSONObject) o).getString("taskStatus")) < stage(least.getString("taskStatus"))) least = (JSONObject) o;
        d.put("dispatchStatus", least.getString("taskStatus"));
        d.put("updateDate", t);
        if (attachments != null) d.getJSONArray("orderAttachments").addAll(attachments);
        return n;
    }

    /** 保存反馈: 编号、标题、附件, 并挂到对应任务上; 订单不存在返回 null */
    JSONObject addFeedback(JSONObject f, JSONArray attachments) {
        Object[] found = find(f.getString("orderType"), f.getString("orderNo"));
        if (found == null) return null;
        String id = "F" + (feedbacks.size() + 1);
        f.put("id", id);
        f.put("delFlag", "0");
        f.put("createDate", time(0));
        if (f.getString("feedbackTime") == null || f.getString("feedbackTime").isEmpty()) f.put("feedbackTime", time(0));
        f.put("feedbackTitle", "");
        for (Object list : feedbackTypes.values())
            for (Object ft : (JSONArray) list)
                if (((JSONObject) ft).getString("value").equals(f.getString("feedbackType"))) f.put("feedbackTitle", ((JSONObject) ft).getString("label"));
        JSONArray atts = new JSONArray();
        for (Object o : attachments) {
            JSONObject a = (JSONObject) o;
            a.put("id", id + "-A" + (atts.size() + 1));
            a.put("type", a.getString("attachmentType"));
            a.put("createDate", time(0));
            a.put("delFlag", "0");
            atts.add(a);
        }
        f.put("attachmentNumber", String.valueOf(atts.size()));
        f.put("orderAttachments", atts);
        JSONObject d = (JSONObject) found[0];
        for (Object t : d.getJSONArray("orderTaskList"))
            if (found[1] == null || found[1] == t) ((JSONObject) t).getJSONArray("orderFeedbacks").add(f);
        feedbacks.add(f);
        return f;
    }
}
