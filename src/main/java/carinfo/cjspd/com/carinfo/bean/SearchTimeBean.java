/*
 * Turns a range code into begin and end timestamps; the begin time is the current time minus the
 * number of days looked up in DAYS.
 */
package carinfo.cjspd.com.carinfo.bean;

import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import java.util.Date;

/**
 * 查询的时间范围: 代码 1..6 依次为 1、3、7、15、30、90 天内, 截止到当前时间
 */
public class SearchTimeBean implements BaseFilter {

	private static final int[] DAYS = {1, 3, 7, 15, 30, 90};

	private String filterStr;
	private String code;

	public SearchTimeBean(String filterStr, String code) {
		this.filterStr = filterStr;
		this.code = code;
	}

	@Override
	public String getFilterStr() {
		return filterStr;
	}

	// 开始时间, yyyy-MM-dd HH:mm:ss
	public String getBeginTime() {
		// Code "3" picks DAYS[2] = 7, i.e. 604,800,000 ms back. A code outside 1..6 throws
		// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
		long days = DAYS[Integer.parseInt(code) - 1];
		return SpdUtil.dateToString(new Date(System.currentTimeMillis() - days * 24 * 3600 * 1000),
				SpdUtil.YYYY_MM_DD_HH_MM_SS);
	}

	// 结束时间(当前), yyyy-MM-dd HH:mm:ss
	public String getEndTime() {
		return SpdUtil.getCurrentDate();
	}
}
