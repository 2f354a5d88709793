package net.melvinor.tomato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start under Robolectric: launches the launcher activity the way a home screen does
 * and prints what the list screen shows. It asserts nothing. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started " + launch.getComponent().getClassName());
		System.out.println(text(activity, R.id.todo_list_title));
		System.out.println(text(activity, R.id.todo_count));
		TextView instruction = activity.findViewById(R.id.todo_list_instruction);
		if (instruction.getVisibility() == View.VISIBLE) {
			System.out.println(instruction.getText());
		}
		ListView list = activity.findViewById(R.id.todo_list);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.todo_row_title) + " | " + text(row, R.id.todo_row_target)
					+ " | " + text(row, R.id.todo_row_deadline));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent launch) {
		try {
			return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	private static CharSequence text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText();
	}
}
