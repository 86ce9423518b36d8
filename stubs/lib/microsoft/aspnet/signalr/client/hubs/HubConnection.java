// Thin stand-in for the old SignalR client's HubConnection; it hands on to signalr4j's HubConnection.
package microsoft.aspnet.signalr.client.hubs;

import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.transport.LongPollingTransport;

import microsoft.aspnet.signalr.client.ConnectionState;

public class HubConnection {
	private final com.github.signalr4j.client.hubs.HubConnection connection;

	public HubConnection(String url) {
		connection = new com.github.signalr4j.client.hubs.HubConnection(url);
	}

	// Long polling, named explicitly: signalr4j's automatic transport insists on WebSockets first.
	public SignalRFuture<Void> start() {
		return connection.start(new LongPollingTransport(connection.getLogger()));
	}

	public ConnectionState getState() {
		return ConnectionState.valueOf(connection.getState().name());
	}

	public HubProxy createHubProxy(String hubName) {
		return new HubProxy(connection.createHubProxy(hubName));
	}

	public void disconnect() {
		connection.disconnect();
	}
}
