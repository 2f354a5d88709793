/*
 * A preference screen that loads its entries from a resource and puts a yes/no dialog on the
 * export, import and delete entries of a backup on external storage. While the screen is in the
 * foreground it listens to its shared preferences and sets the update flag when any other key
 * changes. A yes runs runDbJob for that entry's key and shows a success or failure toast, and an
 * IOException counts as a failure. Import also sets the update flag after it runs, whatever its
 * result.
 */
package net.melvinor.tomato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.IOException;

public class Settings extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String KEY_DB_EXPORT = "db_export";
	private static final String KEY_DB_IMPORT = "db_import";
	private static final String KEY_DB_DELETE = "db_delete";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		setConfirm(KEY_DB_EXPORT, R.string.dbexport_dialog_title, R.string.dbexport_dialog_message);
		setConfirm(KEY_DB_IMPORT, R.string.dbimport_dialog_title, R.string.dbimport_dialog_message);
		setConfirm(KEY_DB_DELETE, R.string.dbdelete_dialog_title, R.string.dbdelete_dialog_message);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is added here and removed in onPause, so changes are only seen while this
		// screen is active.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	// Any changed setting makes the list reload when it comes back to the front.
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// The flag's own key is skipped, so this listener's write of the flag does not lead to
		// another write of the same flag.
		if (!TomatoUtil.PREF_KEY_UPDATE_FLAG.equals(key)) {
			sp.edit().putBoolean(TomatoUtil.PREF_KEY_UPDATE_FLAG, true).commit();
		}
	}

	// The backup jobs run only after a yes, and each ends in a success or failure toast.
	private void setConfirm(final String key, final int title, final int message) {
		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(Settings.this)
				.setIcon(R.drawable.icon)
				.setTitle(getString(title))
				.setMessage(getString(message))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						boolean result;
						try {
							result = runDbJob(key);
						} catch (IOException e) {
							result = false;
						}
						Toast.makeText(Settings.this,
								getString(result ? R.string.success : R.string.failure),
								Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(getString(R.string.no), null)
				.show();
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	private boolean runDbJob(String key) throws IOException {
		if (key.equals(KEY_DB_EXPORT)) {
			// The && short-circuits, so preferences are exported only when the database copy
			// returned true, and either false gives the failure toast.
			return DBHelper.copyDb2Sd(this) && TomatoUtil.exportPreferences(this);
		} else if (key.equals(KEY_DB_IMPORT)) {
			boolean result = DBHelper.copySd2Db(this) && TomatoUtil.importPreferences(this);
			// The flag is set whether or not the import succeeded, so the list reloads either way.
			getPreferenceScreen().getSharedPreferences().edit()
				.putBoolean(TomatoUtil.PREF_KEY_UPDATE_FLAG, true).commit();
			return result;
		}
		// Any key other than export or import falls through to the delete. Only the three keys
		// passed to setConfirm reach this method.
		return DBHelper.deleteSdDir(this);
	}
}
