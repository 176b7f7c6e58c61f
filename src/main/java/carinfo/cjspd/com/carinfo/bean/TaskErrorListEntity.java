/*
 * Carries the summary fields of one abnormal-event record: the fields of TaskErrorDetailEntity
 * without delFlag and the attachment list.
 */
package carinfo.cjspd.com.carinfo.bean;

import java.io.Serializable;

public class TaskErrorListEntity implements Serializable {
	public String id;
	public String abnormalReason;
	public String abnormalFlag;
	public String abnormalTime;
	public String abnormalClass;
	public String dispatchNo;
	public String address;
	public String createDate;
	public String createBy;
}
