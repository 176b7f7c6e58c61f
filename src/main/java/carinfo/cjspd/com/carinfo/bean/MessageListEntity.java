package carinfo.cjspd.com.carinfo.bean;

/**
 * 消息列表项(Message_List 接口的 messageList), 字段名与列表项布局的 android:tag 一致
 */
public class MessageListEntity {

	public String title;
	public String content;
	public String createDate;
}
