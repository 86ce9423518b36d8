package mg.locations.share;

import microsoft.aspnet.signalr.client.hubs.HubConnection;

/**
 * The app's connection to the hub at the given url.
 */
public class MyHubConnection extends HubConnection {
	public MyHubConnection(String url) {
		super(url);
	}
}
