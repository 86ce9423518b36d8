/*
 * Opens the shared SignalR hub connection in the background, sends the queued outgoing messages
 * once it is connected, and registers the handler that turns each incoming "addChatMessage" into
 * database rows, notifications, speech, shares or activity launches. doInBackground loads the
 * Android platform component and builds the connection and proxy if ChatService holds none. It
 * then schedules a timer task that tries to start the connection every 20 seconds until one start
 * completes. That completion cancels the timer and calls connectionwork, which registers this
 * phone with the hub and then sends the queues kept in Utilities.
 */
package mg.locations.share;

import static mg.locations.share.ChatService.HUB_NAME;
import static mg.locations.share.ChatService.HUB_URL;
import static mg.locations.share.ChatService.ToShare;
import static mg.locations.share.ChatService.connection;
import static mg.locations.share.ChatService.lat1;
import static mg.locations.share.ChatService.lon1;
import static mg.locations.share.ChatService.proxy;
import static mg.locations.share.ChatService.connectTimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.facebook.widget.FacebookDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler3;

class LongOperation extends AsyncTask<String, Object, String> {
	/**
	 * Supplies the context, the main-thread handlers and the shared notification lists.
	 */
	final ChatService service;
	/**
	 * Filled by SearchForContact and read when the notification text is built.
	 */
	String contactName = "", ContactId = "";
	/**
	 * Attempt counter and success flag for the registration loop in connectionwork; volatile
	 * because a Runnable posted to the main thread also increments count.
	 */
	volatile int count = 0;
	volatile boolean openedCorrectly = false;
	/**
	 * Reverse-geocoded address parts for the latest location message, or empty strings when none
	 * is found.
	 */
	String Street = "", Area = "", City = "", Country = "";
	LongOperation(ChatService service) {
		this.service = service;
	}

	/**
	 * Resolves contactName and ContactId for a phone number by scanning every phone row in the
	 * device contacts. Numbers are compared after removing whitespace, dashes and parentheses.
	 * They match when the stored number contains the given one, or occurs in the given one at a
	 * position after its start, but only when the given number has at least 7 characters. Example:
	 * "(012) 345-6789" matches a stored "0123456789" because both reduce to the same digits.
	 */
	void SearchForContact(String phone) {

		boolean found = false;

		Cursor phoneCursor = service
				.getApplicationContext()
				.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, null, null, null);
		while (phoneCursor.moveToNext()) {
			String phoneNumber = phoneCursor
					.getString(phoneCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			if ((phoneNumber.replaceAll("[\\s\\-()]", "").indexOf(
					phone.replaceAll("[\\s\\-()]", ""), 0) >= 0 || phone
					.replaceAll("[\\s\\-()]", "").indexOf(
							phoneNumber.replaceAll("[\\s\\-()]", ""), 0) > 0)
					&& phone.length() >= 7) {
				found = true;
				contactName = phoneCursor.getString(phoneCursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				ContactId = phoneCursor.getString(phoneCursor
						.getColumnIndex(ContactsContract.Contacts._ID));
				break;
			}
		}

		// Without a device match, the name comes from the recent-contacts table with ContactId
		// "-2". Failing that, the phone number is used as both name and id.
		if (!found) {
			DBHelper db = new DBHelper(service.getApplicationContext());
			db.open();
			String _name = db.getRecentContactByPhone(phone);
			if (_name != null) {
				contactName = _name;
				ContactId = "-2";
			} else {
				contactName = phone;
				ContactId = phone;
			}

			db.close();
		}

		phoneCursor.close();

	}

	/**
	 * Called once the hub connection has started. It sends SendPhoneNumber with the phone of the
	 * contact stored under id "-2" and blocks on each result. The queued chat messages go out only
	 * after that succeeds, while the queued track messages are tried in any case. Results are
	 * shown as toasts posted to the main thread.
	 */
	void connectionwork() {
		DBHelper db = new DBHelper(service.getApplicationContext());
		db.open();
		try {
			if (proxy != null) {
				openedCorrectly = false;
				count = 0;
				// Each failed invoke adds 1 to count, so the loop stops after the third failure or
				// the first success.
				do {
					try {
						try {
							try {

								proxy.invoke("SendPhoneNumber",
										db.getContact("-2").phone).get();

								openedCorrectly = true;
							} catch (InterruptedException e) {

								e.printStackTrace();
								count++;
							} catch (ExecutionException e) {

								e.printStackTrace();
								count++;
							}
						} catch (Exception e) {
							e.printStackTrace();
							count++;
						}
						// The toast shows only while the main screen is on top; its count++ runs
						// later on the main thread, after the loop has already ended on success.
						if (openedCorrectly && MainscreenActivity.activityontop) {
							service.StatusHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											service.getApplicationContext(),
											service.getApplicationContext()
													.getResources()
													.getString(R.string.connected),
											Toast.LENGTH_LONG).show();
									count++;

								}
							});
						}
					} catch (Exception ex) {
						count++;
						openedCorrectly = false;
						ex.printStackTrace();
					}

				} while (!openedCorrectly && count < 3);

			}

			// sent ends up holding the outcome of the last message tried, and that decides whether
			// the MessageSent toast appears.
			sent = false;

			if (openedCorrectly) {

				if (Utilities.outbound != null) {
					Vector<Integer> indexes = new Vector<Integer>();

					// Each queued message gets up to 4 attempts with its own counter. Successful
					// indexes are collected and removed only after the loop, so positions stay
					// stable while it runs.
					for (int i = 0; i < Utilities.outbound.size(); i++) {
						int count = 0;
						do {

							try {
								// Only the from and to of each entry are sent, with the fixed text
								// "osad" as the message.
								proxy.invoke("SendChatMessage",
										Utilities.outbound.get(i).from,
										Utilities.outbound.get(i).to,
										"osad").get();
								sent = true;
								indexes.add(i);

							} catch (InterruptedException e) {
								sent = false;
								count++;
								e.printStackTrace();
							} catch (ExecutionException e) {
								sent = false;
								count++;
								e.printStackTrace();
							} catch (Exception e) {
								sent = false;
								count++;
								e.printStackTrace();
							}
						} while (!sent && count < 4);
					}
					// remove from the end so the remaining indexes stay valid
					for (int i = indexes.size() - 1; i >= 0; i--) {
						Utilities.outbound.remove((int) indexes.get(i));
					}
				}

			}

			Tracksent = false;
			// Track messages get a single attempt each, and failed ones stay queued for a later
			// connection. Tracksent likewise reflects the last one tried.
			if (Utilities.outboundTrackMessage != null) {
				Vector<Integer> indexes = new Vector<Integer>();
				for (int i = 0; i < Utilities.outboundTrackMessage.size(); i++) {
					try {

						proxy.invoke(
								"SendChatMessage",
								Utilities.outboundTrackMessage.get(i).from,
								Utilities.outboundTrackMessage.get(i).to,
								Utilities.outboundTrackMessage.get(i).text)
								.get();
						indexes.add(i);
						Tracksent = true;

					} catch (InterruptedException | ExecutionException e) {
						Tracksent = false;

					} catch (Exception e) {

						Tracksent = false;
					}
				}
				// remove from the end so the remaining indexes stay valid
				for (int i = indexes.size() - 1; i >= 0; i--)
					Utilities.outboundTrackMessage.remove((int) indexes.get(i));
			}

			// Posted to the main thread because toasts need a looper; the connect timer is
			// cancelled here as well as in the start callback.
			service.handler.post(new Runnable() {

				@Override
				public void run() {

					if (connectTimer != null)
						connectTimer.cancel();

					if (sent && MainscreenActivity.activityontop) {
						Toast.makeText(
								service.getApplicationContext(),
								service.getApplicationContext().getResources()
										.getString(R.string.MessageSent),
								Toast.LENGTH_LONG).show();

					}
					if (Tracksent && LocationsView.Locationsactivityontop) {
						Toast.makeText(service.getApplicationContext(),
								"Track Request Sent", Toast.LENGTH_LONG).show();

					}

				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Created on the first spoken message and reused for later ones in this task.
	 */
	TextToSpeech ttobj;
	/**
	 * Written in connectionwork and read by the Runnable it posts.
	 */
	boolean sent, Tracksent;
	String MessageText = "";
	String sender1 = "";

	/**
	 * Battery value from the latest "infoosad" message.
	 */
	String batLevel1 = "";

	/**
	 * Sets up the connection and the message handler, then returns an empty string at once.
	 * Connecting happens on the timer thread, and messages are handled in the subscription
	 * callback.
	 */
	@Override
	protected String doInBackground(String... args) {
		try {

			// Must run before the connection is created so that the SignalR client uses its
			// Android HTTP component.
			Platform.loadPlatformComponent(new AndroidPlatformComponent());

			// Connection and proxy are static in ChatService, so a later run of this task reuses
			// them unless onDestroy cleared them.
			if (connection == null)
				connection = new MyHubConnection(HUB_URL);

			

			if (proxy == null)
				proxy = connection.createHubProxy(HUB_NAME);

			// Creates a new timer after onDestroy set it to null.
			if(connectTimer==null)
				connectTimer = new Timer();
			try {

				// The first attempt runs immediately and later ones every 20,000 ms. Each tick
				// with a network starts the connection and blocks on get() until the start
				// completes or fails. Failures are swallowed and the next tick tries again, and
				// any exception from scheduling is swallowed by the outer catch.
				if (connectTimer != null)
					connectTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (connection != null) {
								try {

									if (isNetworkConnectionAvailable()) {

										try {
											// After a completed start, the timer is cancelled so
											// no further attempts begin, and connectionwork runs
											// on this callback's thread.
											connection.start()
													.done(new Action<Void>() {
														@Override
														public void run(
																Void obj)
																throws Exception {
															if (MainscreenActivity.activityontop) {
																service.StatusHandler
																		.post(new Runnable() {
																			public void run() {
																				Toast.makeText(
																								service.getApplicationContext(),
																								service.getApplicationContext()
																										.getResources()
																										.getString(
																												R.string.signalR),
																								Toast.LENGTH_LONG)
																						.show();
																			}
																		});
															}
															connectTimer.cancel();

															connectionwork();

														}
													}).get();
										} catch (InterruptedException e) {
										} catch (ExecutionException e) {
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						}
					}, 0, 20000);
			} catch (Exception et) {
			}

			// removeSubscription comes first because the proxy outlives this task; without it,
			// each run would add another handler and every message would be processed once per
			// handler.
			if (proxy != null) {

				proxy.removeSubscription("addChatMessage");
				proxy.on("addChatMessage",
						new SubscriptionHandler3<String, String, String>() {

							@Override
							public void run(String messageNumber, String sender,
									final String message) {
								// A message equal to the previous one is dropped unless it starts
								// with "osad".
								if (!message.startsWith("osad")&&service.prevMessage.equals(message))
								{
									return;
								}
								
								sender1 = sender;

								Log.i("signalr", "Message Received " + message);

								try {

									// Acknowledges the message by its number before processing it;
									// an interrupted or failed acknowledgement does not stop
									// processing.
									proxy.invoke("MessageDelivered",
											messageNumber).get();

								} catch (InterruptedException e) {

								} catch (ExecutionException e) {

								}

								
								
								// db2 is opened separately for the location branch and for the
								// contact scan below, and closed after each.
								DBHelper db2 = new DBHelper(service.getApplicationContext());
								// Location messages are split on spaces: the second token is the
								// battery level, the third holds "q=lat,lon", and tokens from the
								// fourth onward form the text when the fourth contains "?*msg:".
								// Example: "infoosad 80 q=30.1,31.2 ?*msg:hi there" gives bat
								// "80", lat "30.1", lon "31.2" and MessageText "hi there " with a
								// trailing space.
								if (message.startsWith("infoosad")) {

									Log.i("osad", "Message Rec" + message);

									String[] mssg = message.split(" ");

									db2.open();
									String bat, lat, lon;
									bat = mssg[1];
									batLevel1 = bat;
									lat = mssg[2].substring(
											mssg[2].indexOf("q=") + 2,
											mssg[2].indexOf(","));
									lon = mssg[2].substring(
											mssg[2].indexOf(",") + 1);

									// The parsed coordinates go to the static lat1 and lon1 in
									// ChatService; a malformed number throws NumberFormatException
									// and ends this handler call.
									lat1 = Double.parseDouble(lat);
									lon1 = Double.parseDouble(lon);
									MessageText = "";
									if(mssg.length>=4 && mssg[3].contains("?*msg:"))
									for (int i = 3; i < mssg.length; i++) {
										if (i == 3)
											MessageText += mssg[3]
													.substring(mssg[3]
															.indexOf("?*msg:") + 6)
													+ " ";
										else
											MessageText += mssg[i] + " ";

									}
									
									try {
										Geocoder coder = new Geocoder(service,
												Locale.getDefault());
										
										List<Address> foundGeocode = coder
												.getFromLocation(Double
														.parseDouble(lat.trim()),
														Double.parseDouble(lon
																.trim()), 1);
										

										if (foundGeocode != null) {
											if ((foundGeocode.get(0)
													.getAddressLine(0) != null)
													&& foundGeocode.get(0) != null
													&& foundGeocode.get(0)
															.getAddressLine(0) != "")
												Street = foundGeocode.get(0)
														.getAddressLine(0);
											else
												Street = "";
										} else {
											Street = "";
										}

										if (foundGeocode != null) {
											if ((foundGeocode.get(0)
													.getAddressLine(1) != null)
													&& foundGeocode.get(0)
															.getAddressLine(1) != "")
												Area = foundGeocode.get(0)
														.getAddressLine(1);
											else
												Area = "";
										} else
											Area = "";
										if (foundGeocode != null) {
											if ((foundGeocode.get(0)
													.getAddressLine(2) != null)
													&& foundGeocode.get(0)
															.getAddressLine(2) != "")
												City = foundGeocode.get(0)
														.getAddressLine(2);
											else
												City = "";
										} else
											City = "";
										if (foundGeocode != null) {
											if ((foundGeocode.get(0)
													.getCountryName() != null)
													&& foundGeocode.get(0)
															.getCountryName() != "")
												Country = foundGeocode.get(0)
														.getCountryName();
											else
												Country = "";
										} else
											Country = "";
										
									} catch (Exception ex) {
										Street = Area = City = Country = ""; // no address for this position
									}

									db2.execSQL();
									// A "share:" marker triggers sharing: the marker is removed
									// from the text and a map link to lat,lon is stored in
									// ToShare. The share itself happens only while the main screen
									// is on top.
									if (MessageText.contains("share:")) {
										MessageText = MessageText.replace(
												"share:", "");
										ToShare = Uri.parse("http://maps.google.com/maps?q="+lat+","+lon).toString();
										Log.i("osad", "should share");
										// The posted tasks share these copies: the next message may change the fields first.
										final String sharedText = MessageText, sharedLink = ToShare;
										if (MainscreenActivity.activityontop) {
											try {

												// When the Facebook app is installed and its share
												// dialog is available, ShareFB is started with the
												// text. When the app is installed but the dialog is
												// not available, nothing is shared. Without the app,
												// or when this branch throws, a tweet intent is
												// built instead.
												if (MainscreenActivity.fbInstalled) {

													Log.i("osad",
															"inside share waiting for showing dialog");

													if (FacebookDialog
															.canPresentShareDialog(
																	service.getApplicationContext(),
																	FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
														Log.i("osad",
																"inside share waiting for showing dialog");
														Intent i = new Intent(
																service.getApplicationContext(),
																ShareFB.class);
														i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														i.putExtra(
																"TextMessage",
																MessageText);

														service.startActivity(i);

													}

												} else {

													// Posted to the main thread. The text is URL-encoded
													// as UTF-8 and the link is added as the url
													// parameter.
													service.handler
															.post(new Runnable() {
																@Override
																public void run() {
																	String status = "";
																	try {
																		status = URLEncoder
																				.encode(sharedText,
																						"UTF-8");
																	} catch (UnsupportedEncodingException e1) {
																		e1.printStackTrace();
																	}
																	String tweetUrl = String
																			.format("https://twitter.com/intent/tweet?text=%s&url=%s",
																					status,
																					sharedLink);
																	Uri uri = Uri
																			.parse(tweetUrl);

																	// Tell
																	// the
																	// Twitter
																	// app
																	// we
																	// want
																	// to
																	// handle
																	// this
																	// intent
																	Intent intent = new Intent(
																			Intent.ACTION_VIEW,
																			uri);
																	List<ResolveInfo> matches = service
																			.getPackageManager()
																			.queryIntentActivities(
																					intent,
																					0);
																	// Among the activities that can open the URL, any
																	// whose package starts with "com.twitter" is chosen,
																	// and the last such match is kept. With none, the
																	// intent resolves as usual.
																	for (ResolveInfo info : matches) {
																		if (info.activityInfo.packageName
																				.toLowerCase()
																				.startsWith(
																						"com.twitter")) {
																			intent.setPackage(info.activityInfo.packageName);
																		}
																	}

																	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																	service.startActivity(intent);
																}
															});

												}
											} catch (Exception e) {

												// The same tweet fallback, used when the Facebook
												// path throws.
												service.handler
														.post(new Runnable() {
															@Override
															public void run() {
																String status = "";
																try {
																	status = URLEncoder
																			.encode(sharedText,
																					"UTF-8");
																} catch (UnsupportedEncodingException e1) {
																	e1.printStackTrace();
																}
																String tweetUrl = String
																		.format("https://twitter.com/intent/tweet?text=%s&url=%s",
																				status,
																				sharedLink);
																Uri uri = Uri
																		.parse(tweetUrl);

																// Tell the
																// Twitter
																// app we
																// want to
																// handle
																// this
																// intent
																Intent intent = new Intent(
																		Intent.ACTION_VIEW,
																		uri);
																List<ResolveInfo> matches = service
																		.getPackageManager()
																		.queryIntentActivities(
																				intent,
																				0);
																for (ResolveInfo info : matches) {
																	if (info.activityInfo.packageName
																			.toLowerCase()
																			.startsWith(
																					"com.twitter")) {
																		intent.setPackage(info.activityInfo.packageName);
																	}
																}

																intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																service.startActivity(intent);
															}
														});

											}
										}

									}
									if (MessageText.contains("share:")) {
										MessageText = MessageText.replace(
												"share:", "");
									}
									

									// Speech runs only when CheckSpeech returns true. The engine
									// starts asynchronously, so the first message is spoken from
									// onInit, which tries the default locale and falls back to US
									// English when its data is missing or unsupported. Later
									// messages are spoken at once and replace anything still
									// queued.
									try {
										boolean yesornoSpeech = service
												.CheckSpeech();
										if (!yesornoSpeech) {
										} else {
											MainscreenActivity.inthesameApp = true;
											if (ttobj == null) {
												ttobj = new TextToSpeech(
														service.getApplicationContext(),
														new TextToSpeech.OnInitListener() {
															@Override
															public void onInit(
																	int status) {
																if (status != TextToSpeech.ERROR) {
																	if (ttobj != null) {
																		int result = ttobj
																				.setLanguage(Locale
																						.getDefault());
																		if (result == TextToSpeech.LANG_MISSING_DATA
																				|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
																			ttobj.setLanguage(Locale.US);
																		}

																		ttobj.setSpeechRate(0.8f);
																		ttobj.speak(
																				MessageText,
																				TextToSpeech.QUEUE_FLUSH,
																				null);
																	}
																}
															}

														});
											} else {
												ttobj.speak(MessageText,
														TextToSpeech.QUEUE_FLUSH,
														null);
											}
										}

									} catch (Exception e) {

									}
									Log.i("osad", "Message Text" + MessageText);

									// Stores the location with the geocoded address and the text,
									// then resolves the sender's display name for the
									// notification.
									db2.insertLocations(lat, lon, sender, bat,
											Street, Area, City, Country,
											MessageText);
									db2.close();

									SearchForContact(sender);

									// A contact's first location gets a new notification id from 0
									// to 9,999,999, redrawn until it is not already in randoms2;
									// later locations reuse the id at the contact's index.
									int randomNumber = 0;
									Random generator = new Random();
									if (!service.contacts2
											.contains(contactName)) {
										randomNumber = generator
												.nextInt(10000000);
										while (service.randoms2
												.contains(randomNumber)) {
											randomNumber = generator
													.nextInt(10000000);
										}
										service.randoms2.add(randomNumber);
									}
									Intent viewIntent = new Intent(service,
											InteristialSample2.class);

									viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									viewIntent.putExtra("Number2", sender);
									Intent replyIntent = new Intent(service,
											InteristialSample2.class);

									replyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									replyIntent.putExtra("Number2", sender);
									Intent deleteIntent = new Intent(service,
											DeleteIntent2.class);

									deleteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);

									viewIntent.putExtra("NotificationId", randomNumber);
									replyIntent.putExtra("NotificationId", randomNumber);
									deleteIntent.putExtra("NotificationId", randomNumber);

									// Each PendingIntent uses the current time in milliseconds,
									// cast to int, as its request code, so it does not replace
									// those of earlier notifications that target the same
									// activity.
									PendingIntent pReplyIntent = PendingIntent
											.getActivity(service,
													(int) System
															.currentTimeMillis(),
													replyIntent,
													PendingIntent.FLAG_UPDATE_CURRENT);
									PendingIntent pDeleteIntent = PendingIntent
											.getActivity(service,
													(int) System
															.currentTimeMillis(),
													deleteIntent,
													PendingIntent.FLAG_UPDATE_CURRENT);
									PendingIntent pIntent = PendingIntent
											.getActivity(service,
													(int) System
															.currentTimeMillis(),
													viewIntent,
													PendingIntent.FLAG_UPDATE_CURRENT);
									NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
											service)
											.setContentTitle(
													"Location Received")
											.setContentText(
													service.getString(R.string.message_received)
															+ " "
															+ contactName)
											.setSmallIcon(
													R.drawable.ic_launcher)
											.setContentIntent(pIntent)
											.setStyle(
													new NotificationCompat.BigTextStyle()
															.bigText(service
																	.getString(R.string.message_received)
																	+ " "
																	+ contactName))
											.addAction(
													R.drawable.reply_notifica,
													service.getString(R.string.Reply),
													pReplyIntent)
											.addAction(
													R.drawable.delete_icon_24,
													service.getString(R.string.Delete),
													pDeleteIntent);

									Notification myNotifiction;
									boolean second = false;
									Uri alarmSound = RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

									// First notification for a contact: its count is 1, and its
									// notification, name and id are appended at the same index of
									// the three parallel lists.
									if (!service.contacts2
											.contains(contactName)) {

										notificationBuilder.setNumber(1);
										Intent dismissIntent = new Intent(service,
												DeleteIntent2.class);

										dismissIntent.putExtra("NotificationId",
												randomNumber);
										notificationBuilder
												.setDeleteIntent(PendingIntent
														.getActivity(
																service,
																(int) System
																		.currentTimeMillis(),
																dismissIntent,
																PendingIntent.FLAG_UPDATE_CURRENT));

										myNotifiction = notificationBuilder
												.build();

										service.notifications2
												.add(myNotifiction);
										service.contacts2.add(contactName);
									} else {

										// Repeat contact: a "Location Update" notification is
										// built with the count of the stored one plus 1 and
										// replaces it in the list. Example: the third location
										// from the same contact shows number 3.
										second = true;
										Intent viewIntent_ = new Intent(service,
												InteristialSample2.class);

										viewIntent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										viewIntent_.putExtra("Number2", sender);
										Intent replyIntent_ = new Intent(service,
												InteristialSample2.class);

										replyIntent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										replyIntent_.putExtra("Number2", sender);
										Intent deleteIntent_ = new Intent(service,
												DeleteIntent2.class);
										deleteIntent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);

										viewIntent_.putExtra(
												"NotificationId",
												service.randoms2
														.get(service.contacts2
																.indexOf(contactName)));
										replyIntent_.putExtra(
												"NotificationId",
												service.randoms2
														.get(service.contacts2
																.indexOf(contactName)));
										deleteIntent_.putExtra(
												"NotificationId",
												service.randoms2
														.get(service.contacts2
																.indexOf(contactName)));

										PendingIntent pReplyIntent_ = PendingIntent
												.getActivity(
														service,
														(int) System
																.currentTimeMillis(),
														replyIntent_,
														PendingIntent.FLAG_UPDATE_CURRENT);
										PendingIntent pDeleteIntent_ = PendingIntent
												.getActivity(
														service,
														(int) System
																.currentTimeMillis(),
														deleteIntent_,
														PendingIntent.FLAG_UPDATE_CURRENT);
										PendingIntent pIntent_ = PendingIntent
												.getActivity(
														service,
														(int) System
																.currentTimeMillis(),
														viewIntent_,
														PendingIntent.FLAG_UPDATE_CURRENT);
										NotificationCompat.Builder notificationBuilder_ = new NotificationCompat.Builder(
												service)
												.setContentTitle(
														"Location Update")
												.setContentText(
														service.getString(R.string.message_received)
																+ " "
																+ contactName)
												.setSmallIcon(
														R.drawable.ic_launcher)
												.setContentIntent(pIntent_)
												.setStyle(
														new NotificationCompat.BigTextStyle()
																.bigText(service
																		.getString(R.string.message_received)
																		+ " "
																		+ contactName))
												.addAction(
														R.drawable.reply_notifica,
														service.getString(R.string.Reply),
														pReplyIntent_)
												.addAction(
														R.drawable.delete_icon_24,
														service.getString(R.string.Delete),
														pDeleteIntent_);
										Notification oldnotification = service.notifications2
												.get(service.contacts2
														.indexOf(contactName));

										notificationBuilder_
												.setNumber(oldnotification.number + 1);

										Intent dismissIntent = new Intent(service,
												DeleteIntent2.class);
										dismissIntent.putExtra(
												"NotificationId",
												service.randoms2
														.get(service.contacts2
																.indexOf(contactName)));
										dismissIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										notificationBuilder_
												.setDeleteIntent(PendingIntent
														.getActivity(
																service,
																(int) System
																		.currentTimeMillis(),
																dismissIntent,
																PendingIntent.FLAG_UPDATE_CURRENT));

										myNotifiction = notificationBuilder_
												.build();
										myNotifiction.sound = alarmSound;

										service.notifications2
												.set(service.contacts2
														.indexOf(contactName),
														myNotifiction);
									}

									myNotifiction.sound = alarmSound;
									NotificationManager notificationManager = (NotificationManager) service
											.getSystemService(Context.NOTIFICATION_SERVICE);
									myNotifiction.flags |= Notification.FLAG_AUTO_CANCEL;
									// Posting under the stored id makes a repeat update the
									// contact's existing notification instead of adding a new one.
									if (!second) {
										notificationManager.notify(
												randomNumber, myNotifiction);

									} else {
										myNotifiction.flags |= Notification.FLAG_AUTO_CANCEL;
										notificationManager
												.notify(service.randoms2
														.get(service.contacts2
																.indexOf(contactName)),
														myNotifiction);
									}
									// Refreshes the locations screen on its UI thread while it is
									// showing.
									if (LocationsView.Locationsactivityontop
											&& LocationsView.staticact != null) {

										LocationsView.staticact
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {

														LocationsView
																.RefreshLocations();
													}
												});

									}
								}

								// Every message, location or not, is then checked against the
								// app's contacts. The sender and column 3 of each row are stripped
								// of whitespace, dashes and parentheses, and they match when equal
								// or when either contains the other. Example: sender "(555)
								// 010-2000" becomes "5550102000", which contains a stored
								// "0102000". A match counts only for messages starting with "Where
								// are you?", "where", "osad", "Track" or "Stop".
								db2.open();
								boolean canBeStarted = false;

								Cursor phoneCursor = db2.getAllContacts();
								if (phoneCursor.moveToFirst()) {
									do {
										if (sender
												.replaceAll("[\\s\\-()]", "")
												.equals(phoneCursor
														.getString(3)
														.replaceAll(
																"[\\s\\-()]",
																""))
												|| sender
														.replaceAll(
																"[\\s\\-()]", "")
														.contains(
																phoneCursor
																		.getString(
																				3)
																		.replaceAll(
																				"[\\s\\-()]",
																				""))
												|| phoneCursor
														.getString(3)
														.replaceAll(
																"[\\s\\-()]", "")
														.contains(
																sender
																		.replaceAll(
																				"[\\s\\-()]",
																				"")))

										{
											if (message
													.startsWith("Where are you?")
													|| message
															.startsWith("where")
													|| message
															.startsWith("osad")
													|| message
															.startsWith("Track")
													|| message
															.startsWith("Stop")) {
												canBeStarted = true;
												break;
											}
										}

									} while (phoneCursor.moveToNext());
								}
								phoneCursor.close();

								// A track request from a known contact posts a notification,
								// records the sender in tracked-by if it is absent, and opens
								// batteryact with Track set to "Track".
								if (canBeStarted && message.startsWith("Track")) {
									SearchForContact(sender);

									Intent batteryIntent = new Intent(service
											.getApplicationContext(),
											batteryact.class);
									batteryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									batteryIntent.putExtra("str", message);
									batteryIntent.putExtra("senderTel", sender);
									batteryIntent.putExtra("Track", "Track");
									NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
											service)
											.setContentTitle(
													service.getString(R.string.track_request_received))
											.setContentText(
													service.getString(R.string.want_track_update)
															+ " "
															+ contactName)
											.setSmallIcon(
													R.drawable.ic_launcher);
									Uri alarmSound = RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									Notification myNotifiction = notificationBuilder.build();
									NotificationManager notificationManager = (NotificationManager) service
											.getSystemService(Context.NOTIFICATION_SERVICE);
									myNotifiction.flags |= Notification.FLAG_AUTO_CANCEL;
									myNotifiction.sound = alarmSound;
									notificationManager.notify(
											new Random().nextInt(30000),
											myNotifiction);

									if (!db2.checkTrackedBy(sender))
										db2.insertTrackedBy(sender);
									if (MainscreenActivity.activityontop) {
										MainscreenActivity.inthesameApp = true;
										MainscreenActivity.aftercontactselected = true;
									}
									service.getApplicationContext()
											.startActivity(batteryIntent);

								} else if (canBeStarted
										&& message.startsWith("Stop")) {
									// A stop request posts a notification, removes the sender from
									// tracked-by and opens batteryact with Track set to "Stop".
									SearchForContact(sender);

									Intent batteryIntent = new Intent(service
											.getApplicationContext(),
											batteryact.class);
									batteryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									batteryIntent.putExtra("str", message);
									batteryIntent.putExtra("senderTel", sender);
									batteryIntent.putExtra("Track", "Stop");
									NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
											service)
											.setContentTitle(
													service.getString(R.string.Stop_tracking))
											.setContentText(
													service.getString(R.string.Stop_track_request)
															+ " "
															+ contactName)
											.setSmallIcon(
													R.drawable.ic_launcher);
									Uri alarmSound = RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									Notification myNotifiction = notificationBuilder.build();
									NotificationManager notificationManager = (NotificationManager) service
											.getSystemService(Context.NOTIFICATION_SERVICE);
									myNotifiction.flags |= Notification.FLAG_AUTO_CANCEL;
									myNotifiction.sound = alarmSound;
									notificationManager.notify(
											new Random().nextInt(30000),
											myNotifiction);
									db2.deleteTrackedBy(sender);
									if (MainscreenActivity.activityontop) {
										MainscreenActivity.inthesameApp = true;
										MainscreenActivity.aftercontactselected = true;
									}
									service.getApplicationContext()
											.startActivity(batteryIntent);

								} else if (canBeStarted) {
									// Any other accepted prefix opens batteryact with an empty
									// Track extra and the message in both "str" and "Message".
									Intent batteryIntent = new Intent(service
											.getApplicationContext(),
											batteryact.class);
									batteryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									batteryIntent.putExtra("str", message);

									batteryIntent.putExtra("Message", message);
									batteryIntent.putExtra("senderTel", sender);
									batteryIntent.putExtra("Track", "");
									
									if (MainscreenActivity.activityontop) {
										MainscreenActivity.aftercontactselected = true;
										MainscreenActivity.inthesameApp = true;
									}

									service.getApplicationContext()
											.startActivity(batteryIntent);

								}

								else if (message.startsWith("Rate")) {
									// The remaining prefixes need no contact match. Because
									// canBeStarted requires one of the five prefixes above, these
									// branches run only for messages without them. "Rate" posts a
									// notification that opens RateActivity, unless the "showrate"
									// preference is false.
									SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(service);
									boolean showrate = prefs.getBoolean(
											"showrate", true);
									if (showrate) {
										Intent i = new Intent(service,
												RateActivity.class);
										PendingIntent pIntent = PendingIntent
												.getActivity(
														service,
														(int) System
																.currentTimeMillis(),
														i,
														PendingIntent.FLAG_UPDATE_CURRENT);
										NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
												service)
												.setContentTitle(
														service.getResources()
																.getString(
																		R.string.Rate))
												.setContentText(
														service.getResources()
																.getString(
																		R.string.Rate))
												.setSmallIcon(
														R.drawable.ic_launcher)
												.setContentIntent(pIntent)
										;
										Uri alarmSound = RingtoneManager
												.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

										Notification myNotifiction = notificationBuilder
												.build();
										NotificationManager notificationManager = (NotificationManager) service
												.getSystemService(Context.NOTIFICATION_SERVICE);
										myNotifiction.flags |= Notification.FLAG_AUTO_CANCEL;
										myNotifiction.sound = alarmSound;
										// One-off notifications take a random id below 30,000 and
										// are not kept in the lists, so each one adds a new entry.
										notificationManager.notify(
												new Random().nextInt(30000),
												myNotifiction);
									}
								} else if (message.startsWith("adson")) {
									// "adson" and "adsoff" set the "ads" preference to true and
									// false; their prefixes differ in the fifth character, so
									// neither one catches the other.
									SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(service
													.getApplicationContext());
									SharedPreferences.Editor editor = prefs
											.edit();
									editor.putBoolean("ads", true);

									editor.commit();

								} else if (message.startsWith("adsoff")) {
									SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(service
													.getApplicationContext());
									SharedPreferences.Editor editor = prefs
											.edit();
									editor.putBoolean("ads", false);

									editor.commit();

								} else if (message.startsWith("GM")) {
									// "GM" posts a notification that opens InteristialSample and
									// shows the message without its "GM " prefix.
									Intent i = new Intent(service,
											InteristialSample.class);
									PendingIntent pIntent = PendingIntent
											.getActivity(
													service,
													(int) System
															.currentTimeMillis(),
													i,
													PendingIntent.FLAG_UPDATE_CURRENT);
									NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
											service)
											.setContentTitle(
													"Find near by friends")
											.setContentText(
													message.replace("GM ", ""))
											.setSmallIcon(
													R.drawable.ic_launcher)
											.setContentIntent(pIntent);

									Uri alarmSound = RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

									Notification myNotifiction = notificationBuilder.build();
									NotificationManager notificationManager = (NotificationManager) service
											.getSystemService(Context.NOTIFICATION_SERVICE);
									myNotifiction.flags |= Notification.FLAG_AUTO_CANCEL;
									myNotifiction.sound = alarmSound;
									notificationManager.notify(
											new Random().nextInt(30000),
											myNotifiction);
								} else if (message.startsWith("Not Found")) {
									// "Not Found" posts a notification whose tap sends, through
									// ACTION_SEND, a plain-text invitation containing the app's
									// store page.
									Intent share = new Intent(
											Intent.ACTION_SEND);
									share.setType("text/plain");
									share.putExtra(Intent.EXTRA_SUBJECT, service
											.getApplicationContext()
											.getResources()
											.getString(R.string.app_scope));
									final String appPackageName = "mg.locations.share";
									String shareText = "\n\n"
											+ service
													.getApplicationContext()
													.getResources()
													.getString(
															R.string.crowd_sages)
											+ "\n\n";
									share.putExtra(Intent.EXTRA_TEXT, shareText
											+ "https://play.google.com/store/apps/details?id="
											+ appPackageName);
									PendingIntent pIntent = PendingIntent
											.getActivity(
													service,
													(int) System
															.currentTimeMillis(),
													share,
													PendingIntent.FLAG_UPDATE_CURRENT);
									NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
											service)
											.setContentTitle(
													service.getApplicationContext()
															.getResources()
															.getString(
																	R.string.app_active))
											.setContentText(
													service.getApplicationContext()
															.getResources()
															.getString(
																	R.string.not_found))
											.setSmallIcon(
													R.drawable.ic_launcher)
											.setContentIntent(pIntent);
									if (MainscreenActivity.activityontop) {
										MainscreenActivity.inthesameApp = true;
										MainscreenActivity.aftercontactselected = true;
									}
									Uri alarmSound = RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									Notification myNotifiction = notificationBuilder.build();
									NotificationManager notificationManager = (NotificationManager) service
											.getSystemService(Context.NOTIFICATION_SERVICE);
									myNotifiction.flags |= Notification.FLAG_AUTO_CANCEL;
									myNotifiction.sound = alarmSound;
									notificationManager.notify(
											new Random().nextInt(30000),
											myNotifiction);
								}
								db2.close();

								// A location request from a sender who is not in the contacts
								// opens SettingsWarn with the message and the sender. "infoosad"
								// messages never reach this branch because they start with "info".
								if (!canBeStarted
										&& (message
												.startsWith("Where are you?")
												|| message.startsWith("where") || message
													.startsWith("osad"))) {
									Intent warnIntent = new Intent(service,
											SettingsWarn.class);
									warnIntent.putExtra("str", message);
									warnIntent.putExtra("senderTel", sender);

									if (MainscreenActivity.activityontop) {

										MainscreenActivity.aftercontactselected = true;
										MainscreenActivity.inthesameApp = true;
									}
									warnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);

									service.getApplication().startActivity(warnIntent);

								}

								// Recorded only when the handler reaches its end, so a message
								// whose processing threw is not treated as a repeat.
								service.prevMessage = message;
							}
						});

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * The same check as in ChatService, run against the service's ConnectivityManager; the timer
	 * task calls it before each start attempt.
	 */
	boolean isNetworkConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) service
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return false;
		NetworkInfo.State network = info.getState();
		return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
	}
}
