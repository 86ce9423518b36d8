// Thin stand-in for the old SignalR client's HubProxy; it hands on to signalr4j's HubProxy.
package microsoft.aspnet.signalr.client.hubs;

import com.github.signalr4j.client.SignalRFuture;

public class HubProxy {
	private final com.github.signalr4j.client.hubs.HubProxy proxy;

	HubProxy(com.github.signalr4j.client.hubs.HubProxy proxy) {
		this.proxy = proxy;
	}

	public SignalRFuture<Void> invoke(String method, Object... args) {
		return proxy.invoke(method, args);
	}

	public void on(String eventName, SubscriptionHandler3<String, String, String> handler) {
		proxy.on(eventName, handler, String.class, String.class, String.class);
	}

	public void removeSubscription(String eventName) {
		proxy.removeSubscription(eventName);
	}
}
