/*
 * A local chat screen: typed text becomes a ChatMessage appended to a ChatArrayAdapter, either on
 * Enter or on the Send button, and the boolean side flips after each message. A data-set observer
 * on the adapter moves the list selection to the newest row whenever the data changes. The shown
 * code has no network or storage step.
 */
package mg.locations.share;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

public class ChatBubbleActivity extends Activity {

	Intent intent;

	private static final String TAG = "ChatActivity";

	ChatArrayAdapter chatArrayAdapter;

	ListView listView;
	private Button buttonSend;

	private EditText chatText;
	/**
	 * The first message uses side false; after that, messages alternate between the two sides
	 * because sendChatMessage flips the flag every time.
	 */
	private boolean side = false;

	/**
	 * Returns true so the key listener reports Enter as consumed and the EditText does not handle
	 * it as well. Empty text is still added as an empty message.
	 */
	final boolean sendChatMessage() {
		chatArrayAdapter.add(new ChatMessage(side, chatText.getText()
				.toString()));
		chatText.setText("");
		side = !side;
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		buttonSend = (Button) findViewById(R.id.send);

		listView = (ListView) findViewById(R.id.msgview);

		chatArrayAdapter = new ChatArrayAdapter(getApplicationContext(),
				R.layout.activity_chat_singlemessage);
		listView.setAdapter(chatArrayAdapter);

		chatText = (EditText) findViewById(R.id.msg);
		chatText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the ACTION_DOWN of Enter sends, so the matching key-up does not send again;
				// other keys return false and type normally.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					return sendChatMessage();
				}
				return false;
			}
		});
		buttonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				sendChatMessage();
			}
		});

		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setAdapter(chatArrayAdapter);

		// to scroll the list view to bottom on data change
		chatArrayAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// Selecting index count-1 scrolls to the message that was just added.
				listView.setSelection(chatArrayAdapter.getCount() - 1);
			}
		});
	}

}
