/*
 * ArrayAdapter that shows Contact rows, each with a checkbox for selection and a button that opens
 * InteristialSample2 for that contact. The checkbox writes its state back into the Contact, so a
 * selection survives row recycling. The list passed in is both contactList and the list handed to
 * super, so the filter's clear/add rewrites the very list that getView reads. Name filtering
 * always starts from itemsAll, a clone taken at construction.
 */
package mg.locations.share;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter {
	private ArrayList contactList = new ArrayList();
	private ArrayList items;
	ArrayList itemsAll, suggestions;
	Context ctx;

	public CustomAdapter(Context context, int textViewResourceId, ArrayList items) {
		super(context, textViewResourceId, items);
		this.contactList = items;
		this.items = items;
		// itemsAll is a shallow clone made once, so each filter pass searches the full original
		// set even after publishing has shrunk the visible list.
		this.itemsAll = (ArrayList) items.clone();
		this.suggestions = new ArrayList();
		ctx = context;

	}

	@Override
	public Filter getFilter() {
		return nameFilter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		CustomAdapterViewHolder holder = null;


		// Listeners are attached only when a row is inflated; they read the Contact from the
		// view's tag at event time, so a recycled row acts on the contact that getView last bound
		// to it.
		if (row == null) {

			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.spinner_row, null);


			holder = new CustomAdapterViewHolder(this);
			holder.code = (TextView) row.findViewById(R.id.txtContactcode);
			holder.name = (CheckBox) row.findViewById(R.id.checkBox1);
			// The platform checkbox drawable is looked up by name at run time; getIdentifier
			// returns 0 if no such resource exists.
			int resource = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
			holder.name.setButtonDrawable(resource);

			holder.History = (ImageButton) row.findViewById(R.id.addtoFav);

			row.setTag(holder);
			// This runs before the checked listener is attached, so resetting the box does not
			// touch any Contact.
			holder.name.setChecked(false);

			Log.i("osad","Loading recent contact"+position);

			holder.History.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Contact modObj = (Contact) v.getTag();
					// The contact is handed over both through static MainscreenActivity fields and
					// through the Number2 extra. NEW_TASK is needed because ctx may not be an
					// Activity.
					MainscreenActivity.totransfer = modObj;
					MainscreenActivity.inthesameApp = true;
					Intent LoadIntersitial = new Intent(ctx.getApplicationContext(), InteristialSample2.class);
					LoadIntersitial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					LoadIntersitial.putExtra("Number2", modObj.phone);
					ctx.startActivity(LoadIntersitial);


				}
			});


			holder.name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					Contact contact = (Contact) buttonView.getTag();
					contact.setSelected(isChecked);
				}
			});

		} else if (row.getTag() instanceof CustomAdapterViewHolder) {
			holder = (CustomAdapterViewHolder) row.getTag();
		}

		// contactList is the adapter's backing list, so after filtering the position indexes the
		// filtered contacts.
		Contact Cont = (Contact) contactList.get(position);
		Log.i("osad contactList Count",String.valueOf(contactList.size()));
		Log.i("osad contactList position",String.valueOf(position));
		holder.code.setText(" (" + Cont.phone + ")");
		holder.name.setText(Cont.getName());
		// The tag comes first: setChecked runs the listener, which must see this row's contact.
		holder.name.setTag(Cont);
		holder.name.setChecked(Cont.isSelected());
		holder.History.setTag(Cont);

		return row;
	}

	Filter nameFilter = new Filter() {
		@Override
		public String convertResultToString(Object resultValue) {
			// When a result is picked, for example in an AutoCompleteTextView, the text filled in
			// is the contact's name.
			return ((Contact) resultValue).getName();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Case-insensitive name prefix match over itemsAll. A null constraint yields empty
			// results, which publishResults ignores. Each pass fills a new list, so results still being
			// published are not changed by the next pass.
			if (constraint != null) {
				suggestions = new ArrayList();
				for (Contact people : (ArrayList<Contact>) itemsAll) {
					if (people.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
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
			// A pass with zero matches changes nothing. With Ann and Bob, "b" shows only Bob; a
			// later "z" finds 0 and Bob stays listed.
			if (results != null && results.count > 0) {
				// clear() empties the shared backing list (contactList too); itemsAll keeps the
				// full set for the next pass.
				clear();
				for (Contact c : (ArrayList<Contact>) filteredList) {
					add(c);
				}
				notifyDataSetChanged();
			}
		}
	};


}
