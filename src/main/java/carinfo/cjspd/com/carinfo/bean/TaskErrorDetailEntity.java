/*
 * Carries one abnormal-event record for a dispatch together with a list of its attachment records;
 * both types implement Serializable.
 */
package carinfo.cjspd.com.carinfo.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskErrorDetailEntity implements Serializable {
	public String id;
	public String abnormalReason;
	public String abnormalFlag;
	public String abnormalTime;
	public String abnormalClass;
	public String dispatchNo;
	public String address;
	public String createDate;
	public String createBy;
	public String delFlag;
	public ArrayList<OrderAttachments> orderAttachments;

	/**
	 * A non-static inner class, so each instance holds a reference to an enclosing
	 * TaskErrorDetailEntity, and serializing it also serializes that entity.
	 */
	public class OrderAttachments implements Serializable {
		public String id;
		public String fileName;
		public String filePath;
		public String abnormalFlag;
		public String type;
		public String createDate;
		public String dispatchNo;
		public String delFlag;
		public String key1;
		public String address;
	}
}
