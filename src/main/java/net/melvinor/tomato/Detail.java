package net.melvinor.tomato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;

public class Detail extends Activity {
	// 変数
	private TomatoUtil tomato;
	private List<Long> todoIdList;
	/**
	 * Replaced on every valid updateDetail; the menu handlers read it, and the menu is not shown
	 * until updateDetail has loaded an item.
	 */
	private Todo todo;
	private int position;

	// メニューID
	private static final int EDIT_MENU_ID = Menu.FIRST;
	private static final int SHARE_MENU_ID = EDIT_MENU_ID + 1;

	// 画面の再生成時に表示位置を引き継ぐ
	private class NonConfigurationInstance {
		private int position;
	}

	// スクリーンモード
	private Method setFullScreenMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail);

		try {
			// Looked up by name so the screen still runs where that class is absent; the catch
			// turns any lookup failure into a null field.
			Class<?> sgManager =
				Class.forName("jp.co.sharp.android.softguide.SoftGuideManager");
			Class[] paramTypes = {boolean.class};
			setFullScreenMode = sgManager.getMethod("setFullScreenMode", paramTypes);
		} catch (Exception e) {
			// 失敗しても何もしない
		}

		// The index is -1 when the extra is missing, which updateDetail shows as an invalid-id
		// error. A retained index from a configuration change replaces the extra, so rotating
		// keeps the current item.
		position = getIntent().getIntExtra("net.melvinor.tomato.Detail", -1);
		Object nci = getLastNonConfigurationInstance();
		if ( nci != null ) {
			position = ((NonConfigurationInstance)nci).position;
		}

		tomato = new TomatoUtil(this);

		// The list must be refreshed before it is read, or getTodoIdList could return stale ids.
		tomato.updateTodoList();
		todoIdList = tomato.getTodoIdList();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// SH-Mobile
		try {
			// When the lookup failed the field is null, invoke throws, and the catch ignores it;
			// null is the receiver because the method is invoked statically.
			setFullScreenMode.invoke(null,true);
		} catch (Exception e) {
			// 失敗しても何もしない
		}

		// ボタンのリスナをセット
		Button prevButton = (Button)findViewById(R.id.detail_prev_button);
		Button nextButton = (Button)findViewById(R.id.detail_next_button);

		prevButton.setOnClickListener(new View.OnClickListener() {
			// 1つ前のIDに
			public void onClick(View arg0) {
				// Clamped at the first item: from position 0 the decrement gives -1, which is
				// reset to 0.
				if (--position < 0) position = 0;
				updateDetail();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			// 1つ後のIDに
			public void onClick(View arg0) {
				// Clamped at the last item, e.g. with 5 ids a step past index 4 returns to 4.
				if (++position >= todoIdList.size())
					position = todoIdList.size() - 1;
				updateDetail();
			}
		});

		updateDetail();
	}

	// 画面の再生成時に表示位置を保持する
	@Override
	public Object onRetainNonConfigurationInstance() {
		NonConfigurationInstance nci = new NonConfigurationInstance();
		nci.position = position;
		return nci;
	}

	public void updateDetail() {
		String[] repeatString = {
				getString(R.string.detail_repeat_every),
				getString(R.string.detail_repeat_sun),
				getString(R.string.detail_repeat_mon),
				getString(R.string.detail_repeat_tue),
				getString(R.string.detail_repeat_wed),
				getString(R.string.detail_repeat_thu),
				getString(R.string.detail_repeat_fri),
				getString(R.string.detail_repeat_sat) };

		// テキストビュー
		TextView titleTextView = (TextView)findViewById(R.id.detail_todo_title);
		TextView contentTextView = (TextView)findViewById(R.id.detail_todo_content);
		TextView tagTextView = (TextView)findViewById(R.id.detail_todo_tag);
		TextView targetTextView = (TextView)findViewById(R.id.detail_todo_target);
		TextView deadlineTextView = (TextView)findViewById(R.id.detail_todo_deadline);
		TextView doneDateTextView = (TextView)findViewById(R.id.detail_todo_donedate);

		// ボタン
		Button prevButton = (Button)findViewById(R.id.detail_prev_button);
		Button nextButton = (Button)findViewById(R.id.detail_next_button);

		// Covers a missing extra (-1) and an index left beyond the list after items were removed;
		// both buttons are disabled so the user cannot step from a bad index.
		if (todoIdList == null || position < 0 || position >= todoIdList.size()) {
			// スケジュールを表示するIDが無効な場合
			// ERRORを表示、各種ボタンを無効に
			titleTextView.setText("ERROR: Invalid ID");
			contentTextView.setText("position = " + position);
			targetTextView.setText(getString(R.string.detail_target));
			deadlineTextView.setText(getString(R.string.detail_deadline));
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

			// スケジュール情報を表示させる
			todo = tomato.getTodo(todoIdList.get(position));

			titleTextView.setText(todo.title);
			contentTextView.setText(todo.content);
			// The "notag" key shows no tag; any other key is shown by name in brackets.
			tagTextView.setText(
					(todo.tagKey.equals("notag"))
					? ""
				    : "[" + tomato.getTagName(todo.tagKey) + "] ");
			targetTextView.setText(getString(R.string.detail_target) + " " +
					sdf.format(todo.targetDate));
			deadlineTextView.setText(getString(R.string.detail_deadline) + " " +
					((todo.repeat != Todo.REPEAT_NONE)
					? repeatString[todo.repeat]
					: sdf.format(todo.deadlineDate)));
			doneDateTextView.setText(getString(R.string.detail_donedate) + " " +
					((todo.done)
					? sdf.format(todo.doneDate)
					: getString(R.string.detail_notyet)));

			// 最初、最後の場合、ボタンを無効にする
			prevButton.setEnabled(position != 0);
			nextButton.setEnabled(position != todoIdList.size()-1);
		}
	}

	// メニューを作成させる時に呼ばれる
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.menu_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// No item was loaded (invalid index), so the menu is not shown.
		if (todo == null) return false;

		// メニューアイテムの取得
		MenuItem doneMenuItem = menu.findItem(R.id.done);

		// The done item's label toggles: an unfinished item offers done, a finished one offers
		// retry.
		doneMenuItem.setTitle(todo.done ? R.string.retry_label : R.string.done_label);

		// 親クラスのメソット呼び出し
		return super.onPrepareOptionsMenu(menu);
	}

	// メニューが選択された時に呼ばれる
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final Intent retIntent = new Intent();
		// The item's id is returned to the caller when this screen closes because the item is
		// gone.
		retIntent.putExtra("TARGET_ID", todo.id);

		// 選択されたアイテムのIDを取得
		switch (item.getItemId()) {

		case R.id.edit: {
			Intent intent = new Intent(Detail.this, Add.class);
			// EDIT_MENU_ID is the request code onActivityResult handles to refresh after editing.
			intent.putExtra("net.melvinor.tomato.Add", todo.id);
			startActivityForResult(intent, EDIT_MENU_ID);

			return true;
        }

		case R.id.done: {
			// Only an unfinished repeating item gets the choice between rolling forward and
			// marking done; otherwise done is simply toggled.
			if (todo.done == false && todo.repeat != Todo.REPEAT_NONE) {
				// ダイアログ
				AlertDialog.Builder ad = new AlertDialog.Builder(this);

				ad.setIcon(R.drawable.icon)
				  .setTitle(getString(R.string.done_dialog_title))
				  .setMessage(getString(R.string.done_dialog_message))
				  .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						  // The repeat update runs first, then the rank is recalculated for that
						  // id, then the screen reloads the stored item.
						  tomato.updateRepeatTodo(todo);
						  tomato.calcRank(todo.id);
						  updateDetail();

						  SharedPreferences sp = PreferenceManager
						  		.getDefaultSharedPreferences(Detail.this);
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("update_flag",true);
							editor.commit();

						  setResult(RESULT_OK);
					  }
				  })
				  .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						  // Marks the item done; a null result makes the screen close with result
						  // code TodoList.RESULT_DELETE_TODO and TARGET_ID instead of redrawing.
						  todo = tomato.doneTodo(todo.id,true);

						  if (todo == null) {
							  SharedPreferences sp = PreferenceManager
							  		.getDefaultSharedPreferences(Detail.this);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("update_flag",true);
								editor.commit();

							  setResult(TodoList.RESULT_DELETE_TODO,retIntent);
							  finish();
						  } else {
							  updateDetail();
							  // After marking done, the menu offers retry.
							  item.setTitle(R.string.retry_label);

							  SharedPreferences sp = PreferenceManager
							  		.getDefaultSharedPreferences(Detail.this);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("update_flag",true);
								editor.commit();

							  setResult(RESULT_OK);
						  }
					  }
				  })
				  .show();
			} else {
				if (tomato.doneTodo(todo.id,!todo.done) == null) {
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(Detail.this);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("update_flag",true);
				editor.commit();

					setResult(TodoList.RESULT_DELETE_TODO,retIntent);
					finish();
				} else {
					updateDetail();
					item.setTitle(todo.done ? R.string.retry_label : R.string.done_label);

					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(Detail.this);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("update_flag",true);
				editor.commit();

					setResult(RESULT_OK);
				}
			}
			return true;
		}

		case R.id.share: {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, todo.title);
			intent.putExtra(Intent.EXTRA_TEXT, todo.content);
			// SHARE_MENU_ID has no case in onActivityResult, so nothing happens when sharing returns.
			startActivityForResult(intent, SHARE_MENU_ID);
			return true;
		}

		default:
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case EDIT_MENU_ID:
			if (resultCode == RESULT_OK) {
				updateDetail();
				tomato.calcRank(todo);

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(Detail.this);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("update_flag",true);
			editor.commit();

				setResult(RESULT_OK);
			}
			break;
		}
	}
}
