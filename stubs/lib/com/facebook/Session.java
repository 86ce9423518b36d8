// Plain stand-in for the Facebook SDK's Session (a sign-in service that can't be had here); the app only names the type.
package com.facebook;

public class Session {
	public interface StatusCallback {
	}
}
