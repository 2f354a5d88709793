package net.melvinor.tomato;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TodoAdapter extends ArrayAdapter<Todo> {
	/**
	 * This is the same list handed to the superclass; rows are looked up in it by position.
	 */
	private List<Todo> items;
	private LayoutInflater inflater;
	private TomatoUtil tomato;

	public TodoAdapter(Context context, int textViewResourceId, List<Todo> items) {
		super(context, textViewResourceId, items);
		tomato = new TomatoUtil(context);
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = this.inflater.inflate(R.layout.todo_row, null);
		}
		String[] repeatString = new String[8];
		repeatString[0] = view.getResources().getString(R.string.detail_repeat_every);
		repeatString[1] = view.getResources().getString(R.string.detail_repeat_sun);
		repeatString[2] = view.getResources().getString(R.string.detail_repeat_mon);
		repeatString[3] = view.getResources().getString(R.string.detail_repeat_tue);
		repeatString[4] = view.getResources().getString(R.string.detail_repeat_wed);
		repeatString[5] = view.getResources().getString(R.string.detail_repeat_thu);
		repeatString[6] = view.getResources().getString(R.string.detail_repeat_fri);
		repeatString[7] = view.getResources().getString(R.string.detail_repeat_sat);
		Todo todo = items.get(position);
		if (todo != null) {
			view.setTag(Long.valueOf(todo.id));
			TextView titleView = (TextView) view.findViewById(R.id.todo_row_title);
			TextView targetView = (TextView) view.findViewById(R.id.todo_row_target);
			TextView deadlineView = (TextView) view.findViewById(R.id.todo_row_deadline);
			TextView idView = (TextView) view.findViewById(R.id.todo_row_id);
			TextView rankView = (TextView) view.findViewById(R.id.todo_row_rank);
			String tagName = "";
			if (!todo.tagKey.equals("notag")) {
				tagName = "[" + tomato.getTagName(todo.tagKey) + "] ";
			}
			titleView.setText(tagName+todo.title);
			String appearance = tomato.getListAppearance();
			if (appearance.equals("YYYY_MM_DD")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				targetView.setText(view.getResources().getString(R.string.list_target) + ": " + sdf.format(todo.targetDate));
				deadlineView.setText(view.getResources().getString(R.string.list_deadline) + ": " +
					(todo.repeat!=Todo.REPEAT_NONE?repeatString[todo.repeat]:sdf.format(todo.deadlineDate)));
			} else if (appearance.equals("YYYY_MM_DD_EEE")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd (EEE)");
				targetView.setText(view.getResources().getString(R.string.list_target) + ": " + sdf.format(todo.targetDate));
				deadlineView.setText(view.getResources().getString(R.string.list_deadline) + ": " +
					(todo.repeat!=Todo.REPEAT_NONE?repeatString[todo.repeat]:sdf.format(todo.deadlineDate)));
			} else if (appearance.equals("MINUS_N")) {
				// For MINUS_N the target line is blanked and a single count of whole days is
				// shown: days to the target while today is on or before it, otherwise days to the
				// deadline. Integer division truncates toward zero, so a target 3 days and 5 hours
				// away shows 3, and a deadline exactly one day past shows -1.
				Calendar today = tomato.getToday();
				String prefix;
				long remaining;
				if (today.getTime().compareTo(todo.targetDate) <= 0) {
					prefix = view.getResources().getString(R.string.list_target_remaining);
					remaining = (todo.targetDate.getTime() - today.getTime().getTime()) / (1000 * 60 * 60 * 24 );
				} else {
					prefix = view.getResources().getString(R.string.list_deadline_remaining);
					remaining = (todo.deadlineDate.getTime() - today.getTime().getTime()) / (1000 * 60 * 60 * 24 );
				}
				targetView.setText("");
				deadlineView.setText(prefix + " " + remaining + " " + view.getResources().getString(R.string.days));
			}
			// Both branches are needed because a recycled view may still carry the strike-through
			// flag from a done row. Setting with OR and clearing with AND-NOT leaves the other
			// paint flags intact.
			if (todo.done) {
				titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				targetView.setPaintFlags(targetView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				deadlineView.setPaintFlags(deadlineView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				targetView.setPaintFlags(targetView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				deadlineView.setPaintFlags(deadlineView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}

			// The else branch blanks these fields so a recycled row never shows debug text from an
			// earlier bind.
			if (tomato.isDebugMode()) {
				idView.setText("#" + Long.toString(todo.id)+" %" + todo.tagKey + "% ");
				rankView.setText("R="+Integer.toString(todo.rank) + " ");
			} else {
				idView.setText("");
				rankView.setText("");
			}

			int color;
			if (todo.done) {
				color = view.getResources().getColor(R.color.done_color);
			} else {
				Calendar today = tomato.getToday();
				if (todo.deadlineDate.compareTo(today.getTime()) < 0) {
					color = view.getResources().getColor(R.color.dead_color);
				} else if (todo.deadlineDate.compareTo(today.getTime()) == 0) {
					color = view.getResources().getColor(R.color.deadline_color);
				} else if (todo.targetDate.compareTo(today.getTime()) == 0) {
					color = view.getResources().getColor(R.color.target_color);
				} else {
					color = view.getResources().getColor(R.color.default_color);
				}
			}
			titleView.setTextColor(color);
			targetView.setTextColor(color);
			deadlineView.setTextColor(color);
			idView.setTextColor(color);
			rankView.setTextColor(color);
		}
		return view;
	}
}
