/*
 * Base class for the Robolectric tests. Before each test it sets AsyncTasks to run their work
 * inline and takes the application context, a TomatoUtil over the app's data and the default
 * shared preferences. Helpers start activities fully set up and then idle the main looper, so work
 * those activities posted has run before a test checks anything. Other helpers store to-dos with
 * dates relative to today, press dialog buttons, and read text from screens and list rows. Dates
 * come from TomatoUtil.getToday, so expected dates line up with the app's own idea of today.
 */
package net.melvinor.tomato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Shared set-up: the app's context, its database through TomatoUtil, and inline AsyncTasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Context context;
	protected TomatoUtil tomato;
	protected SharedPreferences sp;

	@Before
	public void setUpApp() {
		// With Runnable::run as the executor, each task's background step runs at once on the
		// calling thread instead of on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context = RuntimeEnvironment.getApplication();
		tomato = new TomatoUtil(context);
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	protected static Date day(int offset) {
		Calendar cal = TomatoUtil.getToday();
		// Offsets can be negative, for example day(-4) is four days before today, and Calendar
		// rolls over month and year ends.
		cal.add(Calendar.DAY_OF_MONTH, offset);
		return cal.getTime();
	}

	/** Stores a to-do the way Add does: createTodo, then calcRank. */
	protected long add(String title, String tagKey, int repeat, int targetDays, int deadlineDays) {
		// The creation date is always today, and the content is empty.
		long id = tomato.createTodo(new Todo(title, "", tagKey, repeat, day(0), day(targetDays), day(deadlineDays)));
		// calcRank needs the id that createTodo returns, so the two calls must run in this order.
		tomato.calcRank(id);
		return id;
	}

	protected long add(String title, int targetDays, int deadlineDays) {
		return add(title, Todo.NON_TAG, Todo.REPEAT_NONE, targetDays, deadlineDays);
	}

	/** Turns off the tag filter of every tag key, notag included. */
	protected void untickAllTags() {
		SharedPreferences.Editor editor = sp.edit();
		// The keys come from the tag_keys array, and each key's filter is stored under key +
		// "_filter".
		for (String key : context.getResources().getStringArray(R.array.tag_keys)) {
			editor.putBoolean(key + "_filter", false);
		}
		editor.commit();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible, and idle then runs
		// what those steps posted.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	protected ActivityController<TodoList> startList() {
		// The package's launch intent is used, so the list starts the same way a home screen would
		// start it.
		return start(TodoList.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Presses a button of the latest alert dialog and lets its click run. */
	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static View row(Activity list, int position) {
		ListView listView = list.findViewById(R.id.todo_list);
		// getView with a null convertView inflates a fresh row on each call, so rows can be read
		// even when the ListView has not laid them out.
		return listView.getAdapter().getView(position, null, listView);
	}

	/** The title text of every row the list screen shows, top first. */
	protected static List<String> titles(Activity list) {
		ListView listView = list.findViewById(R.id.todo_list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			titles.add(text(row(list, i), R.id.todo_row_title));
		}
		return titles;
	}
}
