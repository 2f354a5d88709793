package net.melvinor.tomato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TodoList extends Activity {
	public static final int RESULT_DELETE_TODO = RESULT_FIRST_USER;
	/**
	 * These constants double as request codes for startActivityForResult, and onActivityResult
	 * branches on them.
	 */
	private static final int ADD_TODO_MENU_ID = Menu.FIRST;
	private static final int EDIT_TODO_MENU_ID = Menu.FIRST+1;
	private static final int DETAIL_TODO_MENU_ID = Menu.FIRST+2;
	private static final int ACTION_MENU_ID = Menu.FIRST+3;
	private static final int TAG_FILTER_ID = Menu.FIRST+4;
	private TomatoUtil tomato;
	/**
	 * True until the first onResume, which always loads the list.
	 */
	private boolean callOnce;
	private SharedPreferences sp;
	/**
	 * Null when the class is not found; the invoke in onResume then throws, the exception is
	 * swallowed, and the call is skipped.
	 */
	private Method setFullScreenMode;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; the load task drives this window progress bar.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);
		// Looks up a vendor full-screen method by reflection, so the app still runs on devices
		// that lack that class.
		try {
			Class<?> SoftGuide = Class.forName("jp.co.sharp.android.softguide.SoftGuideManager");
			Class<?>[] argType = { Boolean.TYPE };
			setFullScreenMode = SoftGuide.getMethod("setFullScreenMode", argType);
		} catch (Exception e) {
		}

		tomato = new TomatoUtil(this);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		callOnce = true;
		ListView lv = (ListView) findViewById(R.id.todo_list);
		lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent detailIntent = new Intent(TodoList.this, Detail.class);
				detailIntent.putExtra(Detail.class.getName(), position);
				startActivityForResult(detailIntent, DETAIL_TODO_MENU_ID);
			}
		});
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Todo todo = tomato.getTodo((Long)view.getTag());
				Intent intent = new Intent(TodoList.this, Action.class);
				intent.putExtra("ACTION_TARGET_ID", todo.id);
				intent.putExtra("ACTION_TARGET_IS_DONE", todo.done);
				startActivityForResult(intent, ACTION_MENU_ID);
				return true;
			}
		});
	}

	protected void onResume() {
		super.onResume();
		// because of SHARP
		try {
			setFullScreenMode.invoke(null, true);
		} catch (Exception e) {
		}
		Calendar today = tomato.getToday();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String sToday = sdf.format(today.getTime());
		boolean calc = true;
		// The stored date defaults to today, so when no date has been stored yet, no recalculation
		// happens. A stored date that differs from today means the day has changed since the last
		// load, and ranks are recalculated.
		if (sToday.equals(sp.getString("last_update_date", sToday))) {
			calc = false;
		}
		if (callOnce) {
			updateTodoList(calc);
			callOnce = false;
		} else {
			// A set flag or a new day triggers a reload, and the flag is cleared only after that
			// reload has been started.
			boolean update = sp.getBoolean("update_flag", false);
			if (update || calc) {
				updateTodoList(calc);
				sp.edit().putBoolean("update_flag", false).commit();
			}
		}
	}

	protected void onPause() {
		super.onPause();
	}

	public void updateTodoList() {
		updateTodoList(false);
	}

	public void updateTodoList(final boolean calc) {
		final ProgressDialog progressDialog;
		progressDialog = new ProgressDialog(this);
		(new AsyncTask<Void, Integer, TodoAdapter>() {
			// The row selected before reloading; onPostExecute restores it.
			int lastPosition;
			protected void onPreExecute() {
				 if (calc) {
					 progressDialog.setMessage(getString(R.string.loading));
					 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					 progressDialog.setCancelable(false);
					 progressDialog.show();
				 }
				setProgressBarVisibility(true);
				// With recalculation the bar shows determinate progress. Without it, only an
				// indeterminate bar runs, and onPostExecute hides it again.
				if (calc) {
					setProgress(Window.PROGRESS_START);
				} else {
					setProgressBarIndeterminate(true);
				}
				ListView listView = (ListView) findViewById(R.id.todo_list);
				lastPosition = listView.getSelectedItemPosition();
			}
			protected void onProgressUpdate(Integer... progress) {
				setProgress(progress[0]);
			}
			protected TodoAdapter doInBackground(Void... unused) {
				if (calc) {
					List<Todo> todoList = tomato.getUndoneTodos();
					int max = todoList.size();
					for (int i=0; i<todoList.size();i++) {
						tomato.calcRank(todoList.get(i));
						publishProgress(i*Window.PROGRESS_END/max);
					}
				}
				// Also runs on the background thread, so the adapter is built off the UI thread
				// and attached only in onPostExecute.
				return(_updateTodoList());
			}
			protected void onPostExecute(TodoAdapter result) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ListView listView = (ListView) findViewById(R.id.todo_list);
				TextView titleTextView = (TextView) findViewById(R.id.todo_list_title);
				TextView countTextView = (TextView) findViewById(R.id.todo_count);
				TextView instructionTextView = (TextView) findViewById(R.id.todo_list_instruction);
				listView.setAdapter(result);
				titleTextView.setText(tomato.isFiltered?getString(R.string.list_title_filtered):getString(R.string.list_title));
				countTextView.setText("["+ getString(R.string.list_count_undone) + tomato.getCountUndone()
						+ "/" + getString(R.string.list_count_undone_all) + tomato.getCountUndoneAll()
						+ "/" + getString(R.string.list_count_all) + tomato.getCountAll()+"]");
				setTitle(getString(R.string.app_name) + (sp.getBoolean("debug", false)?(" (" + sp.getString("last_update_date", "")+")"):""));
				if (listView.getCount() == 0) {
					instructionTextView.setVisibility(View.VISIBLE);
				} else {
					instructionTextView.setVisibility(View.GONE);
				}
				if (calc) {
					setProgress(Window.PROGRESS_END);
				} else {
					setProgressBarVisibility(false);
					setProgressBarIndeterminate(false);
				}
				// Steps back one row when the old index is now past the end. For example, row 5
				// selected in a 6-row list that loses one row leaves a count of 5, so row 4 is
				// selected.
				if (lastPosition == listView.getCount()){
					lastPosition--;
				}
				listView.setSelection(lastPosition);
			}
		}).execute();
	}

	/**
	 * Records today's date after every load, so onResume skips recalculation until the date
	 * changes.
	 */
	public TodoAdapter _updateTodoList() {
		List<Todo> todoList = tomato.updateTodoList();
		tomato.updateAppWidget();
		Calendar today = tomato.getToday();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		sp.edit().putString("last_update_date", sdf.format(today.getTime())).commit();
		TodoAdapter adapter = new TodoAdapter(this, R.layout.todo_row, todoList);
		return adapter;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add: {
			Intent intent = new Intent(TodoList.this, Add.class);
			startActivityForResult(intent, ADD_TODO_MENU_ID);
			return true;
		}
		case R.id.filter: {
			Intent intent = new Intent(TodoList.this, TagFilter.class);
			startActivityForResult(intent, TAG_FILTER_ID);
			return true;
		}
		case R.id.settings: {
			Intent intent = new Intent(TodoList.this, Settings.class);
			startActivity(intent);
			return true;
		}
		}
		return false;
	}

	/**
	 * Add, edit and detail share one path: an optional delete, then a reload only when
	 * "update_flag" is set. Action results are matched against localized action strings, so the
	 * returned "ACTION_NAME" must equal one of them exactly to have any effect.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case ADD_TODO_MENU_ID:
		case EDIT_TODO_MENU_ID:
		case DETAIL_TODO_MENU_ID:
			if (resultCode == RESULT_DELETE_TODO) {
				long id = data.getLongExtra("TARGET_ID", Todo.NON_ID);
				tomato.deleteTodo(id);
			}
			boolean update = sp.getBoolean("update_flag", false);
			if (update) {
				updateTodoList();
				sp.edit().putBoolean("update_flag", false).commit();
			}
			break;
		case ACTION_MENU_ID:
			if (resultCode == RESULT_OK) {
				String actionName = data.getStringExtra("ACTION_NAME");
				final long id = data.getLongExtra("ACTION_TARGET_ID", Todo.NON_ID);
				if (actionName.equals(getString(R.string.action_list_done))) {
					Todo todo = tomato.getTodo(id);
					if (todo.repeat != Todo.REPEAT_NONE) {
						// show dialog
						new AlertDialog.Builder(TodoList.this)
						.setIcon(R.drawable.icon)
						.setTitle(getString(R.string.done_dialog_title))
						.setMessage(getString(R.string.done_dialog_message))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Todo todo = tomato.getTodo(id);
								tomato.updateRepeatTodo(todo);
								tomato.calcRank(id);
								updateTodoList();
							}
						})
						.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								tomato.doneTodo(id, true);
								updateTodoList();
							}
						})
						.show();
					} else {
						tomato.doneTodo(id, true);
						updateTodoList();
					}
				} else if (actionName.equals(getString(R.string.action_list_retry))) {
					tomato.doneTodo(id, false);
					updateTodoList();
				} else if (actionName.equals(getString(R.string.action_list_edit))) {
					Intent editIntent = new Intent(TodoList.this, Add.class);
					editIntent.putExtra(Add.class.getName(), id);
					startActivityForResult(editIntent, EDIT_TODO_MENU_ID);
				} else if (actionName.equals(getString(R.string.action_list_copy))) {
					// The copy's rank is calculated before the reload.
					long newId = tomato.copyTodo(id);
					tomato.calcRank(newId);
					updateTodoList();
				} else if (actionName.equals(getString(R.string.action_list_delete))) {
					// show confirm dialog
					new AlertDialog.Builder(TodoList.this)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.delete_dialog_title))
					.setMessage(getString(R.string.delete_dialog_message))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							tomato.deleteTodo(id);
							updateTodoList();
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();
				}
			}
			break;
		default:
			break;
		}
	}
}
