package net.melvinor.tomato;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Action extends Activity {

    /**
     * Stays null when the reflective lookup fails, so the call in onResume throws a
     * NullPointerException inside its try block and is ignored.
     */
    private Method setFullScreenMode;

    /**
     * Row labels in display order; the list position of a tap indexes straight into this array, so
     * the result carries the localized label text rather than a number.
     */
    private String[] actions;
    private long todoId;
    private boolean done;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.action);

        /* Full screen mode via SoftGuideManager, only where the device provides it */
        try {
            Class<?> sgManager = Class.forName("jp.co.sharp.android.softguide.SoftGuideManager");
            Class<?>[] paramTypes = new Class[1];
            paramTypes[0] = boolean.class;
            setFullScreenMode = sgManager.getMethod("setFullScreenMode", paramTypes);
        } catch (Exception e) {
            // NOP
        }

        Intent intent = this.getIntent();
        // Todo.NON_ID when the caller passed no id; it is returned unchanged with the chosen action.
        todoId = intent.getLongExtra("ACTION_TARGET_ID", Todo.NON_ID);
        done = intent.getBooleanExtra("ACTION_TARGET_IS_DONE", false);

        actions = new String[] {(done) ?
                                   getString(R.string.action_list_retry) :
                                   getString(R.string.action_list_done),
                                getString(R.string.action_list_edit),
                                getString(R.string.action_list_copy),
                                getString(R.string.action_list_delete)
        };

        List<String> actionList = new ArrayList<String>();
        for (int i = 0; i < actions.length; i++) {
            actionList.add(actions[i]);
        }

        ListView listView = (ListView)this.findViewById(R.id.action_list);
        listView.setAdapter(new ArrayAdapter<String>(this,
                                                     android.R.layout.simple_list_item_1,
                                                     actionList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent,
                                        View view,
                                        int position,
                                        long id) {

                    Intent intent = new Intent();
                    // The adapter list was copied from actions in the same order, so position is a
                    // valid index here.
                    intent.putExtra("ACTION_NAME", Action.this.actions[position]);
                    intent.putExtra("ACTION_TARGET_ID", Action.this.todoId);
                    Action.this.setResult(RESULT_OK, intent);
                    Action.this.finish();
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Full screen mode via SoftGuideManager, only where the device provides it */
        try {
            // A null receiver means the reflected method is called as a static method.
            setFullScreenMode.invoke(null, true);
        } catch (Exception e) {
            // NOP
        }
    }
}
