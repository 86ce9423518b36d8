// Thin stand-in for the old SignalR client's SubscriptionHandler3; it is signalr4j's SubscriptionHandler3 under the old name.
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler3<E1, E2, E3> extends com.github.signalr4j.client.hubs.SubscriptionHandler3<E1, E2, E3> {
	void run(E1 p1, E2 p2, E3 p3);
}
