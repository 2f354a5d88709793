/*
 * Shows the tags as a list of check boxes and stores each box as a boolean filter in the default
 * SharedPreferences, under the tag key plus "_filter", setting update_flag to true on every
 * change. The adapter caches touched positions in a sparse array and falls back to the stored
 * value, default on, for the rest. A tap on the row and a direct touch on the box both end in the
 * same store. An optional full-screen method is looked up by reflection on create and invoked on
 * each resume.
 */
package net.melvinor.tomato;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.List;

public class TagFilter extends Activity
	implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_filter);
		try {
			// When the class or method is absent, the exception is swallowed and setFullScreenMode
			// stays null; the invoke in onResume then throws and is ignored as well.
			final Class<?> sgManager = Class.forName("jp.co.sharp.android.softguide.SoftGuideManager");
			final Class[] paramTypes = new Class[] {boolean.class};
			setFullScreenMode = sgManager.getMethod("setFullScreenMode", paramTypes);
		} catch( Exception e ) {
		}

		tomato = new TomatoUtil(this);
		// Both lists are read by the same position: row n shows tagNameList.get(n) and stores
		// under tagKeyList.get(n).
		tagKeyList = tomato.getValidTagKeyList();
		tagNameList = tomato.getValidTagNameList();

		adapter = new CheckBoxAdapter(this,
									  R.layout.list_item_checkbox,
									  tagNameList);
		ListView listView = (ListView)findViewById(R.id.tag_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	// implements AdapterView.OnItemClickListener method
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
							final int position, final long id) {
		Log.d("onItemClick", "position=" + position);
		Log.d("onItemClick", "1isChecked=" + adapter.isChecked(position));
		// Flips the adapter's cached state; the row's CheckBox is redrawn from it in getView.
		adapter.toggle(position);
		adapter.notifyDataSetChanged();
		Log.d("onItemClick", "2isChecked=" + adapter.isChecked(position));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the filter and the flag are saved before the handler
		// returns.
		sp.edit()
			.putBoolean(tagKeyList.get(position) + "_filter",
					  adapter.isChecked(position))
			.putBoolean("update_flag", true)
			.commit();
	}

	// implements Activity Method
	@Override
	protected void onResume() {
		super.onResume();
		try {
			setFullScreenMode.invoke(null, true);
		} catch ( Exception e ) {
		}
	}

	private class CheckBoxAdapter
		extends ArrayAdapter<String>
		implements CompoundButton.OnCheckedChangeListener {
			public CheckBoxAdapter(final Context context,
								   final int textViewResourceId,
								   final List<String> objects) {
				super(context, textViewResourceId, objects);
				mCheckStates = new SparseBooleanArray(objects.size());
				sp = PreferenceManager.getDefaultSharedPreferences(context);
			}

			// implements ArrayAdapter method
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				// The row layout's root must be a CheckBox, or this cast throws
				// ClassCastException.
				final CheckBox view = (CheckBox)super.getView(position, convertView, parent);
				// The tag is set before setChecked because a recycled view still carries this
				// listener from an earlier row; if setChecked changes its state, onCheckedChanged
				// reads this tag and writes the state just read to this position.
				view.setTag(position);
				if ( position == 0 ) {
					// Row 0 reads the fixed key notag_filter instead of going through the key
					// list.
					view.setChecked(mCheckStates.get(position, sp.getBoolean("notag_filter", true)));
				} else {
					view.setChecked(mCheckStates.get(position, sp.getBoolean(tagKeyList.get(position) + "_filter", true)));
				}
				view.setOnCheckedChangeListener(this);
				return view;
			}

			public boolean isChecked(final int position) {
				// As in getView, an unset position reads the stored filter, which defaults to on.
				return mCheckStates.get(position, sp.getBoolean(tagKeyList.get(position) + "_filter", true));
			}

			public void setChecked(final int position, final boolean isChecked) {
				mCheckStates.put(position, isChecked);
			}

			/**
			 * Example: an untouched row with no stored filter reads true, so toggle caches false;
			 * only the caller persists it.
			 */
			public void toggle(final int position) {
				setChecked(position, !isChecked(position));
			}

			// implements CompoundButton.onCheckedChangeListener method
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
										 final boolean isChecked) {
				Log.d("onCheckedChanged", ((isChecked) ? "true" : "false") + " " + buttonView.getTag());
				// Keeps the cached state with the box, so a redraw does not undo a touch.
				setChecked((Integer)buttonView.getTag(), isChecked);
				sp.edit()
					.putBoolean(tagKeyList.get((Integer)buttonView.getTag()) + "_filter",
							  isChecked)
					.putBoolean("update_flag", true)
					.commit();
			}

			/**
			 * Holds only positions that were toggled or changed; the tag count is just its size
			 * hint.
			 */
			private SparseBooleanArray mCheckStates;
			SharedPreferences sp;
		}

	private Method setFullScreenMode;
	private TomatoUtil tomato;
	private CheckBoxAdapter adapter;
	private List<String> tagKeyList;
	private List<String> tagNameList;
}
