/*
 * Holds a version record and derives its download address and display text from it.
 */
package carinfo.cjspd.com.carinfo.bean;

import carinfo.cjspd.com.carinfo.utility.HttpUtil;

public class VersionBean {
    public String id;// ID
    public String createBy;// 创建者
    public String createDate;// 创建日期
    public String updateDate;// 更新日期
    public String delFlag;// 删除标志
    public String filepath;
    public String content;// 描述
    public String system;
    public String version;
    public String versionName;

    public String getDownload_url() {
        // Joins the host string from HttpUtil.getSerVerHost() directly to filepath, with no
        // separator added between them.
        return HttpUtil.getSerVerHost() + filepath;
    }

    // 版本信息
    public String getVersionString() {
        return version != null ? version : "";
    }

    // 描述
    public String getDescription() {
        // Both null and empty content give the empty string.
        return content != null && content.length() > 0 ? content : "";
    }

}
