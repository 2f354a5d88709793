package net.melvinor.tomato;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/**
 * The app's start under Robolectric: launches the launcher activity the way a home screen does
 * and prints what the list screen shows. It asserts nothing. Run: mvn -q test -Dtest=Launcher
 */
public class Launcher extends AppTestBase {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws ClassNotFoundException {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String name = launch.getComponent().getClassName();
		Activity activity = start((Class<? extends Activity>) Class.forName(name), launch).get();
		System.out.println("Started " + name);
		System.out.println(text(activity, R.id.todo_list_title));
		System.out.println(text(activity, R.id.todo_count));
		if (activity.findViewById(R.id.todo_list_instruction).getVisibility() == View.VISIBLE) {
			System.out.println(text(activity, R.id.todo_list_instruction));
		}
		ListView list = activity.findViewById(R.id.todo_list);
		for (int i = 0; i < list.getCount(); i++) {
			View row = row(activity, i);
			System.out.println(text(row, R.id.todo_row_title) + " | " + text(row, R.id.todo_row_target)
					+ " | " + text(row, R.id.todo_row_deadline));
		}
	}
}
