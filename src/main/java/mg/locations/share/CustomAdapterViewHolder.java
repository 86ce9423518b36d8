/*
 * Cached views of one CustomAdapter row, kept in its tag: the CheckBox shows the name and code
 * shows the phone.
 */
package mg.locations.share;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

class CustomAdapterViewHolder {
	TextView code;
	CheckBox name;
	ImageButton History;
	final CustomAdapter adapter;

	CustomAdapterViewHolder(CustomAdapter a) {
		this.adapter=a;
	}
	
}
