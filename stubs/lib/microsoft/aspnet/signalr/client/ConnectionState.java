// Thin stand-in for the old SignalR client's ConnectionState; it hands on to signalr4j (same state names).
package microsoft.aspnet.signalr.client;

public enum ConnectionState {
	Connecting, Connected, Reconnecting, Disconnected
}
