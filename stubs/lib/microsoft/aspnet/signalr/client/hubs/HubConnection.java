// Thin stand-in for the old SignalR client's HubConnection; it hands on to signalr4j's HubConnection.
package microsoft.aspnet.signalr.client.hubs;

import com.github.signalr4j.client.ConnectionBase;
import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.transport.ConnectionType;
import com.github.signalr4j.client.transport.DataResultCallback;
import com.github.signalr4j.client.transport.LongPollingTransport;

import microsoft.aspnet.signalr.client.ConnectionState;

public class HubConnection {
	private final com.github.signalr4j.client.hubs.HubConnection connection;

	public HubConnection(String url) {
		connection = new com.github.signalr4j.client.hubs.HubConnection(url);
	}

	// Long polling, named explicitly: signalr4j's automatic transport insists on WebSockets first.
	// signalr4j polls on only if the connection is Connected once a (re)connect reply is read, and a
	// hub on this machine can answer before the starting thread has switched the state: the reply
	// waits for that switch (at most a second), so the connection never stays without a poll.
	public SignalRFuture<Void> start() {
		return connection.start(new LongPollingTransport(connection.getLogger()) {
			@Override
			public SignalRFuture<Void> start(ConnectionBase c, ConnectionType type, DataResultCallback callback) {
				return super.start(c, type, data -> {
					callback.onData(data);
					for (int i = 0; i < 1000 && (c.getState() == com.github.signalr4j.client.ConnectionState.Connecting
							|| c.getState() == com.github.signalr4j.client.ConnectionState.Reconnecting); i++)
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							return;
						}
				});
			}
		});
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
