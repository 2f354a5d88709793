/*
 * Robolectric tests of the per-row action screen that a long press on the list opens: which
 * choices it offers for open and done rows, and what Done, Retry, Edit, Copy and Delete do to the
 * stored to-dos. choose drives the whole round trip by hand: it calls the long-click listener,
 * starts Action from the captured intent, clicks a choice and passes the result back with
 * receiveResult. That last step is needed because the shadow only records the started activity.
 * touch instead feeds raw motion events, so the list's own long-press timing decides between a tap
 * and a long press.
 */
package net.melvinor.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActionTest extends AppTestBase {
	private TodoList list;

	/** Long-presses a list row, checks Action's choices, picks one and hands the result back. */
	private void choose(int position, List<String> choices, int choice) {
		ListView listView = list.findViewById(R.id.todo_list);
		// The listener is called directly with a freshly inflated row rather than a laid-out
		// child, and position doubles as the id argument.
		listView.getOnItemLongClickListener().onItemLongClick(listView, row(list, position), position, position);
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		Action action = start(Action.class, intent).get();
		ListView actions = action.findViewById(R.id.action_list);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < actions.getCount(); i++) {
			shown.add((String) actions.getItemAtPosition(i));
		}
		assertEquals(choices, shown);
		// A null view is enough for performItemClick here, and choice serves as both position and
		// id.
		actions.performItemClick(null, choice, choice);
		assertTrue(action.isFinishing());
		// Action's result code and intent are handed back to the list as the system would deliver
		// them, and idle then lets the list act on them.
		shadowOf(list).receiveResult(intent, shadowOf(action).getResultCode(), shadowOf(action).getResultIntent());
		idle();
	}

	/** Touches a list row with a finger held for the given time, then lifts it. */
	private void touch(int position, long holdMillis) {
		ListView listView = list.findViewById(R.id.todo_list);
		View child = listView.getChildAt(position);
		// These are the row's centre coordinates, so the touch lands inside the row.
		float x = child.getLeft() + child.getWidth() / 2f;
		float y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		listView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Idling one more long-press timeout after the lift lets any pending tap or long-press
		// callback run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
	}

	@Test
	public void longPressOpensActionOnlyAndTapOpensDetail() {
		add("first", 0, 0);
		add("second", 1, 1);
		list = startList().get();
		// Holding for twice the timeout makes sure the long press fires before the finger lifts.
		touch(0, 2 * ViewConfiguration.getLongPressTimeout());
		assertEquals(Action.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// The second check shows that the long press started nothing else, in particular no Detail
		// from the lift that follows.
		assertNull(shadowOf(list).getNextStartedActivity());
		// A zero hold lifts before the timeout, so the touch counts as a tap.
		touch(0, 0);
		assertEquals(Detail.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doneThenRetry() {
		long id = add("task", 0, 0);
		list = startList().get();
		choose(0, Arrays.asList("Done", "Edit", "Copy", "Delete"), 0);
		assertTrue(tomato.getTodo(id).done);
		// The only to-do is now done, so the counter reads 0 undone and 1 in all.
		assertEquals("[Undone 0/All undone 0/All 1]", text(list, R.id.todo_count));
		// For a done row the first choice reads Retry instead of Done.
		choose(0, Arrays.asList("Retry", "Edit", "Copy", "Delete"), 0);
		assertFalse(tomato.getTodo(id).done);
	}

	@Test
	public void doneOnRepeatedTodoAsks() {
		long id = add("daily", Todo.NON_TAG, Todo.REPEAT_EVERY, 0, 0);
		list = startList().get();
		choose(0, Arrays.asList("Done", "Edit", "Copy", "Delete"), 0);
		// Yes in the repeat dialog moves the daily to-do's target on a day and leaves it open
		// instead of marking it done.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(day(1), tomato.getTodo(id).targetDate);
		assertFalse(tomato.getTodo(id).done);
	}

	@Test
	public void editOpensAddWithTheId() {
		long id = add("task", 0, 0);
		list = startList().get();
		choose(0, Arrays.asList("Done", "Edit", "Copy", "Delete"), 1);
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Add.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra(Add.class.getName(), -1));
	}

	@Test
	public void copyAddsARow() {
		add("task", 0, 0);
		list = startList().get();
		choose(0, Arrays.asList("Done", "Edit", "Copy", "Delete"), 2);
		assertEquals(Arrays.asList("task", "task"), titles(list));
		// 32 is the rank calcRank gives a to-do whose target and deadline are both today, as the
		// calculateAll test in SettingsTest also shows.
		assertEquals(32, tomato.getAllTodos().get(1).rank);
	}

	@Test
	public void deleteAsksFirst() {
		add("task", 0, 0);
		list = startList().get();
		choose(0, Arrays.asList("Done", "Edit", "Copy", "Delete"), 3);
		// Delete only opens a confirm dialog, and nothing is removed until yes is pressed.
		assertEquals("Delete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, titles(list).size());
		assertEquals(0, tomato.getCountAll());
	}
}
