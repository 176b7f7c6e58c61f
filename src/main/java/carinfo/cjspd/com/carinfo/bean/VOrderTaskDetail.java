/*
 * Holds one part of a VOrderTask: its dispatch number, status, sites, counts, weights, consignee
 * contact and booked time, with plain getters and setters. The string setters other than setKey1
 * and setBookTime trim their input and pass null through unchanged. The numeric setters and both
 * constructors store values as given.
 */
package carinfo.cjspd.com.carinfo.bean;

public class VOrderTaskDetail {
	private String key1;
	private String dispatchNo;
	private String taskStatus;
	private String siteA;
	private String siteB;
	private String siteBName;
	/**
	 * These boxed numbers stay null until they are set, so unboxing one that was never set throws
	 * NullPointerException.
	 */
	private Integer total;
	private Integer grossPackages;
	private Double grossWeight;
	private Double grossCube;
	private  String consigneeName;
	private String consigneeTel;
	private String bookTime;

	public String getBookTime() {
		return bookTime;
	}

	public void setBookTime(String bookTime) {
		this.bookTime = bookTime;
	}

	/**
	 * Sets eleven fields without trimming; key1 and bookTime stay null. For example, a
	 * consigneeTel passed here as " 123 " keeps its spaces, whereas setConsigneeTel would store
	 * "123".
	 */
	public VOrderTaskDetail(String dispatchNo,String taskStatus,String siteA,String siteB,String siteBName,Integer total,Integer grossPackages,Double grossWeight,
			Double grossCube,String consigneeName,String consigneeTel){

		this.dispatchNo = dispatchNo;
		this.taskStatus = taskStatus;
		this.siteA = siteA;
		this.siteB = siteB;
		this.siteBName = siteBName;
		this.total = total;
		this.grossPackages = grossPackages;
		this.grossWeight = grossWeight;
		this.grossCube = grossCube;
		this.consigneeName = consigneeName;
		this.consigneeTel = consigneeTel;
	}
	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}
	/**
	 * Leaves every field null; the setters fill them in afterwards.
	 */
	public VOrderTaskDetail(){

	}
    public String getDispatchNo() {
        return dispatchNo;
    }

    public void setDispatchNo(String dispatchNo) {
        // Trims surrounding whitespace, so " D001 " is stored as "D001"; null is stored as null
        // instead of calling trim on it.
        this.dispatchNo = dispatchNo == null ? null : dispatchNo.trim();
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus == null ? null : taskStatus.trim();
    }

    public String getSiteA() {
        return siteA;
    }

    public void setSiteA(String siteA) {
        this.siteA = siteA == null ? null : siteA.trim();
    }

    public String getSiteB() {
        return siteB;
    }

    public void setSiteB(String siteB) {
        this.siteB = siteB == null ? null : siteB.trim();
    }

    public String getSiteBName() {
        return siteBName;
    }

    public void setSiteBName(String siteBName) {
        this.siteBName = siteBName == null ? null : siteBName.trim();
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

    /**
     * Weight and cube are stored as given; no rounding or unit conversion happens here.
     */
    public void setGrossWeight(Double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public Double getGrossCube() {
        return grossCube;
    }

    public void setGrossCube(Double grossCube) {
        this.grossCube = grossCube;
    }

    public String getConsigneeName() {
        return consigneeName;
    }

    public void setConsigneeName(String consigneeName) {
        this.consigneeName = consigneeName == null ? null : consigneeName.trim();
    }

    public String getConsigneeTel() {
        return consigneeTel;
    }

    public void setConsigneeTel(String consigneeTel) {
        this.consigneeTel = consigneeTel == null ? null : consigneeTel.trim();
    }
}
