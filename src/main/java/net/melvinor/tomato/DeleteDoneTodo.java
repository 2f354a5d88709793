/*
 * Asks for confirmation in a dialog that cannot be dismissed with back. On yes it deletes all
 * completed to-dos through TomatoUtil, shows a short success toast, sets the update_flag
 * preference to true and closes. On no it just closes.
 */
package net.melvinor.tomato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class DeleteDoneTodo extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// メンバ変数の初期化
		final TomatoUtil tomato = new TomatoUtil(this);

        // ダイアログ
        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        // Because the dialog is not cancelable, the activity ends only through one of the two
        // buttons below.
        ad.setIcon(R.drawable.icon)
          .setTitle(getString(R.string.deleteall_dialog_title))
          .setMessage(getString(R.string.deleteall_dialog_message))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  tomato.deleteDoneTodos();
                  Toast.makeText(DeleteDoneTodo.this,
                  		getString(R.string.success),
                  		Toast.LENGTH_SHORT).show();
                  SharedPreferences sp = PreferenceManager
                  		.getDefaultSharedPreferences(DeleteDoneTodo.this);
  				SharedPreferences.Editor editor = sp.edit();
  				editor.putBoolean("update_flag",true);
  				// commit writes the flag synchronously, so it is stored before finish hands
  				// control back.
  				editor.commit();
                  DeleteDoneTodo.this.finish();
              }
          })
          .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  DeleteDoneTodo.this.finish();
              }
          })
          .show();
	}
}
