package net.melvinor.tomato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Add extends Activity implements View.OnClickListener {

    /**
     * Dates appear on the buttons as year/month/day with a one-based month and no zero padding.
     */
    private static final String DATE_SEPARATOR = "/";
    /**
     * Enforced through an InputFilter on the title field, so typing or pasting past this many
     * characters is cut off.
     */
    private static final int TITLE_MAX_LENGTH = 76;

    /**
     * Used both as showDialog ids and as row indexes into the retained [2][3] date array.
     */
    private static final int TARGET_DATE_ID = 0;
    private static final int DEADLINE_DATE_ID = 1;

    /**
     * Column indexes into the second dimension of the retained date array.
     */
    private static final int YEAR_ID = 0;
    private static final int MONTH_ID = 1;
    private static final int DAY_ID = 2;

    private Method setFullScreenMode;

    private EditText titleEditText;
    private EditText contentEditText;
    private Spinner tagSpinner;
    /**
     * Parallel to tagNameList: the spinner shows names, and on save the selected position looks up
     * the key at the same index.
     */
    private List<String> tagKeyList;
    private List<String> tagNameList;
    private Spinner repeatSpinner;
    private Button targetButton;
    private Button deadlineButton;
    private Button okButton;

    private TomatoUtil tomato;
    /**
     * True only when started by a share intent; then saving also refreshes the app widget.
     */
    private boolean updateAppWidget;

    /**
     * Months here are zero-based as in Calendar.MONTH; updateDisplay adds 1 only for display.
     */
    private int targetYear;
    private int targetMonth;
    private int targetDay;

    private int deadlineYear;
    private int deadlineMonth;
    private int deadlineDay;

    private long todoId;

    /**
     * Picking a target after the current deadline pulls the deadline forward to match. For
     * example, target day 10 against deadline day 5 of the same month gives deadline day 10.
     */
    DatePickerDialog.OnDateSetListener targetDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view,
                              int year,
                              int month,
                              int day) {

            targetYear = year;
            targetMonth = month;
            targetDay = day;

            // The deprecated Date(int, int, int) constructor reads the year as an offset from
            // 1900, but both sides shift by the same amount, so the comparison still orders them
            // correctly.
            Date target = new Date(year, month, day);
            Date deadline = new Date(deadlineYear, deadlineMonth, deadlineDay);

            if (target.getTime() > deadline.getTime()) {
                deadlineYear = targetYear;
                deadlineMonth = targetMonth;
                deadlineDay = targetDay;
            }

            updateDisplay();
        }
    };

    /**
     * A picked deadline on or after the target is kept; an earlier pick is clamped to the target
     * date instead.
     */
    DatePickerDialog.OnDateSetListener deadlineDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view,
                              int year,
                              int month,
                              int day) {

            Date target = new Date(targetYear, targetMonth, targetDay);
            Date deadline = new Date(year, month, day);

            if (deadline.getTime() >= target.getTime()) {
                deadlineYear = year;
                deadlineMonth = month;
                deadlineDay = day;
            }
            else {
                deadlineYear = targetYear;
                deadlineMonth = targetMonth;
                deadlineDay = targetDay;
            }

            updateDisplay();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add);

        /* Full screen mode via SoftGuideManager, only where the device provides it */
        try {
            Class<?> sgManager = Class.forName("jp.co.sharp.android.softguide.SoftGuideManager");
            Class<?>[] paramTypes = new Class[1];
            paramTypes[0] = boolean.class;
            setFullScreenMode = sgManager.getMethod("setFullScreenMode", paramTypes);
        } catch (Exception e) {
            // NOP
        }

        tomato = new TomatoUtil(this);
        // Both lists are fetched once here and indexed in parallel, so they must stay the same
        // length and order for the save lookup to be right.
        tagKeyList = tomato.getValidTagKeyList();
        tagNameList = tomato.getValidTagNameList();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                                                android.R.layout.simple_spinner_item,
                                                                tagNameList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Intent intent = this.getIntent();
        String action = intent.getAction();
        // The id extra is keyed by the class name; if it is missing, NON_ID puts the form in
        // create mode.
        todoId = intent.getLongExtra("net.melvinor.tomato.Add", Todo.NON_ID);
        updateAppWidget = false;

        titleEditText = (EditText)this.findViewById(R.id.todo_title);
        titleEditText.setFilters(new InputFilter[] {
                                     new InputFilter.LengthFilter(Add.TITLE_MAX_LENGTH)
                                 }
                                 );

        contentEditText = (EditText)this.findViewById(R.id.todo_content);
        tagSpinner = (Spinner)this.findViewById(R.id.todo_tag_spinner);
        tagSpinner.setAdapter(adapter);
        repeatSpinner = (Spinner)this.findViewById(R.id.todo_repeat_spinner);

        // Spinner position minus one gives the repeat code. Position 0 means no repeat, 1 means
        // daily, and 2 to 8 map to codes 1 to 7, which are fed directly as Calendar.DAY_OF_WEEK
        // values, Sunday through Saturday.
        repeatSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent,
                                           View view,
                                           int position,
                                           long id) {

                    /* -1: no repeat, 0: daily, 1..7: weekly on that day of week */
                    if ((position - 1) != Todo.REPEAT_NONE) {

                        Calendar today = TomatoUtil.getToday();
                        Calendar aday = TomatoUtil.getToday();
                        if ((position - 1) != Todo.REPEAT_EVERY) {
                            // This moves aday to that weekday within the current calendar week,
                            // which may be earlier than today; the check below then pushes it
                            // seven days ahead so the date is the next occurrence.
                            aday.set(Calendar.DAY_OF_WEEK, position - 1);
                            if (today.after(aday)) {
                                aday.add(Calendar.DATE, 7);
                            }
                        }

                        Add.this.deadlineYear = Add.this.targetYear = aday.get(Calendar.YEAR);
                        Add.this.deadlineMonth = Add.this.targetMonth = aday.get(Calendar.MONTH);
                        Add.this.deadlineDay = Add.this.targetDay = aday.get(Calendar.DAY_OF_MONTH);

                        Add.this.updateDisplay();
                        Add.this.targetButton.setEnabled(false);
                        Add.this.deadlineButton.setEnabled(false);
                    }
                    else {
                        Add.this.targetButton.setEnabled(true);
                        Add.this.deadlineButton.setEnabled(true);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

        targetButton = (Button)this.findViewById(R.id.add_todo_target_button);
        targetButton.setOnClickListener(this);

        deadlineButton = (Button)this.findViewById(R.id.add_todo_deadline_button);
        deadlineButton.setOnClickListener(this);

        okButton = (Button)this.findViewById(R.id.add_ok_button);
        okButton.setOnClickListener(this);

        // Both dates start at today; the share, edit and retained-state branches below may
        // overwrite them.
        Calendar calendar = Calendar.getInstance();
        targetYear = deadlineYear = calendar.get(Calendar.YEAR);
        targetMonth = deadlineMonth = calendar.get(Calendar.MONTH);
        targetDay = deadlineDay = calendar.get(Calendar.DAY_OF_MONTH);

        if (Intent.ACTION_SEND.equals(action)) {
            updateAppWidget = true;

            Bundle extras = intent.getExtras();

            if (extras != null) {
                CharSequence title =
                    extras.getCharSequence(Intent.EXTRA_SUBJECT);
                CharSequence text =
                    extras.getCharSequence(Intent.EXTRA_TEXT);

                if (title != null) {
                    titleEditText.setText(title);
                }

                if (text != null) {
                    contentEditText.setText(text);
                }
            }
        }
        else if (todoId >= 0) {

            int i;
            Todo todo = tomato.getTodo(todoId);

            Calendar targetCal = Calendar.getInstance();
            Calendar deadlineCal = Calendar.getInstance();

            targetCal.setTime(todo.targetDate);
            deadlineCal.setTime(todo.deadlineDate);

            titleEditText.setText(todo.title, TextView.BufferType.NORMAL);
            contentEditText.setText(todo.content);

            // When no key matches, the loop ends with i equal to the list size, and the selection
            // below falls back to the first tag.
            for (i = 0; i < tagKeyList.size(); i++) {
                if (todo.tagKey.equals(tagKeyList.get(i)))
                    break;
            }
            tagSpinner.setSelection((i < tagKeyList.size()) ? i : 0);
            // This is the inverse of the save mapping: repeat code r is shown at spinner position
            // r + 1.
            repeatSpinner.setSelection(todo.repeat + 1);
            targetYear = targetCal.get(Calendar.YEAR);
            targetMonth = targetCal.get(Calendar.MONTH);
            targetDay = targetCal.get(Calendar.DAY_OF_MONTH);
            deadlineYear = deadlineCal.get(Calendar.YEAR);
            deadlineMonth = deadlineCal.get(Calendar.MONTH);
            deadlineDay = deadlineCal.get(Calendar.DAY_OF_MONTH);
        }

        NonConfigurationInstance nci = (NonConfigurationInstance)getLastNonConfigurationInstance();
        if (nci != null) {
            targetYear = nci.date[TARGET_DATE_ID][YEAR_ID];
            targetMonth = nci.date[TARGET_DATE_ID][MONTH_ID];
            targetDay = nci.date[TARGET_DATE_ID][DAY_ID];
            deadlineYear = nci.date[DEADLINE_DATE_ID][YEAR_ID];
            deadlineMonth = nci.date[DEADLINE_DATE_ID][MONTH_ID];
            deadlineDay = nci.date[DEADLINE_DATE_ID][DAY_ID];
            todoId = nci.id;
        }

        updateDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Full screen mode via SoftGuideManager, only where the device provides it */
        try {
            setFullScreenMode.invoke(null, true);
        } catch (Exception e) {
            // NOP
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Packs the six date fields by the *_ID constants, together with the id, so onCreate can
        // rebuild them after a configuration change.
        int[][] date = new int[2][3];
        date[TARGET_DATE_ID][YEAR_ID] = targetYear;
        date[TARGET_DATE_ID][MONTH_ID] = targetMonth;
        date[TARGET_DATE_ID][DAY_ID] = targetDay;
        date[DEADLINE_DATE_ID][YEAR_ID] = deadlineYear;
        date[DEADLINE_DATE_ID][MONTH_ID] = deadlineMonth;
        date[DEADLINE_DATE_ID][DAY_ID] = deadlineDay;

        NonConfigurationInstance nci = new NonConfigurationInstance();
        nci.date = date;
        nci.id = todoId;

        return nci;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_todo_target_button:
            {
                showDialog(TARGET_DATE_ID);
                break;
            }
            case R.id.add_todo_deadline_button:
            {
                showDialog(DEADLINE_DATE_ID);
                break;
            }
            case R.id.add_ok_button:
            {
                Calendar cal = Calendar.getInstance();
                Calendar targetCal = Calendar.getInstance();
                Calendar deadlineCal = Calendar.getInstance();

                // clear() zeroes every field, including milliseconds, which the six-argument set
                // does not touch; without it, stored dates would carry the current time's
                // milliseconds and two saves of the same day could differ.
                targetCal.clear();
                targetCal.set(Calendar.HOUR_OF_DAY, 0);
                targetCal.set(targetYear, targetMonth, targetDay, 0, 0, 0);
                deadlineCal.clear();
                deadlineCal.set(Calendar.HOUR_OF_DAY, 0);
                deadlineCal.set(deadlineYear, deadlineMonth, deadlineDay, 0, 0, 0);

                Todo todo;
                String title = titleEditText.getText().toString();
                // Only a completely empty title is replaced by the placeholder; a title made only
                // of spaces is kept as typed.
                if (title.equals("")) {
                    title = getString(R.string.add_todo_title_no_title);
                }
                String tagKey = tagKeyList.get(tagSpinner.getSelectedItemPosition());
                // Undoes the position offset: position 0 is stored as -1 (no repeat), position 1
                // as 0 (daily), and so on.
                int repeat = repeatSpinner.getSelectedItemPosition() - 1;

                if (todoId >= 0) {
                    todo = new Todo(todoId,
                                    title,
                                    contentEditText.getText().toString(),
                                    tagKey,
                                    repeat,
                                    cal.getTime(),
                                    targetCal.getTime(),
                                    deadlineCal.getTime());
                    tomato.updateTodo(todo);
                }
                else {
                    todo = new Todo(title,
                                    contentEditText.getText().toString(),
                                    tagKey,
                                    repeat,
                                    cal.getTime(),
                                    targetCal.getTime(),
                                    deadlineCal.getTime());
                    // The new id is kept so that calcRank below, and any retained state, refer to
                    // the created row.
                    todoId = tomato.createTodo(todo);
                }

                tomato.calcRank(todoId);

                if (updateAppWidget) {
                    tomato.updateAppWidget();
                }

                Toast.makeText(this, getString(R.string.add_todo_saved), Toast.LENGTH_SHORT)
                    .show();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                sp.edit().putBoolean("update_flag", true).commit();

                this.setResult(Activity.RESULT_OK);
                this.finish();
                break;
            }
            default:
                break;
        }
    }

    private void updateDisplay() {
        // For example, targetMonth 0 and targetDay 5 show as the year, then /1/5.
        targetButton.setText(
                             (new StringBuilder()
                              .append(targetYear)
                              .append(DATE_SEPARATOR)
                              .append(targetMonth + 1)
                              .append(DATE_SEPARATOR)
                              .append(targetDay)));
        deadlineButton.setText(
                               (new StringBuilder()
                                .append(deadlineYear)
                                .append(DATE_SEPARATOR)
                                .append(deadlineMonth + 1)
                                .append(DATE_SEPARATOR)
                                .append(deadlineDay)));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((titleEditText.getText().length() <= 0)
                && (contentEditText.getText().length() <= 0)) {

                this.finish();
                result = true;
            }
            else {
                new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(getString(R.string.add_todo_back_confirm_dialog_title))
                    .setMessage(getString(R.string.add_todo_back_confirm_dialog_message))
                    .setPositiveButton(getString(R.string.yes),
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog,
                                                               int whichButton) {
                                               Add.this.finish();
                                           }
                                       })
                    .setNegativeButton(getString(R.string.no),
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog,
                                                               int whichButton) {
                                           }
                                       })
                    .show();
                result = true;
            }
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case TARGET_DATE_ID:
            {
                dialog = new DatePickerDialog(this, targetDateSetListener, targetYear, targetMonth, targetDay);
                break;
            }
            case DEADLINE_DATE_ID:
            {
                dialog = new DatePickerDialog(this, deadlineDateSetListener, deadlineYear, deadlineMonth, deadlineDay);
                break;
            }
            default:
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
            case TARGET_DATE_ID:
                ((DatePickerDialog)dialog).updateDate(targetYear, targetMonth, targetDay);
                break;
            case DEADLINE_DATE_ID:
                ((DatePickerDialog)dialog).updateDate(deadlineYear, deadlineMonth, deadlineDay);
                break;
            default:
                break;
        }
    }

    private class NonConfigurationInstance {
        private int[][] date;
        private long id;
    }
}
