// Thin stand-in for the old SignalR client's Action; it is signalr4j's Action under the old name.
package microsoft.aspnet.signalr.client;

public interface Action<E> extends com.github.signalr4j.client.Action<E> {
	void run(E obj) throws Exception;
}
