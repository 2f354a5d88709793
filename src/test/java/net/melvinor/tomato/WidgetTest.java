/*
 * Robolectric tests for the home-screen widget providers, using the shadow widget manager to place
 * widgets and read their rendered views. place creates a widget and idles so that the provider's
 * update runs before any view is read. rows samples the title and three fixed slots. widgetTitles
 * asks the app directly for the list the widget would show under the current appearance
 * preference. The tests cover update broadcasts, refresh across three provider classes, the daily
 * alarm set on enable and removed on disable, and the four appearance modes with tag filters.
 */
package net.melvinor.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WidgetTest extends AppTestBase {
	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(context));
	}

	private int place(Class<? extends TodoListAppWidgetProvider> provider) {
		// Without idle, the provider's queued update has not run yet and the view is stale.
		int id = widgets().createWidget(provider, R.layout.appwidget);
		idle();
		return id;
	}

	private List<String> rows(int widgetId) {
		View view = widgets().getViewFor(widgetId);
		// Only slots 01, 02 and 08 are sampled; empty slots read "~".
		return Arrays.asList(text(view, R.id.widget_todo_list_title), text(view, R.id.widget_todo_list_todo01),
				text(view, R.id.widget_todo_list_todo02), text(view, R.id.widget_todo_list_todo08));
	}

	private List<String> widgetTitles() {
		List<String> titles = new ArrayList<String>();
		// Reads the app's list rather than views, so the result is not capped by the number of
		// widget slots.
		for (Todo todo : tomato.updateAppWidgetTodoList()) {
			titles.add(todo.title);
		}
		return titles;
	}

	@Test
	public void placedWidgetShowsUndoneTodosAfterUpdate() {
		add("first", 0, 0);
		tomato.doneTodo(add("finished", 0, 0), true);
		int id = place(TodoListAppWidgetProvider.class);
		// The done to-do is left out and the unused slots show "~".
		assertEquals(Arrays.asList("All to-dos", "first", "~", "~"), rows(id));
		assertTrue(text(widgets().getViewFor(id), R.id.widget_todo_list_updated).startsWith("(updated: "));

		add("second", 4, 4);
		// An explicit update broadcast makes the provider rebuild the rows, which brings in
		// "second".
		context.sendBroadcast(new Intent(context, TodoListAppWidgetProvider.class)
				.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		idle();
		assertEquals(Arrays.asList("All to-dos", "first", "second", "~"), rows(id));
		widgets().getViewFor(id).findViewById(R.id.widget_todo_list_todo01).performClick();
		assertEquals(TodoList.class.getName(),
				shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appRefreshReachesEverySize() {
		int small = place(TodoListAppWidgetProvider.class);
		int middle = place(TodoListAppWidgetProvider2.class);
		int large = place(TodoListAppWidgetProvider3.class);
		add("new", 0, 0);
		// A single app-level call refreshes widgets of all three provider classes.
		tomato.updateAppWidget();
		idle();
		assertEquals("new", rows(small).get(1));
		assertEquals("new", rows(middle).get(1));
		assertEquals("new", rows(large).get(1));
	}

	@Test
	public void enablingSchedulesDailyRecalculationAndDisablingCancelsIt() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		new TodoListAppWidgetProvider2().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// The alarm first fires at day(1) and then repeats every INTERVAL_DAY.
		assertEquals(day(1).getTime(), alarm.getTriggerAtMs());

		long stale = tomato.createTodo(new Todo("stale", "", day(-9), day(0), day(0)));
		int id = place(TodoListAppWidgetProvider2.class);
		// Firing the alarm's pending intent recalculates the stale rank to 32 and refreshes the
		// placed widget.
		alarm.operation.send();
		idle();
		assertEquals(32, tomato.getTodo(stale).rank);
		assertEquals("stale", rows(id).get(1));

		// Disabling leaves no alarm scheduled.
		new TodoListAppWidgetProvider2().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void todayAndFilteredAppearances() {
		// tag01 is named "home" with its filter off, so filtered appearances drop to-dos tagged
		// with it.
		sp.edit().putString("tag01", "home").putBoolean("tag01_filter", false).commit();
		add("today", 0, 3);
		add("due today", -2, 0);
		add("home today", "tag01", Todo.REPEAT_NONE, 0, 0);
		add("later", 2, 3);
		tomato.doneTodo(add("done today", 0, 0), true);

		sp.edit().putString("appwidget_appearance", TomatoUtil.APPWIDGET_APPEARANCE_ALL_TODO).commit();
		// Every to-do except the done one is listed.
		assertEquals(4, widgetTitles().size());
		sp.edit().putString("appwidget_appearance", TomatoUtil.APPWIDGET_APPEARANCE_ALL_TODO_FILTERED).commit();
		// The filtered mode drops "home today". "due today", whose deadline is today, sorts above
		// "today".
		assertEquals(Arrays.asList("due today", "today", "later"), widgetTitles());
		sp.edit().putString("appwidget_appearance", TomatoUtil.APPWIDGET_APPEARANCE_TODAY_TODO).commit();
		// The today mode drops "later", whose target is 2 days off, but keeps the tagged to-do.
		assertEquals(Arrays.asList("due today", "home today", "today"), widgetTitles());
		sp.edit().putString("appwidget_appearance", TomatoUtil.APPWIDGET_APPEARANCE_TODAY_TODO_FILTERED).commit();
		assertEquals(Arrays.asList("due today", "today"), widgetTitles());
		// The title row names the active appearance.
		assertEquals("Today (filtered)", rows(place(TodoListAppWidgetProvider3.class)).get(0));
		// With every tag filter off, there is no tag condition, so the filtered today list matches
		// the unfiltered one.
		untickAllTags();
		assertEquals(Arrays.asList("due today", "home today", "today"), widgetTitles());
	}
}
