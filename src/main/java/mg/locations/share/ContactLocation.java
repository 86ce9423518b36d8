/*
 * Fields-only record with public members and no behavior; every field except id is a String,
 * including Lat and Lon.
 */
package mg.locations.share;

public class ContactLocation {

	public int id;
	public String Country;
	public String City;
	public String Area;
	public String Street;
	public String Lat;
	public String Lon;
	public String Bat;
	public String Phone;
	public String txtMessage;
	public String LocationDate;
}
