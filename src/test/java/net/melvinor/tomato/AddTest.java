/*
 * Robolectric tests of the Add screen, which both creates and edits a to-do. They cover saving
 * from the list menu, the "(no title)" fallback, loading an existing to-do by id, taking text
 * shared with ACTION_SEND, the rules that tie the target and deadline dates together, and the
 * confirm dialog on back. The helpers type straight into the fields and drive the real
 * DatePickerDialog, so the checks see what the screen's own listeners did with the input. shown
 * rebuilds the text the date buttons display, so expected values can be compared with the button
 * labels.
 */
package net.melvinor.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddTest extends AppTestBase {
	/**
	 * Calendar months count from 0, hence the +1. Neither the month nor the day is zero-padded.
	 */
	private static String shown(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
	}

	private static void type(Activity add, int id, String text) {
		((EditText) add.findViewById(id)).setText(text);
	}

	private static void pickDate(Add add, int buttonId, Date date) {
		// Clicking the date button opens the picker, and the most recently shown dialog is taken
		// to be that picker.
		add.findViewById(buttonId).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// updateDate takes the 0-based Calendar month, so unlike in shown there is no +1 here.
		dialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// Pressing OK runs the picker's date-set callback, and idle lets Add update its buttons.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void addFromListMenuShowsNewRow() {
		TodoList list = startList().get();
		shadowOf(list).clickMenuItem(R.id.add);
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		Add add = start(Add.class, intent).get();
		type(add, R.id.todo_title, "buy milk");
		type(add, R.id.todo_content, "two litres");
		pickDate(add, R.id.add_todo_target_button, day(1));
		add.findViewById(R.id.add_ok_button).performClick();

		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// The list only reloads once the result is handed back to it.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(Arrays.asList("buy milk"), titles(list));
		Todo saved = tomato.getAllTodos().get(0);
		assertEquals("two litres", saved.content);
		assertEquals(day(1), saved.targetDate);
		// Only a target was picked, yet the deadline follows it to the same day, which is the rule
		// dateRules checks.
		assertEquals(day(1), saved.deadlineDate);
		// 28 is the rank calcRank gives when target and deadline are both tomorrow. In the other
		// tests, both set to today gives 32.
		assertEquals(28, saved.rank);
	}

	@Test
	public void blankTitleIsSavedAsNoTitle() {
		Add add = start(Add.class, new Intent(context, Add.class)).get();
		add.findViewById(R.id.add_ok_button).performClick();
		assertEquals("(no title)", tomato.getAllTodos().get(0).title);
	}

	@Test
	public void editShowsTheTodoAndUpdatesTheSameRow() {
		// Tag key tag01 gets a display name, so the spinner can show "home".
		sp.edit().putString("tag01", "home").commit();
		long id = tomato.createTodo(new Todo("old", "note", "tag01", Todo.REPEAT_NONE, day(0), day(2), day(4)));

		Add add = start(Add.class, new Intent(context, Add.class).putExtra(Add.class.getName(), id)).get();
		assertEquals("old", text(add, R.id.todo_title));
		assertEquals("note", text(add, R.id.todo_content));
		assertEquals("home", ((Spinner) add.findViewById(R.id.todo_tag_spinner)).getSelectedItem());
		assertEquals(0, ((Spinner) add.findViewById(R.id.todo_repeat_spinner)).getSelectedItemPosition());
		assertEquals(shown(day(2)), text(add, R.id.add_todo_target_button));
		assertEquals(shown(day(4)), text(add, R.id.add_todo_deadline_button));

		type(add, R.id.todo_title, "new");
		add.findViewById(R.id.add_ok_button).performClick();

		// Saving an edit updates the row with that id rather than creating a second one.
		assertEquals(1, tomato.getCountAll());
		Todo edited = tomato.getTodo(id);
		assertEquals("new", edited.title);
		assertEquals("tag01", edited.tagKey);
		assertEquals(day(4), edited.deadlineDate);
	}

	@Test
	public void sharedTextBecomesNewTodoAndRefreshesWidgets() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "article").putExtra(Intent.EXTRA_TEXT, "http://example.invalid/a");
		// resolveActivity checks that the manifest routes a text/plain ACTION_SEND to Add, since
		// the activity itself is then started directly.
		assertEquals(Add.class.getName(),
				context.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		Add add = start(Add.class, send).get();
		add.findViewById(R.id.add_ok_button).performClick();

		Todo saved = tomato.getAllTodos().get(0);
		assertEquals("article", saved.title);
		assertEquals("http://example.invalid/a", saved.content);
		List<String> refreshed = new ArrayList<String>();
		// Every broadcast the app sent is collected by the short class name of its target, and all
		// three widget sizes must be among them.
		for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
			refreshed.add(intent.getComponent().getShortClassName());
		}
		assertTrue(refreshed.containsAll(Arrays.asList(".TodoListAppWidgetProvider",
				".TodoListAppWidgetProvider2", ".TodoListAppWidgetProvider3")));
	}

	@Test
	public void dateRules() {
		Add add = start(Add.class, new Intent(context, Add.class)).get();
		Button target = add.findViewById(R.id.add_todo_target_button);
		Button deadline = add.findViewById(R.id.add_todo_deadline_button);
		// a target past the deadline drags the deadline along
		pickDate(add, R.id.add_todo_target_button, day(5));
		assertEquals(shown(day(5)), deadline.getText().toString());
		// a deadline before the target snaps to the target
		pickDate(add, R.id.add_todo_deadline_button, day(2));
		// Day 2 is before the day-5 target, so the deadline stays at day 5.
		assertEquals(shown(day(5)), deadline.getText().toString());
		pickDate(add, R.id.add_todo_deadline_button, day(7));
		assertEquals(shown(day(7)), deadline.getText().toString());
		// a repeat fixes both dates to its next day and disables the date buttons
		Spinner repeat = add.findViewById(R.id.todo_repeat_spinner);
		// Repeat position 1 sets both dates to today, day(0), and locks the buttons. idle lets the
		// spinner's selection listener run before the checks.
		repeat.setSelection(1);
		idle();
		assertEquals(shown(day(0)), target.getText().toString());
		assertEquals(shown(day(0)), deadline.getText().toString());
		assertFalse(target.isEnabled());
		assertFalse(deadline.isEnabled());
		// Going back to position 0 enables the date buttons again.
		repeat.setSelection(0);
		idle();
		assertTrue(target.isEnabled());
	}

	@Test
	public void backAsksOnlyWhenSomethingIsTyped() {
		Add empty = start(Add.class, new Intent(context, Add.class)).get();
		// onKeyDown is called directly with a back key-down event, bypassing key dispatch.
		empty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(empty.isFinishing());

		Add typed = start(Add.class, new Intent(context, Add.class)).get();
		type(typed, R.id.todo_title, "half written");
		typed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With text typed, the screen stays open until the Discard dialog is answered.
		assertFalse(typed.isFinishing());
		assertEquals("Discard", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(typed.isFinishing());
		// Nothing is stored when the typed text is discarded.
		assertEquals(0, tomato.getCountAll());
	}
}
