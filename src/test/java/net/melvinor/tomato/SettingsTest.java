/*
 * Robolectric tests of the Settings screen and the screens it leads to. They cover tag names
 * reaching Add and the tag filter, unticked tags hiding rows on the list, the minus-N list
 * appearance, deleting every done to-do, ranking all to-dos, backup export, import and delete, and
 * PreferencesParser's fallbacks. Entries are clicked through the preference itself, and an entry
 * that opens another activity is then started from the captured intent. The list picks up setting
 * changes once its controller is paused and resumed, after which it shows the new settings.
 */
package net.melvinor.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsTest extends AppTestBase {
	private Settings settings() {
		return start(Settings.class, new Intent(context, Settings.class)).get();
	}

	/** Clicks a Settings entry and returns the activity it starts. */
	private Intent click(Settings settings, String key) {
		// performClick needs the screen that the preference belongs to.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		return shadowOf(settings).getNextStartedActivity();
	}

	private static List<String> items(ListView listView) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			items.add(listView.getItemAtPosition(i).toString());
		}
		return items;
	}

	@Test
	public void tagNamedInSettingsShowsInAddAndTagFilter() {
		((EditTextPreference) settings().findPreference("tag01")).setText("home");
		Add add = start(Add.class, new Intent(context, Add.class)).get();
		Spinner tags = add.findViewById(R.id.todo_tag_spinner);
		assertEquals(Arrays.asList("No tag", "home"), Arrays.asList(tags.getItemAtPosition(0), tags.getItemAtPosition(1)));
		// Only "No tag" and the named tag01 appear, since no other tag key has a name.
		assertEquals(2, tags.getCount());
		TagFilter filter = start(TagFilter.class, new Intent(context, TagFilter.class)).get();
		assertEquals(Arrays.asList("No tag", "home"), items((ListView) filter.findViewById(R.id.tag_list)));
	}

	@Test
	public void untickedTagHidesItsTodos() {
		sp.edit().putString("tag01", "home").putString("tag02", "work").commit();
		add("plain", 0, 0);
		add("chores", "tag01", Todo.REPEAT_NONE, 1, 1);
		add("report", "tag02", Todo.REPEAT_NONE, 2, 2);
		ActivityController<TodoList> controller = startList();
		shadowOf(controller.get()).clickMenuItem(R.id.filter);
		TagFilter filter = start(TagFilter.class, shadowOf(controller.get()).getNextStartedActivityForResult().intent).get();
		ListView tags = filter.findViewById(R.id.tag_list);
		// getView inflates a fresh checkbox for row 1, and clicking it writes that tag's filter at
		// once.
		CheckBox home = (CheckBox) tags.getAdapter().getView(1, null, tags);
		assertTrue(home.isChecked());
		home.performClick();
		assertFalse(sp.getBoolean("tag01_filter", true));
		// a row picked through the list flips its shown box and its filter
		tags.performItemClick(tags.getChildAt(2), 2, 2);
		idle();
		assertFalse(((CheckBox) tags.getChildAt(2)).isChecked());
		assertFalse(sp.getBoolean("tag02_filter", true));
		// a touch on that box holds when another pick redraws the rows
		tags.getChildAt(2).performClick();
		tags.performItemClick(tags.getChildAt(0), 0, 0);
		idle();
		assertTrue(((CheckBox) tags.getChildAt(2)).isChecked());
		assertTrue(sp.getBoolean("tag02_filter", false));
		// This second pick of row 0 undoes the first one, so notag ends ticked and only tag01
		// stays unticked.
		tags.performItemClick(tags.getChildAt(0), 0, 0);
		assertTrue(sp.getBoolean("notag_filter", false));

		controller.pause().resume();
		idle();
		// Only "chores" under tag01 is hidden. A tagged row shows its tag name in brackets before
		// the title, and the list title gains "(filtered)".
		assertEquals(Arrays.asList("plain", "[work] report"), titles(controller.get()));
		assertEquals("To-do list (filtered)", text(controller.get(), R.id.todo_list_title));
	}

	@Test
	public void minusNAppearanceChangesRowText() {
		add("soon", 3, 5);
		ActivityController<TodoList> controller = startList();
		((ListPreference) settings().findPreference("list_appearance")).setValue(TomatoUtil.LIST_APPEARANCE_MINUS_N);
		controller.pause().resume();
		idle();
		// In minus-N mode the target field is empty and the deadline field holds the relative
		// text, so a target three days ahead reads "Target in 3 days".
		assertEquals("", text(row(controller.get(), 0), R.id.todo_row_target));
		assertEquals("Target in 3 days", text(row(controller.get(), 0), R.id.todo_row_deadline));
	}

	@Test
	public void deleteAllDone() {
		// doneTodo with true marks the first to-do done before the delete runs.
		tomato.doneTodo(add("finished", 0, 0), true);
		add("open", 0, 0);
		// DeleteDoneTodo is started from the intent the entry fired, and it asks before deleting.
		DeleteDoneTodo delete = start(DeleteDoneTodo.class, click(settings(), "delete_done_all")).get();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(delete.isFinishing());
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		assertEquals(1, tomato.getCountAll());
		assertEquals("open", tomato.getAllTodos().get(0).title);
		// The delete sets the update flag, so the list reloads when it comes back.
		assertTrue(sp.getBoolean("update_flag", false));
	}

	@Test
	public void calculateAll() {
		// The to-do is created without calcRank, so the 32 checked below comes from CalcAllTodos.
		long id = tomato.createTodo(new Todo("unranked", "", day(0), day(0), day(0)));
		CalcAllTodos calc = start(CalcAllTodos.class, click(settings(), "calc_all_todos")).get();
		assertTrue(calc.isFinishing());
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		assertEquals(32, tomato.getTodo(id).rank);
	}

	@Test
	public void exportImportAndDeleteTheBackup() {
		long id = add("original", 0, 0);
		sp.edit().putString("tag01", "home").putBoolean("hide_done", true).commit();
		Settings settings = settings();
		click(settings, "db_export");
		assertEquals("Export", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());

		Todo todo = tomato.getTodo(id);
		todo.title = "changed";
		tomato.updateTodo(todo);
		// The title, a tag name and the flag are all changed after the export, so the import's
		// effects on each can be seen.
		sp.edit().putString("tag01", "office").putBoolean("update_flag", false).commit();
		click(settings, "db_import");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		assertEquals("original", tomato.getTodo(id).title);
		assertEquals("home", sp.getString("tag01", ""));
		// Import restored both the to-do and the preferences, and it set the flag.
		assertTrue(sp.getBoolean("update_flag", false));
		TodoList list = startList().get();
		assertEquals(Arrays.asList("original"), titles(list));
		// The imported hide_done value of true does not add "(filtered)" to the title.
		assertEquals("To-do list", text(list, R.id.todo_list_title));

		// The backup is a directory named after the package on external storage.
		File backup = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		assertTrue(backup.exists());
		click(settings, "db_delete");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		assertFalse(backup.exists());
	}

	@Test
	public void importWithoutBackupFails() {
		add("kept", 0, 0);
		click(settings(), "db_import");
		answer(DialogInterface.BUTTON_POSITIVE);
		// With no backup on storage the failure toast shows, and the current row is left as it
		// was.
		assertEquals("Failure", ShadowToast.getTextOfLatestToast());
		assertEquals("kept", tomato.getAllTodos().get(0).title);
	}

	@Test
	public void preferencesParserFallsBackToDefaults() throws IOException {
		File xml = new File(context.getFilesDir(), "prefs.xml");
		FileWriter writer = new FileWriter(xml);
		writer.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
				+ "<string name=\"tag01\">home</string>\n<boolean name=\"hide_done\" value=\"true\" />\n"
				+ "<int name=\"count\" value=\"many\" />\n</map>\n");
		writer.close();
		PreferencesParser parser = new PreferencesParser(xml.getPath());
		assertEquals("home", parser.getString("tag01", "x"));
		assertTrue(parser.getBoolean("hide_done", false));
		assertEquals("x", parser.getString("tag02", "x"));
		// A key that is not in the file returns the default passed in.
		assertTrue(parser.getBoolean("debug", true));
		// The unreadable int falls back to the default, 7.
		assertEquals(7, parser.getInt("count", 7));
		// A missing file also yields the defaults rather than throwing.
		assertEquals(7, new PreferencesParser(xml.getPath() + ".missing").getInt("count", 7));
	}
}
