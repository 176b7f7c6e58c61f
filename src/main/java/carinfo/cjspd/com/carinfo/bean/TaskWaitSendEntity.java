/*
 * Holds one row of a selectable list: three text fields and a selected flag, which start as null
 * and false.
 */
package carinfo.cjspd.com.carinfo.bean;

public class TaskWaitSendEntity {

	private String targetPart;
	private String description;
	private String receivPerson;
	private boolean selected;

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * This getter has no get prefix, so callers read the value through targetPart().
	 */
	public String targetPart() {
		return targetPart;
	}

	public void setTargetPart(String targetPart) {
		this.targetPart = targetPart;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getReceivPerson() {
		return receivPerson;
	}

	public void setReceivPerson(String receivPerson) {
		this.receivPerson = receivPerson;
	}
}
