package net.melvinor.tomato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class CalcAllTodos extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AsyncTask<Void, Void, Void>() {

            // Both are built when the task is created on the UI thread in onCreate, before execute
            // is called.
            final ProgressDialog progressDialog = new ProgressDialog(CalcAllTodos.this);
            final TomatoUtil tomato = new TomatoUtil(CalcAllTodos.this);

            @Override
            protected void onPreExecute() {

                progressDialog.setMessage(CalcAllTodos.this.getString(R.string.calculating));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The user cannot dismiss the dialog while ranks are being computed.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(final Void ... params) {

                // This runs off the UI thread using the TomatoUtil created above.
                tomato.calcAllRanks();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {

                // The isShowing check skips dismiss if the dialog has already been closed.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(CalcAllTodos.this,
                               CalcAllTodos.this.getString(R.string.success),
                               Toast.LENGTH_SHORT).show();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CalcAllTodos.this);
                // This is the same flag Add sets after a save.
                sp.edit().putBoolean("update_flag", true).commit();

                CalcAllTodos.this.finish();
            }
        }.execute();
    }
}
