/*
 * Static state shared across the app: a movement-service flag and synchronized outbound Message
 * and TrackMessage lists.
 */
package mg.locations.share;

import java.util.Vector;

public class Utilities {
	public static boolean FirstTimeMovementService=false;
	public static Vector<Message> outbound=new Vector<Message>();
	public static Vector<TrackMessage> outboundTrackMessage=new Vector<TrackMessage>();

}
