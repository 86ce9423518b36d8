/*
 * Fills one list row per ChatMessage, reusing a recycled row when given one; the text goes into
 * the singleMessage view, and the left flag picks both the background colour and the side the
 * bubble sits on.
 */
package mg.locations.share;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Chat bubbles: each message on its side, in its side's colour.
 */
public class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {
	final int resource;

	public ChatArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		resource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Only a missing recycled row is inflated, from the constructor's layout id; that layout's
		// root must be a LinearLayout, since getView casts it to set gravity.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		ChatMessage chatMessage = getItem(position);
		TextView singleMessage = (TextView) row.findViewById(R.id.singleMessage);
		singleMessage.setText(chatMessage.message);
		singleMessage.setBackgroundColor(chatMessage.left ? 0xFFC8E6C9 : 0xFFBBDEFB);
		((LinearLayout) row).setGravity(chatMessage.left ? Gravity.LEFT : Gravity.RIGHT);
		return row;
	}
}
