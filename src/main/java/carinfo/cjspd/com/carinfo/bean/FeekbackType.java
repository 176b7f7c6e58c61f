/*
 * Plain holder for one feedback type: id, value, label, type and description default to empty
 * strings, and the rest stay null.
 */
package carinfo.cjspd.com.carinfo.bean;

public class FeekbackType {
    public String id = "";
    public String value = "";
    public String label = "";
    public String type = "";
    public String description = "";
    public String sort;
    public String parentId;
    public String createDate;
    public String updateDate;
    public String createBy;
    public String updateBy;
    public String delFlag;
}
