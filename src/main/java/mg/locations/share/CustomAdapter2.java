/*
 * Display-only adapter for Contact rows: each row shows a name and a phone in two TextViews,
 * cached in a CustomAdapter2ViewHolder. getView reads items, the same list handed to super, so
 * rows follow whatever the name filter publishes. The filter searches the itemsAll clone, and a
 * pass that finds nothing leaves the visible rows as they are.
 */
package mg.locations.share;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter2 extends ArrayAdapter {
	private ArrayList contactList = new ArrayList();
	private ArrayList items;
	ArrayList itemsAll, suggestions;
	Context ctx;


	public CustomAdapter2(Context context, int textViewResourceId, ArrayList items) {
		super(context, textViewResourceId, items);
		// contactList is a separate copy made at construction, so later filtering does not change
		// it; getView does not read it.
		contactList.addAll(items);
		this.items =items;
		// The clone is taken from the same list passed to super, so it keeps the full set while
		// clear/add later reshape items.
		this.itemsAll = (ArrayList) this.items.clone();
		this.suggestions = new ArrayList();
		ctx=context;
	}

	@Override
	public Filter getFilter() {
		return nameFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		CustomAdapter2ViewHolder holder = null;

		if (row == null) {

			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with the parent and attachToRoot false gives the row the parent's layout
			// params without adding it to the parent twice.
			row = inflater.inflate(R.layout.spinner_row2,parent, 
					false); 


			holder = new CustomAdapter2ViewHolder(this);
			holder.name = (TextView) row.findViewById(R.id.textView1);
			holder.phone = (TextView)row.findViewById(R.id.txtContactphone);



			row.setTag(holder);
		} else {

			// A recycled row already carries the holder that was set as its tag when it was first
			// inflated.
			holder = (CustomAdapter2ViewHolder) row.getTag();
		}

		// items is the adapter's backing list, so after publishResults the position refers to the
		// filtered contacts, in match order.
		Contact Cont= (Contact) items.get(position);
		Log.i("ContactID After Filter",String.valueOf(position));



		holder.name.setText(Cont.name);
		holder.phone.setText(Cont.phone);




		return row;
	}


	/**
	 * Same rule as CustomAdapter: case-insensitive name prefix over the itemsAll snapshot. An
	 * empty result leaves the list unchanged, and each pass fills a new list.
	 */
	Filter nameFilter = new Filter() {
		@Override
		public String convertResultToString(Object resultValue) {
			return ((Contact) resultValue).getName();
		} 
		@Override
		protected FilterResults performFiltering(CharSequence constraint) { 
			if(constraint != null) { 
				suggestions = new ArrayList(); 
				for (Contact people : (ArrayList<Contact>) itemsAll) { 
					if(people.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())){ 
						suggestions.add(people); 
					} 
				} 
				FilterResults filterResults = new FilterResults(); 
				filterResults.values = suggestions; 
				filterResults.count = suggestions.size(); 

				return filterResults; 
			} else { 
				return new FilterResults(); 
			} 
		} 
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) { 
			ArrayList filteredList = (ArrayList) results.values; 
			if(results != null && results.count > 0) { 
				// clear() and add() rewrite items; itemsAll is untouched, so a wider prefix later
				// brings the removed contacts back.
				clear(); 
				for (Contact c : (ArrayList<Contact>) filteredList) { 
					add(c); 
				} 
				notifyDataSetChanged(); 
			} 
		}
	};



}
