/*
 * Pairs display text with a status code stored as timeEvent; both are fixed at construction and
 * read through getters.
 */
package carinfo.cjspd.com.carinfo.bean;

/**
 * 查询的订单类型: 显示文字与状态代码("" 为全部)
 */
public class SearchTypeBean implements BaseFilter {

	private String filterStr;
	private String timeEvent;

	public SearchTypeBean(String filterStr, String timeEvent) {
		this.filterStr = filterStr;
		this.timeEvent = timeEvent;
	}

	@Override
	public String getFilterStr() {
		return filterStr;
	}

	public String getTimeEvent() {
		return timeEvent;
	}
}
