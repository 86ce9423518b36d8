// Thin stand-in for the old SignalR client's Platform; it hands on to signalr4j's Platform.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {
	public static void loadPlatformComponent(AndroidPlatformComponent component) {
		com.github.signalr4j.client.Platform.loadPlatformComponent(component);
	}
}
