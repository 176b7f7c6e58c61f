/*
 * One row of the "mine" list. It holds an icon resource, a title and content that have setters
 * only, an int tag that defaults to -1 until set, a separator flag, and public switch-style and
 * switch-state flags.
 */
package carinfo.cjspd.com.carinfo.bean;

/**
 * "我的"列表项: 分隔行、开关行或普通行; title/content 按布局的 android:tag 填入
 */
public class MineListEntity {

	private int bitmap;
	private String title;
	private String content;
	private int tag = -1;
	private boolean seprator;
	public boolean isSwitchStyle;
	public boolean isSwitchOn;

	public int getBitmap() {
		return bitmap;
	}

	public void setBitmap(int bitmap) {
		this.bitmap = bitmap;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public boolean getSeprator() {
		return seprator;
	}

	public void setSeprator(boolean seprator) {
		this.seprator = seprator;
	}
}
