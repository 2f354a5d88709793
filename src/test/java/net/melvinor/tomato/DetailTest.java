/*
 * Robolectric tests of the Detail screen, which shows one to-do chosen by its position in the list
 * and steps to its neighbours. They cover the text of each field, the prev/next bounds, the
 * Done/Retry menu item and its result back to the list, and the repeat dialog. They also cover the
 * date rules of TomatoUtil.updateRepeatTodo, removal of done to-dos, editing through Add, and
 * sharing. Detail is either opened from a tapped row or started directly with a position extra
 * keyed by its class name. Results reach the list or Detail only when a test passes them on with
 * receiveResult.
 */
package net.melvinor.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class DetailTest extends AppTestBase {
	/**
	 * Clicks a row and returns the intent that the list started for a result, ready to start
	 * Detail with.
	 */
	private Intent tapRow(TodoList list, int position) {
		ListView listView = list.findViewById(R.id.todo_list);
		listView.performItemClick(null, position, position);
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	@Test
	public void detailStepsThroughTheListWithPrevAndNext() {
		sp.edit().putString("tag01", "work").commit();
		add("first", 0, 0);
		// This to-do is ranked like the others, so position 1 holds "second", between the day-0
		// and day-9 rows.
		tomato.calcRank(tomato.createTodo(new Todo("second", "its note", "tag01", Todo.REPEAT_NONE, day(0), day(2), day(6))));
		add("third", 9, 9);
		TodoList list = startList().get();

		Detail detail = start(Detail.class, tapRow(list, 1)).get();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		assertEquals("second", text(detail, R.id.detail_todo_title));
		assertEquals("its note", text(detail, R.id.detail_todo_content));
		// The tag's name is shown in brackets followed by a space.
		assertEquals("[work] ", text(detail, R.id.detail_todo_tag));
		assertEquals("Target: " + sdf.format(day(2)), text(detail, R.id.detail_todo_target));
		assertEquals("Deadline: " + sdf.format(day(6)), text(detail, R.id.detail_todo_deadline));
		assertEquals("Done: not yet", text(detail, R.id.detail_todo_donedate));

		detail.findViewById(R.id.detail_next_button).performClick();
		assertEquals("third", text(detail, R.id.detail_todo_title));
		// Next is disabled on the last row, and prev on the first.
		assertFalse(detail.findViewById(R.id.detail_next_button).isEnabled());
		detail.findViewById(R.id.detail_prev_button).performClick();
		detail.findViewById(R.id.detail_prev_button).performClick();
		assertEquals("first", text(detail, R.id.detail_todo_title));
		assertFalse(detail.findViewById(R.id.detail_prev_button).isEnabled());
		assertTrue(detail.findViewById(R.id.detail_next_button).isEnabled());
	}

	@Test
	public void doneAndRetryFromDetailMenu() {
		long id = add("task", 0, 0);
		TodoList list = startList().get();
		Intent intent = tapRow(list, 0);
		Detail detail = start(Detail.class, intent).get();
		// The RoboMenu is filled by hand. Create and then prepare follow the order Android uses,
		// and prepare sets the item's Done or Retry title.
		RoboMenu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		detail.onPrepareOptionsMenu(menu);
		assertEquals("Done", menu.findItem(R.id.done).getTitle().toString());

		detail.onOptionsItemSelected(menu.findItem(R.id.done));
		assertTrue(tomato.getTodo(id).done);
		// The title becomes Retry without the menu being prepared again, so Detail changes it
		// while handling the click.
		assertEquals("Retry", menu.findItem(R.id.done).getTitle().toString());
		assertEquals("Done: " + new SimpleDateFormat("yyyy/MM/dd").format(day(0)),
				text(detail, R.id.detail_todo_donedate));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// RESULT_OK makes the list reload, and the reload shows the new counts.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(Arrays.asList("task"), titles(list));
		assertEquals("[Undone 0/All undone 0/All 1]", text(list, R.id.todo_count));

		detail.onOptionsItemSelected(menu.findItem(R.id.done));
		assertFalse(tomato.getTodo(id).done);
		assertEquals("Done", menu.findItem(R.id.done).getTitle().toString());

		// no valid index: the error shows and the menu stays closed
		Detail invalid = start(Detail.class, new Intent(context, Detail.class)).get();
		assertEquals("ERROR: Invalid ID", text(invalid, R.id.detail_todo_title));
		RoboMenu invalidMenu = new RoboMenu(invalid);
		invalid.onCreateOptionsMenu(invalidMenu);
		// A false return from onPrepareOptionsMenu keeps the menu from showing.
		assertFalse(invalid.onPrepareOptionsMenu(invalidMenu));
	}

	@Test
	public void doneOnRepeatedTodoAsksThenRollsForwardOrMarksDone() {
		long id = add("daily", Todo.NON_TAG, Todo.REPEAT_EVERY, 0, 0);
		// Position 0 is passed as the extra directly, without a tap on the list.
		Detail detail = start(Detail.class, new Intent(context, Detail.class).putExtra(Detail.class.getName(), 0)).get();
		shadowOf(detail).clickMenuItem(R.id.done);
		assertEquals("Repeated to-do", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Yes moves both dates on to tomorrow and keeps the to-do open. No, pressed below, marks
		// it done instead.
		answer(DialogInterface.BUTTON_POSITIVE);
		Todo rolled = tomato.getTodo(id);
		assertFalse(rolled.done);
		assertEquals(day(1), rolled.targetDate);
		assertEquals(day(1), rolled.deadlineDate);

		shadowOf(detail).clickMenuItem(R.id.done);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(tomato.getTodo(id).done);
	}

	@Test
	public void updateRepeatTodoRules() {
		Calendar in3 = TomatoUtil.getToday();
		in3.add(Calendar.DAY_OF_MONTH, 3);
		// The weekday three days ahead becomes the weekly to-do's repeat value, so its next target
		// lands on that day.
		int weekday = in3.get(Calendar.DAY_OF_WEEK);
		// a target before today rolls to today, or to the next matching weekday
		Todo daily = new Todo(tomato.createTodo(new Todo("d", "", Todo.NON_TAG, 0, day(0), day(-4), day(-4))),
				"d", "", Todo.NON_TAG, 0, day(0), day(-4), day(-4));
		tomato.updateRepeatTodo(daily);
		assertEquals(day(0), tomato.getTodo(daily.id).targetDate);
		Todo weekly = new Todo(tomato.createTodo(new Todo("w", "", Todo.NON_TAG, weekday, day(0), day(-4), day(-4))),
				"w", "", Todo.NON_TAG, weekday, day(0), day(-4), day(-4));
		tomato.updateRepeatTodo(weekly);
		// Day 3 is the first day from today that falls on that weekday.
		assertEquals(day(3), tomato.getTodo(weekly.id).targetDate);
		// a target today or later moves on a day, or a week
		tomato.updateRepeatTodo(daily);
		assertEquals(day(1), tomato.getTodo(daily.id).targetDate);
		tomato.updateRepeatTodo(weekly);
		// Day 3 plus a week is day 10, and the deadline moves along with the target.
		assertEquals(day(10), tomato.getTodo(weekly.id).targetDate);
		assertEquals(day(10), tomato.getTodo(weekly.id).deadlineDate);
	}

	@Test
	public void deleteDoneDeletesAndClosesDetail() {
		// With delete_done on, marking a to-do done removes it instead of keeping it.
		sp.edit().putBoolean("delete_done", true).commit();
		long id = add("gone soon", 0, 0);
		add("stays", 5, 5);
		TodoList list = startList().get();
		Intent intent = tapRow(list, 0);
		Detail detail = start(Detail.class, intent).get();
		shadowOf(detail).clickMenuItem(R.id.done);

		assertTrue(detail.isFinishing());
		// RESULT_FIRST_USER, with the removed id in TARGET_ID, tells the list which row went away.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(detail).getResultCode());
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(id, result.getLongExtra("TARGET_ID", -1));
		shadowOf(list).receiveResult(intent, Activity.RESULT_FIRST_USER, result);
		idle();
		assertEquals(Arrays.asList("stays"), titles(list));
		assertEquals(null, tomato.getTodo(id));
	}

	@Test
	public void editFromDetailShowsTheSavedChange() {
		long id = add("draft", 0, 0);
		Detail detail = start(Detail.class, new Intent(context, Detail.class).putExtra(Detail.class.getName(), 0)).get();
		shadowOf(detail).clickMenuItem(R.id.edit);
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(id, edit.getLongExtra(Add.class.getName(), -1));
		Add add = start(Add.class, edit).get();
		((EditText) add.findViewById(R.id.todo_title)).setText("final");
		add.findViewById(R.id.add_ok_button).performClick();
		// The flag is cleared after Add has saved, so the true checked below can only come from
		// Detail's handling of the result.
		sp.edit().putBoolean("update_flag", false).commit();

		// On this result Detail reloads its to-do, sets the update flag and passes RESULT_OK on to
		// its own caller.
		shadowOf(detail).receiveResult(edit, shadowOf(add).getResultCode(), null);
		assertEquals("final", text(detail, R.id.detail_todo_title));
		assertTrue(sp.getBoolean("update_flag", false));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void shareSendsTitleAndContent() {
		// This constructor takes no tag or repeat.
		tomato.createTodo(new Todo("read this", "the text", day(0), day(0), day(0)));
		Detail detail = start(Detail.class, new Intent(context, Detail.class).putExtra(Detail.class.getName(), 0)).get();
		shadowOf(detail).clickMenuItem(R.id.share);
		// The recorded intent is the ACTION_SEND itself, so Detail starts it directly rather than
		// wrapping it in a chooser.
		Intent sent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("read this", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("the text", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
