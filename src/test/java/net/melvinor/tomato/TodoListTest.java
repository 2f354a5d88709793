/*
 * Robolectric tests for the to-do list activity and the rank values it sorts by. Each test seeds
 * to-dos through the shared base helpers, sometimes sets preferences first, then starts the list
 * and checks row order, the count line, row styling and stored ranks. The last test reuses one
 * activity controller across pause and resume. It checks that an older last_update_date triggers
 * rank recalculation and a reload, and that update_flag alone forces a reload and is then cleared.
 */
package net.melvinor.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class TodoListTest extends AppTestBase {
	@Test
	public void listShowsStoredTodosHighestRankFirst() {
		// "today" targets the current day and so outranks "later", whose target is 3 days off. The
		// done to-do has rank 0 and sorts last.
		add("later", 3, 5);
		add("today", 0, 2);
		tomato.doneTodo(add("finished", 0, 0), true);

		TodoList list = startList().get();

		assertEquals(Arrays.asList("today", "later", "finished"), titles(list));
		// The three figures are undone rows shown, undone to-dos in total, and all stored to-dos.
		assertEquals("[Undone 2/All undone 2/All 3]", text(list, R.id.todo_count));
		assertEquals("To-do list", text(list, R.id.todo_list_title));
		assertEquals(View.GONE, list.findViewById(R.id.todo_list_instruction).getVisibility());
		View done = row(list, 2);
		TextView title = done.findViewById(R.id.todo_row_title);
		// Done rows are drawn struck through and in the done colour.
		assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(context.getResources().getColor(R.color.done_color), title.getCurrentTextColor());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		// Row 1 is "later"; its dates are shown as yyyy/MM/dd after a label.
		assertEquals("Target: " + sdf.format(day(3)), text(row(list, 1), R.id.todo_row_target));
		assertEquals("Deadline: " + sdf.format(day(5)), text(row(list, 1), R.id.todo_row_deadline));
	}

	@Test
	public void emptyListShowsInstruction() {
		TodoList list = startList().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.todo_list_instruction).getVisibility());
		assertEquals("[Undone 0/All undone 0/All 0]", text(list, R.id.todo_count));
	}

	@Test
	public void rankRules() {
		// general to-do before its target: the target's distance counts
		assertEquals(32, tomato.getTodo(add("target today", 0, 9)).rank);
		// Rank falls as the target moves away: 32 at 0 days, 20 at 3 days and 1 at 20 days.
		assertEquals(20, tomato.getTodo(add("target in 3 days", 3, 9)).rank);
		assertEquals(1, tomato.getTodo(add("far", 20, 30)).rank);
		// after its target: the deadline counts
		assertEquals(24, tomato.getTodo(add("past target", -1, 2)).rank);
		// done: 0
		assertEquals(0, tomato.doneTodo(add("done", 0, 0), true).rank);
		// repeated every day: a past target rolls to today
		Todo daily = tomato.getTodo(add("daily", Todo.NON_TAG, Todo.REPEAT_EVERY, -3, -3));
		assertEquals(day(0), daily.targetDate);
		assertEquals(day(0), daily.deadlineDate);
		assertEquals(32, daily.rank);
		// repeated weekly: a past target rolls to the next matching day
		Calendar in2 = TomatoUtil.getToday();
		in2.add(Calendar.DAY_OF_MONTH, 2);
		// The weekday two days from now is the repeat value, so the next matching day is day(2).
		Todo weekly = tomato.getTodo(add("weekly", Todo.NON_TAG, in2.get(Calendar.DAY_OF_WEEK), -3, -3));
		assertEquals(day(2), weekly.targetDate);
		assertEquals(24, weekly.rank);
	}

	@Test
	public void hideDoneLeavesDoneTodosOut() {
		add("open", 0, 0);
		tomato.doneTodo(add("finished", 0, 0), true);
		// The preference is committed before the activity starts so that the list reads it when it
		// loads.
		sp.edit().putBoolean("hide_done", true).commit();

		TodoList list = startList().get();

		assertEquals(Arrays.asList("open"), titles(list));
		// The last figure still counts the hidden done to-do.
		assertEquals("[Undone 1/All undone 1/All 2]", text(list, R.id.todo_count));

		// every tag filter off: no tag condition, as without "Hide done"
		untickAllTags();
		assertEquals(Arrays.asList("open"), titles(startList().get()));
	}

	@Test
	public void newDayRecalculatesRanksAndUpdateFlagReloads() {
		long stale = tomato.createTodo(new Todo("stale", "", day(-9), day(0), day(0)));
		// An old last_update_date makes this start count as a new day.
		sp.edit().putString("last_update_date", "2000/01/01").commit();
		ActivityController<TodoList> controller = startList();
		assertEquals(32, tomato.getTodo(stale).rank);
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(day(0)), sp.getString("last_update_date", ""));

		// same day: no recalculation, and without update_flag no reload
		long other = tomato.createTodo(new Todo("other", "", day(-9), day(0), day(0)));
		controller.pause().resume();
		idle();
		// There is still one row because no reload happened.
		assertEquals(1, titles(controller.get()).size());
		assertNotEquals(32, tomato.getTodo(other).rank);

		sp.edit().putBoolean("update_flag", true).commit();
		controller.pause().resume();
		idle();
		assertEquals(2, titles(controller.get()).size());
		// The reload consumes the flag.
		assertEquals(false, sp.getBoolean("update_flag", true));

		// a later day: recalculation and reload without update_flag
		long next = tomato.createTodo(new Todo("next", "", day(-9), day(0), day(0)));
		// Resetting the date again makes the next resume behave like the following day.
		sp.edit().putString("last_update_date", "2000/01/01").commit();
		controller.pause().resume();
		idle();
		assertEquals(32, tomato.getTodo(next).rank);
		assertEquals(3, titles(controller.get()).size());
	}
}
