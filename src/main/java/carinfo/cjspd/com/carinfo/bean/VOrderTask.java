/*
 * Models a dispatch task with its status, type, sites, counts and weights, plus a list of
 * VOrderTaskDetail rows. getTaskStatusName maps taskStatus to a display label on each call. The
 * setters for dispatchNo, taskStatus, type, site and siteName trim their input and keep null as
 * null. The other setters and both constructors store values unchanged.
 */
package carinfo.cjspd.com.carinfo.bean;

import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.util.List;

public class VOrderTask {
	private String key1;
	private String dispatchNo;
	private String taskStatus;
	private String type;
	private String site;
	private String siteName;
	/**
	 * These boxed counts and measures stay null until they are set; unboxing one that is still
	 * null throws NullPointerException.
	 */
	private Integer total;
	private Integer grossPackages;
	private Double grossWeight;
	private Double grossCube;
	private String siteA;
	private String siteB;
	private String siteBName;
	private String abnormalFlag;
	private String bookTime;
	/**
	 * Unlike grossWeight and grossCube, these are primitives, so they read 0 when never set.
	 */
	private int grossWeightX;
	private double grossCubeX;
	private String consigneeName;
	private String consigneeTel;


	/**
	 * Stays null until setvOrderTaskDetails is called; the list passed in is stored as given.
	 */
	private List<VOrderTaskDetail> vOrderTaskDetails;
	public VOrderTask(){

	}

	/**
	 * Sets the nine listed fields without trimming, and the rest stay null or 0. For example, a
	 * status passed here as " ACCEPT" keeps its space, so getTaskStatusName returns the empty
	 * label for it.
	 */
	public VOrderTask(String dispatchNo,String taskStatus, String type, String site, String siteName, Integer total, Integer grossPackages, Double grossWeight, Double grossCube){
		this.dispatchNo = dispatchNo;
		this.taskStatus = taskStatus;
		this.type = type;
		this.site = site;
		this.siteName = siteName;
		this.total = total;
		this.grossPackages = grossPackages;
		this.grossWeight = grossWeight;
		this.grossCube = grossCube;
	}
	public List<VOrderTaskDetail> getvOrderTaskDetails() {
		return vOrderTaskDetails;
	}

	public void setvOrderTaskDetails(List<VOrderTaskDetail> vOrderTaskDetails) {
		this.vOrderTaskDetails = vOrderTaskDetails;
	}
	private String taskStatusName;

	public String getTaskStatusName() {
		// The empty string is returned when SpdUtil.isEmpty reports taskStatus empty, and for any
		// code other than ACCEPT, DELIVER, ARRIVE, SIGN, DISPATCH and ERROR. The comparisons are
		// exact and case-sensitive, so "accept" also gets the empty label.
		if (!SpdUtil.isEmpty(taskStatus)){
			if ("ACCEPT".equals(taskStatus)) return "待发车";
            else if ("DELIVER".equals(taskStatus)) return "待运抵";
            else if ("ARRIVE".equals(taskStatus)) return "待签收";
            else if ("SIGN".equals(taskStatus)) return "待回单";
            else if ("DISPATCH".equals(taskStatus)) return "待接收";
            else if ("ERROR".equals(taskStatus)) return "异常";
            else return "";
		}else{
		return "";
		}
	}

	public void setTaskStatusName(String taskStatusName) {
		this.taskStatusName = taskStatusName;
	}



    public String getDispatchNo() {
        return dispatchNo;
    }

    public void setDispatchNo(String dispatchNo) {
        this.dispatchNo = dispatchNo == null ? null : dispatchNo.trim();
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        // Trimming here lets a value such as "SIGN " that is set through this setter match the
        // exact comparisons in getTaskStatusName.
        this.taskStatus = taskStatus == null ? null : taskStatus.trim();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null ? null : type.trim();
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site == null ? null : site.trim();
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName == null ? null : siteName.trim();
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getGrossPackages() {
        return grossPackages;
    }

    public void setGrossPackages(Integer grossPackages) {
        this.grossPackages = grossPackages;
    }

    public Double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(Double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public Double getGrossCube() {
        return grossCube;
    }

    public void setGrossCube(Double grossCube) {
        this.grossCube = grossCube;
    }

	/**
	 * From here on, the setters store their values without trimming.
	 */
	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public String getAbnormalFlag() {
		return abnormalFlag;
	}

	public void setAbnormalFlag(String abnormalFlag) {
		this.abnormalFlag = abnormalFlag;
	}

	public String getSiteA() {
		return siteA;
	}

	public void setSiteA(String siteA) {
		this.siteA = siteA;
	}

	public String getSiteB() {
		return siteB;
	}

	public void setSiteB(String siteB) {
		this.siteB = siteB;
	}

	public String getSiteBName() {
		return siteBName;
	}

	public void setSiteBName(String siteBName) {
		this.siteBName = siteBName;
	}

	public int getGrossWeightX() {
		return grossWeightX;
	}

	public void setGrossWeightX(int grossWeightX) {
		this.grossWeightX = grossWeightX;
	}

	public double getGrossCubeX() {
		return grossCubeX;
	}

	public void setGrossCubeX(double grossCubeX) {
		this.grossCubeX = grossCubeX;
	}

	public String getConsigneeName() {
		return consigneeName;
	}

	public void setConsigneeName(String consigneeName) {
		this.consigneeName = consigneeName;
	}

	public String getConsigneeTel() {
		return consigneeTel;
	}

	public void setConsigneeTel(String consigneeTel) {
		this.consigneeTel = consigneeTel;
	}

	public String getBookTime() {
		return bookTime;
	}

	public void setBookTime(String bookTime) {
		this.bookTime = bookTime;
	}
}
