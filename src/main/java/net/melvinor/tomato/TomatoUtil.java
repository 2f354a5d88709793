package net.melvinor.tomato;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TomatoUtil {
	private Context context;
	private SharedPreferences sp;
	/**
	 * Set only by updateTodoList or updateAppWidgetTodoList; getTodoIdList reads it.
	 */
	private List<Todo> todoList;
	/**
	 * True when at least one of the nine tag filter preferences is off, so the list excludes some
	 * tag.
	 */
	public boolean isFiltered;
	/**
	 * Undone count of the last built list, returned by getCountUndone instead of querying again.
	 */
	private int numOfUndone;

	public static final String PREF_KEY_DEBUG = "debug";
	public static final String PREF_KEY_HIDE_DONE = "hide_done";
	public static final String PREF_KEY_DELETE_DONE = "delete_done";
	public static final String PREF_KEY_UPDATE_FLAG = "update_flag";
	public static final String PREF_KEY_LAST_UPDATE_DATE = "last_update_date";
	public static final String PREF_KEY_LIST_APPEARANCE = "list_appearance";
	public static final String PREF_KEY_APPWIDGET_APPEARANCE = "appwidget_appearance";

	public static final String LIST_APPEARANCE_YYYY_MM_DD_EEE = "YYYY_MM_DD_EEE";
	public static final String LIST_APPEARANCE_YYYY_MM_DD = "YYYY_MM_DD";
	public static final String LIST_APPEARANCE_MINUS_N = "MINUS_N";

	public static final String APPWIDGET_APPEARANCE_ALL_TODO = "ALL_TODO";
	public static final String APPWIDGET_APPEARANCE_ALL_TODO_FILTERED = "ALL_TODO_FILTERED";
	public static final String APPWIDGET_APPEARANCE_TODAY_TODO = "TODAY_TODO";
	public static final String APPWIDGET_APPEARANCE_TODAY_TODO_FILTERED = "TODAY_TODO_FILTERED";

	public static final int TAG_KEY_NUM = 9;


	public TomatoUtil(Context context) {
		this.context = context;
		this.sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to each of the three widget provider
	 * classes, so every widget variant redraws after a change.
	 */
	public void updateAppWidget() {
		Intent intent;
		intent = new Intent(context, TodoListAppWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(intent);
		intent = new Intent(context, TodoListAppWidgetProvider2.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(intent);
		intent = new Intent(context, TodoListAppWidgetProvider3.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(intent);
	}

	public Todo getTodo(long id) {
		DBHelper db = new DBHelper(context);
		Todo todo = db.fetchRow(id);
		db.close();
		return todo;
	}

	public List<Todo> getAllTodos() {
		DBHelper db = new DBHelper(context);
		List<Todo> todos = db.fetchAllRows();
		db.close();
		return todos;
	}

	public List<Todo> getUndoneTodos() {
		DBHelper db = new DBHelper(context);
		List<Todo> todos = db.fetchRows(false);
		db.close();
		return todos;
	}

	public List<Todo> getTagFilteredTodos(String[] tags) {
		DBHelper db = new DBHelper(context);
		List<Todo> todos = db.fetchTagFilteredRows(tags);
		db.close();
		return todos;
	}

	public List<Todo> getTagFilteredTodos(String[] tags, boolean done) {
		DBHelper db = new DBHelper(context);
		List<Todo> todos = db.fetchTagFilteredRows(tags, done);
		db.close();
		return todos;
	}

	public List<Todo> getDateTodos(Date date) {
		DBHelper db = new DBHelper(context);
		List<Todo> todos = db.fetchDateRows(date);
		db.close();
		return todos;
	}

	public List<Todo> getDateTodos(Date date, boolean done) {
		DBHelper db = new DBHelper(context);
		List<Todo> todos = db.fetchDateRows(date, done);
		db.close();
		return todos;
	}

	public List<Todo> getTagFilteredDateTodos(String[] tags, Date date, boolean done) {
		DBHelper db = new DBHelper(context);
		List<Todo> todos = db.fetchTagFilteredDateRows(tags, date, done);
		db.close();
		return todos;
	}

	/**
	 * The tag keys are "notag" plus "tag01" to "tag08", nine in all, matching TAG_KEY_NUM. A
	 * filter preference that was never saved counts as on. If every filter is on, tags has 9
	 * entries and isFiltered is false.
	 */
	public List<Todo> updateTodoList() {
		List<String> tagsArray = new ArrayList<String>();
		if (sp.getBoolean("notag_filter", true)) {
			tagsArray.add("notag");
		}
		for (int i = 1; i < TAG_KEY_NUM; i++) {
			String key = "tag0" + i;
			if (sp.getBoolean(key + "_filter", true)) {
				tagsArray.add(key);
			}
		}
		String[] tags = tagsArray.toArray(new String[tagsArray.size()]);
		isFiltered = tags.length != TAG_KEY_NUM;

		if (sp.getBoolean("hide_done", false)) {
			todoList = getTagFilteredTodos(tags, false);
			numOfUndone = todoList.size();
		} else {
			todoList = getTagFilteredTodos(tags);
			numOfUndone = 0;
			for (Todo todo : todoList) {
				if (!todo.done) {
					numOfUndone++;
				}
			}
		}
		return todoList;
	}

	public List<Todo> updateAppWidgetTodoList() {
		List<String> tagsArray = new ArrayList<String>();
		if (sp.getBoolean("notag_filter", true)) {
			tagsArray.add("notag");
		}
		for (int i = 1; i < TAG_KEY_NUM; i++) {
			String key = "tag0" + i;
			if (sp.getBoolean(key + "_filter", true)) {
				tagsArray.add(key);
			}
		}
		String[] tags = tagsArray.toArray(new String[tagsArray.size()]);
		isFiltered = tags.length != TAG_KEY_NUM;

		String appearance = getAppwidgetAppearance();
		if (appearance.equals(APPWIDGET_APPEARANCE_ALL_TODO)) {
			todoList = getUndoneTodos();
		} else if (appearance.equals(APPWIDGET_APPEARANCE_ALL_TODO_FILTERED)) {
			todoList = getTagFilteredTodos(tags, false);
		} else if (appearance.equals(APPWIDGET_APPEARANCE_TODAY_TODO)) {
			todoList = getDateTodos(getToday().getTime(), false);
		} else if (appearance.equals(APPWIDGET_APPEARANCE_TODAY_TODO_FILTERED)) {
			todoList = getTagFilteredDateTodos(tags, getToday().getTime(), false);
		}
		numOfUndone = todoList.size();
		return todoList;
	}

	/**
	 * Keeps the order of the cached list and needs a prior call to a list builder.
	 */
	public List<Long> getTodoIdList() {
		List<Long> todoIdList = new ArrayList<Long>();
		for (int i = 0; i < todoList.size(); ++i) {
			todoIdList.add(todoList.get(i).id);
		}
		return todoIdList;
	}
	public int getCountAll() {
		DBHelper db = new DBHelper(context);
		int ret = db.getCountAll();
		db.close();
		return ret;
	}

	public int getCountDone() {
		DBHelper db = new DBHelper(context);
		int ret = db.getCount(true);
		db.close();
		return ret;
	}

	public int getCountUndoneAll() {
		DBHelper db = new DBHelper(context);
		int ret = db.getCount(false);
		db.close();
		return ret;
	}

	public int getCountUndone() {
		return numOfUndone;
	}

	public void updateTodo(Todo todo) {
		DBHelper db = new DBHelper(context);
		db.updateRow(todo);
		db.close();
	}

	public long createTodo(Todo todo) {
		DBHelper db = new DBHelper(context);
		long ret = db.createRow(todo);
		db.close();
		return ret;
	}

	public Todo doneTodo(long id, boolean done) {
		Todo todo = getTodo(id);

		Calendar cal = Calendar.getInstance();
		DBHelper db = new DBHelper(context);
		db.updateRow(id, todo.title, todo.content, todo.tagKey, todo.repeat,
				 todo.addedDate, todo.targetDate, todo.deadlineDate, cal.getTime(), done, todo.floatingDay, 0);
		db.close();

		if (done && sp.getBoolean(PREF_KEY_DELETE_DONE, false)) {
			deleteTodo(id);
			return null;
		}
		calcRank(id);
		return getTodo(id);
	}

	public void deleteTodo(long id) {
		DBHelper db = new DBHelper(context);
		db.deleteRow(id);
		db.close();
	}

	/**
	 * One DBHelper serves both the fetch of done rows and each delete, closed only after the loop.
	 */
	public void deleteDoneTodos() {
		DBHelper db = new DBHelper(context);
		List<Todo> todos = db.fetchRows(true);
		for (int i = 0; i < todos.size(); ++i) {
			db.deleteRow(todos.get(i).id);
		}
		db.close();
	}

	public long copyTodo(long id) {
		DBHelper db = new DBHelper(context);
		Todo orgTodo = db.fetchRow(id);
		Todo newTodo = new Todo(orgTodo.title, orgTodo.content, orgTodo.tagKey, orgTodo.repeat,
					 orgTodo.addedDate, orgTodo.targetDate, orgTodo.deadlineDate);
		long retId = db.createRow(newTodo);
		db.close();
		return retId;
	}

	public void calcAllRanks() {
		List<Todo> todos = getAllTodos();
		for (int i = 0; i < todos.size(); ++i) {
			calcRank(todos.get(i));
		}
	}

	public void calcUndoneRanks() {
		List<Todo> todos = getUndoneTodos();
		for (int i = 0; i < todos.size(); ++i) {
			calcRank(todos.get(i));
		}
	}

	public void calcRank(long id) {
		Todo todo = getTodo(id);
		if (todo != null) {
			calcRank(todo);
		}
	}

	public void calcRank(Todo todo) {
		int rank;
		long cur_time;
		Calendar today = getToday();
		Calendar aday;
		if (!todo.done && todo.repeat != Todo.REPEAT_NONE) { // repeated todo
			aday = Calendar.getInstance();
			aday.setTime(todo.targetDate);
			if (today.after(aday)) {
				aday.setTime(today.getTime());
				// Repeat values other than REPEAT_EVERY are used as Calendar DAY_OF_WEEK
				// constants. Setting that weekday can land before today, so a week is added to
				// keep the date from being in the past.
				if (todo.repeat != Todo.REPEAT_EVERY) {
					aday.set(Calendar.DAY_OF_WEEK, todo.repeat);
					if (today.after(aday)) {
						aday.add(Calendar.DAY_OF_MONTH, 7);
					}
				}
				todo.targetDate = todo.deadlineDate = aday.getTime();
			}
			cur_time = todo.targetDate.getTime();
		} else { // general todo
			if (todo.targetDate.compareTo(today.getTime()) < 0) {
				cur_time = todo.deadlineDate.getTime();
			} else {
				cur_time = todo.targetDate.getTime();
			}
		}

		if (todo.done) {
			rank = Todo.DONE_RANK;
		} else {
			// Integer division by one day's milliseconds truncates toward zero, so partial days
			// are dropped.
			int rank_sub = (int) ((cur_time - today.getTime().getTime()) / (1000 * 60 * 60 * 24));
			rank_sub = todo.floatingDay - Math.abs(rank_sub) + 1;
			rank = Math.max(Todo.MIN_RANK, rank_sub * 31 / (todo.floatingDay + 1) + 1);
		}
		todo.rank = rank;
		updateTodo(todo);
	}

	public void updateRepeatTodo(Todo todo) {
		Calendar today = getToday();
		Calendar aday = Calendar.getInstance();
		aday.setTime(todo.targetDate);
		if (today.after(aday)) {
			aday.setTime(today.getTime());
			if (todo.repeat != Todo.REPEAT_EVERY) {
				aday.set(Calendar.DAY_OF_WEEK, todo.repeat);
				if (today.after(aday)) {
					aday.add(Calendar.DAY_OF_MONTH, 7);
				}
			}
			todo.targetDate = todo.deadlineDate = aday.getTime();
		} else {
			aday.setTime(todo.targetDate);
			if (todo.repeat == Todo.REPEAT_EVERY) {
				aday.add(Calendar.DAY_OF_MONTH, 1);
			} else {
				aday.add(Calendar.DAY_OF_MONTH, 7);
			}
		}
		todo.targetDate = todo.deadlineDate = aday.getTime();
		updateTodo(todo);
	}

	/**
	 * Index 0 of tag_keys is skipped and "notag" is always first. A tag counts only if its stored
	 * name is neither "notag" nor empty. getValidTagNameList applies the same test in the same
	 * order, so the two lists line up by index.
	 */
	public List<String> getValidTagKeyList() {
		List<String> tagKeyList = new ArrayList<String>();
		String[] tagKeys = context.getResources().getStringArray(R.array.tag_keys);
		tagKeyList.add("notag");
		for (int i = 1; i < tagKeys.length; ++i) {
			String str = sp.getString(tagKeys[i], "notag");
			if (!str.equals("notag") && !str.equals("")) {
				tagKeyList.add(tagKeys[i]);
			}
		}
		return tagKeyList;
	}

	public List<String> getValidTagNameList() {
		List<String> tagNameList = new ArrayList<String>();
		String[] tagKeys = context.getResources().getStringArray(R.array.tag_keys);
		tagNameList.add(context.getResources().getString(R.string.no_tag));
		for (int i = 1; i < tagKeys.length; ++i) {
			String str = sp.getString(tagKeys[i], "notag");
			if (!str.equals("notag") && !str.equals("")) {
				tagNameList.add(str);
			}
		}
		return tagNameList;
	}

	public String getTagName(String key) {
		return sp.getString(key, "");
	}

	public String getListAppearance() {
		return sp.getString(PREF_KEY_LIST_APPEARANCE, TomatoUtil.LIST_APPEARANCE_YYYY_MM_DD);
	}

	public String getAppwidgetAppearance() {
		return sp.getString(PREF_KEY_APPWIDGET_APPEARANCE, TomatoUtil.APPWIDGET_APPEARANCE_ALL_TODO);
	}

	public boolean isDebugMode() {
		return sp.getBoolean(PREF_KEY_DEBUG, false);
	}

	/**
	 * Start of the current day in the default time zone. It is static so date comparisons
	 * elsewhere share the same midnight reference.
	 */
	public static Calendar getToday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.clear(Calendar.MINUTE);
		today.clear(Calendar.SECOND);
		today.clear(Calendar.MILLISECOND);
		return today;
	}

	public static final String LOG_TAG = "ToMaTo";
	/**
	 * Date patterns in SimpleDateFormat syntax; DATE_FORMAT_DEFAULT is an alias of the
	 * year-month-day pattern.
	 */
	public static final String DATE_FORMAT_MM_DD_HH_mm = "MM/dd HH:mm";
	public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy/MM/dd";
	public static final String DATE_FORMAT_YYYY_MM_DD_EEE = "yyyy/MM/dd (EEE)";
	public static final String DATE_FORMAT_YYYY_MM_DD_HH_mm = "yyyy/MM/dd HH:mm";
	public static final String DATE_FORMAT_DEFAULT = DATE_FORMAT_YYYY_MM_DD;

	/**
	 * Copies the raw shared preferences XML into a folder named after the package on external
	 * storage, creating the folder if needed. An IOException is thrown if the folder cannot be
	 * made or a file cannot be opened. Both channels are closed by try-with-resources.
	 */
	public static boolean exportPreferences(Context context) throws IOException {
		String pathSd = Environment.getExternalStorageDirectory().getPath() + "/"
				+ context.getPackageName();

		File filePathToSaved = new File(pathSd);

		if(!filePathToSaved.exists()){
			if(!filePathToSaved.mkdirs()){
				throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
			}
		}

		String prefsName = context.getPackageName()
				+ "_preferences.xml";
		String fileDB = context.getApplicationInfo().dataDir + "/shared_prefs/"
				+ prefsName;

		String fileSD = pathSd + "/" + prefsName;

		try (FileChannel channelSrc = new FileInputStream(fileDB).getChannel();
			 FileChannel channelDst = new FileOutputStream(fileSD).getChannel()) {
			channelSrc.transferTo(0, channelSrc.size(), channelDst);
		}

		return true;
	}

	/**
	 * Reads the file written by exportPreferences. It throws if that file is absent. Every listed
	 * key is written with a default when missing from the file, so an absent key resets to the
	 * default instead of keeping its current value.
	 */
	public static boolean importPreferences(Context context) throws IOException {
		String prefsName = context.getPackageName() + "_preferences.xml";
		String filePath = Environment.getExternalStorageDirectory().getPath() + "/"
							+ context.getPackageName()
							+ "/" + prefsName;

		File filePathToSaved = new File(filePath);
		if(!filePathToSaved.exists()){
			throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		PreferencesParser prefParser = new PreferencesParser(filePath);

		String[] tagKeys = context.getResources().getStringArray(R.array.tag_keys);
		// Starts at index 1, so the first tag key's name is not restored. The filter loop below
		// starts at 0 and includes its flag.
		for (int i = 1; i < tagKeys.length; ++i) {
			editor.putString(tagKeys[i], prefParser.getString(tagKeys[i], ""));
		}

		for (int i = 0; i < tagKeys.length; ++i) {
			String key = tagKeys[i] + "_filter";
			// A filter key missing from the file is restored as on, as the readers above treat it.
			editor.putBoolean(key, prefParser.getBoolean(key, true));
		}

		editor.putBoolean(PREF_KEY_HIDE_DONE, prefParser.getBoolean(PREF_KEY_HIDE_DONE, false));
		editor.putBoolean(PREF_KEY_DELETE_DONE, prefParser.getBoolean(PREF_KEY_DELETE_DONE, false));
		editor.putBoolean(PREF_KEY_UPDATE_FLAG, prefParser.getBoolean(PREF_KEY_UPDATE_FLAG, true));
		editor.putBoolean(PREF_KEY_DEBUG, prefParser.getBoolean(PREF_KEY_DEBUG, false));
		editor.putString(PREF_KEY_LIST_APPEARANCE, prefParser.getString(PREF_KEY_LIST_APPEARANCE, LIST_APPEARANCE_YYYY_MM_DD));
		editor.putString(PREF_KEY_LAST_UPDATE_DATE, prefParser.getString(PREF_KEY_LAST_UPDATE_DATE, "1970/01/01"));
		// commit writes synchronously, so the restored values are in place before this method
		// returns true.
		editor.commit();

		return true;
	}


	/**
	 * The debug preference is read on every call, so switching it takes effect without recreating
	 * this helper.
	 */
	public void debugLog(String msg) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_DEBUG, false)) {
			Log.d(LOG_TAG, msg);
		}
	}
}
