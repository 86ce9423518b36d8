/*
 * Caches a CustomAdapter2 row's name and phone TextViews, stored as the row's tag for reuse.
 */
package mg.locations.share;

import android.widget.TextView;

class CustomAdapter2ViewHolder {
    TextView name;
    TextView phone;
    final CustomAdapter2 adapter;

    CustomAdapter2ViewHolder(CustomAdapter2 a) {
        this.adapter=a;
    }
}
