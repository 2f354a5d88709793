package net.melvinor.tomato;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TodoListAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Marks alarm broadcasts that should recalculate ranks; intents without this extra read it as
	 * false.
	 */
	private static final String INTENT_EXTRA_CALC = "net.melvinor.tomato.TodoListAppWidgetProvider.calc";
	private PendingIntent alarmIntent;
	public void onEnabled(Context context) {
		Intent intent = new Intent(context, getClass());
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(INTENT_EXTRA_CALC, true);
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// A day is added to getToday's value, so the first alarm fires one day after it. Later
		// alarms repeat roughly daily, at the system's discretion.
		Calendar calendar = TomatoUtil.getToday();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
		super.onEnabled(context);
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateAppWidget(context, appWidgetManager, appWidgetIds, false);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean calc) {
		Log.d("ToMaTo", "updateAppWidget");
		(new AsyncTask<Void, Void, List<Todo>>(){
			// Written in doInBackground and read in onPostExecute; AsyncTask orders these two
			// calls.
			String appearance;
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected List<Todo> doInBackground(Void... arg0) {
				TomatoUtil tomato = new TomatoUtil(context);
				appearance = tomato.getAppwidgetAppearance();
				if (calc) {
					tomato.calcUndoneRanks();
				}
				return tomato.updateAppWidgetTodoList();
			}

			@Override
			protected void onPostExecute(List<Todo> todoList) {
		        for (int i=0; i<appWidgetIds.length; i++) {
		            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		            Calendar cal = Calendar.getInstance();
		            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		            // An unknown appearance value leaves the title empty.
		            String title = "";
		            if (appearance.equals("ALL_TODO")) {
		            	title = context.getString(R.string.widget_list_all_title);
		            } else if (appearance.equals("ALL_TODO_FILTERED")) {
		            	title = context.getString(R.string.widget_list_all_filtered_title);
		            } else if (appearance.equals("TODAY_TODO")) {
		            	title = context.getString(R.string.widget_list_today_title);
		            } else if (appearance.equals("TODAY_TODO_FILTERED")) {
		            	title = context.getString(R.string.widget_list_today_filtered_title);
		            }
		            rv.setTextViewText(R.id.widget_todo_list_title, title);
		            rv.setTextViewText(R.id.widget_todo_list_updated, "("+context.getString(R.string.widget_list_updated) + ": " + sdf.format(cal.getTime()) + ")");
		            // Rows beyond the list size show "~". A list of 3 fills rows 1 to 3 with
		            // titles and rows 4 to 8 with "~"; titles past the eighth are not shown.
		            rv.setTextViewText(R.id.widget_todo_list_todo01, todoList.size()>0?todoList.get(0).title:"~");
		            rv.setTextViewText(R.id.widget_todo_list_todo02, todoList.size()>1?todoList.get(1).title:"~");
		            rv.setTextViewText(R.id.widget_todo_list_todo03, todoList.size()>2?todoList.get(2).title:"~");
		            rv.setTextViewText(R.id.widget_todo_list_todo04, todoList.size()>3?todoList.get(3).title:"~");
		            rv.setTextViewText(R.id.widget_todo_list_todo05, todoList.size()>4?todoList.get(4).title:"~");
		            rv.setTextViewText(R.id.widget_todo_list_todo06, todoList.size()>5?todoList.get(5).title:"~");
		            rv.setTextViewText(R.id.widget_todo_list_todo07, todoList.size()>6?todoList.get(6).title:"~");
		            rv.setTextViewText(R.id.widget_todo_list_todo08, todoList.size()>7?todoList.get(7).title:"~");

		            Intent intent = new Intent(context, TodoList.class);
		            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            rv.setOnClickPendingIntent(R.id.widget_todo_list_title, pendingIntent);
		            rv.setOnClickPendingIntent(R.id.widget_todo_list_todo01, pendingIntent);
		            rv.setOnClickPendingIntent(R.id.widget_todo_list_todo02, pendingIntent);
		            rv.setOnClickPendingIntent(R.id.widget_todo_list_todo03, pendingIntent);
		            rv.setOnClickPendingIntent(R.id.widget_todo_list_todo04, pendingIntent);
		            rv.setOnClickPendingIntent(R.id.widget_todo_list_todo05, pendingIntent);
		            rv.setOnClickPendingIntent(R.id.widget_todo_list_todo06, pendingIntent);
		            rv.setOnClickPendingIntent(R.id.widget_todo_list_todo07, pendingIntent);
		            rv.setOnClickPendingIntent(R.id.widget_todo_list_todo08, pendingIntent);

		            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds[i], rv);
		        }
			}
		}).execute();
	}

	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	public void onDisabled(Context context) {
		// each broadcast gets a new receiver instance, so rebuild the alarm intent
		if (alarmIntent == null) {
			// Built with the same component and action as in onEnabled. PendingIntent matching
			// ignores extras, so cancel finds the scheduled alarm.
			Intent intent = new Intent(context, getClass());
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(INTENT_EXTRA_CALC, true);
			alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmIntent);
		super.onDisabled(context);
	}

	public void onReceive(Context context, Intent intent) {
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			// Widget ids are looked up here because the alarm intent carries none.
			boolean calc = intent.getBooleanExtra(INTENT_EXTRA_CALC, false);
			ComponentName componentName = new ComponentName(context, getClass());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		    updateAppWidget(context, appWidgetManager, appWidgetIds, calc);
		}
		super.onReceive(context, intent);
	}
}
