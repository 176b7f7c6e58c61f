/*
 * Pairs display text with a sort clause stored as timeEvent; both are fixed at construction and
 * read through getters.
 */
package carinfo.cjspd.com.carinfo.bean;

/**
 * 查询的排序方式: 显示文字与排序语句("" 为智能排序)
 */
public class SearchFilterBean implements BaseFilter {

	private String filterStr;
	private String timeEvent;

	public SearchFilterBean(String filterStr, String timeEvent) {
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
