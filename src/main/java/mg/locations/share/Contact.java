/*
 * Mutable record of one contact: ID, exposed as "code", plus name, phone and a selected flag that
 * CustomAdapter's checkbox writes. toString returns the name, so default adapter views show it.
 */
package mg.locations.share;

public class Contact {
	String ID = null;
	String name = null;
	String phone = null;
	boolean selected = false;

	public Contact(String ID, String name, String phone, boolean selected) {
		super();
		this.ID = ID;
		this.name = name;
		this.phone = phone;
		this.selected = selected;

	}

	public String getCode() {
		return ID;
	}

	public String getName() {
		return name;
	}




	public boolean isSelected() {
		return selected;
	}

	public void setCode(String ID) {
		this.ID = ID;
	}

	public void setName(String name) {
		this.name = name;
	}



	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String toString() {
		return name;
	}


}
