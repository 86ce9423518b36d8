package mg.locations.share;

import java.util.Vector;

public class Utilities {
	public static boolean FirstTimeMovementService=false;
	/**
	 * Static, app-wide queues; Vector methods are synchronized.
	 */
	public static Vector outbound=new Vector();
	public static Vector outboundTrackMessage=new Vector();

}
