package net.melvinor.tomato;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelper {
    // DB関連データ
    private static final String DATABASE_NAME = "data";
    /**
     * Dates are stored as text and the done flag as a 0/1 integer. Only floatingDay and rank may
     * be null, so every other value is required on insert and update.
     */
    private static final String DATABASE_TABLE = "todo";
    private static final String DATABASE_CREATE =
            "create table if not exists todo (" +
            "id integer primary key autoincrement, " +
            "title text not null, " +
            "content text not null, " +
            "tagKey text not null, " +
            "repeat integer not null, " +
            "addedDate text not null, " +
            "targetDate text not null, " +
            "deadlineDate text not null, " +
            "doneDate text not null, " +
            "done integer not null, " +
            "floatingDay integer, " +
            "rank integer);";
    /**
     * The pattern is fixed-width and zero-padded, so comparing and sorting the stored strings
     * gives chronological order. Any time of day is dropped when a date is written.
     */
    private String DATE_FORMAT = "yyyy/MM/dd";

    // データベース
    private SQLiteDatabase db = null;

    // コンストラクタ
    public DBHelper(Context context) {

        // データベースを開く
        if (db == null)
            db = context.openOrCreateDatabase(
                    DATABASE_NAME, Context.MODE_PRIVATE, null);

        // テーブルを作る
        db.execSQL(DATABASE_CREATE);
    }

    // データベースを閉じる
    public void close() {
        // After close the handle is null, so this instance cannot run further queries; a new
        // DBHelper reopens the database.
        db.close();
        db = null;
    }

    // TODOを追加する
    public long createRow(Todo todo) {
        return createRow(
                todo.title,
                todo.content,
                todo.tagKey,
                todo.repeat,
                todo.addedDate,
                todo.targetDate,
                todo.deadlineDate,
                todo.doneDate,
                todo.done,
                todo.floatingDay,
                todo.rank);
    }

    // TODOを追加する
    public long createRow(String title,
            String content,
            String tagKey,
            int repeat,
            Date addedDate,
            Date targetDate,
            Date deadlineDate,
            Date doneDate,
            boolean done,
            int floatingDay,
            int rank) {

        // A new formatter is made per call because SimpleDateFormat is not thread-safe, so one
        // instance is never shared.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        // 挿入する値
        ContentValues cValues = new ContentValues();
        cValues.put("title", title);
        cValues.put("content", content);
        cValues.put("tagKey", tagKey);
        cValues.put("repeat", repeat);
        // The four date columns are not null, so each Date argument must be present; only the
        // calendar day survives formatting.
        cValues.put("addedDate", sdf.format(addedDate));
        cValues.put("targetDate", sdf.format(targetDate));
        cValues.put("deadlineDate", sdf.format(deadlineDate));
        cValues.put("doneDate", sdf.format(doneDate));
        // The boolean is stored as 1 or 0 to match the "1"/"0" arguments that the done=? filters
        // bind.
        cValues.put("done", done ? 1 : 0);
        cValues.put("floatingDay", floatingDay);
        cValues.put("rank", rank);

        // 挿入する
        return db.insert(DATABASE_TABLE, null, cValues);
    }

    // TODOを削除する
    public void deleteRow(long id) {
        // The long id is concatenated directly and needs no quoting; an id that matches no row
        // makes the delete do nothing.
        String where = "id=" + id;

        db.delete(DATABASE_TABLE, where, null);
    }

    // TODOを更新する
    public void updateRow(Todo todo) {
        updateRow(
                todo.id,
                todo.title,
                todo.content,
                todo.tagKey,
                todo.repeat,
                todo.addedDate,
                todo.targetDate,
                todo.deadlineDate,
                todo.doneDate,
                todo.done,
                todo.floatingDay,
                todo.rank);
    }

    // TODOを更新する
    public void updateRow(long id,
            String title,
            String content,
            String tagKey,
            int repeat,
            Date addedDate,
            Date targetDate,
            Date deadlineDate,
            Date doneDate,
            boolean done,
            int floatingDay,
            int rank) {

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        // 挿入する値
        ContentValues cValues = new ContentValues();
        cValues.put("title", title);
        cValues.put("content", content);
        cValues.put("tagKey", tagKey);
        cValues.put("repeat", repeat);
        cValues.put("addedDate", sdf.format(addedDate));
        cValues.put("targetDate", sdf.format(targetDate));
        cValues.put("deadlineDate", sdf.format(deadlineDate));
        cValues.put("doneDate", sdf.format(doneDate));
        cValues.put("done", done ? 1 : 0);
        cValues.put("floatingDay", floatingDay);
        cValues.put("rank", rank);

        // 挿入する
        db.update(DATABASE_TABLE, cValues, "id=" + id, null);
    }

    // カーソルからTodoを生成する.
    private Todo makeTodo(Cursor c) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        Todo row = new Todo();

        // カーソルから値をゲット
        row.id = c.getLong(0);
        row.title = c.getString(1);
        row.content = c.getString(2);
        row.tagKey = c.getString(3);
        row.repeat = c.getInt(4);
        try {
            row.addedDate = sdf.parse(c.getString(5));
            row.targetDate = sdf.parse(c.getString(6));
            row.deadlineDate = sdf.parse(c.getString(7));
            row.doneDate = sdf.parse(c.getString(8));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Any nonzero value reads as done.
        row.done = (c.getInt(9) != 0);
        row.floatingDay = c.getInt(10);
        row.rank = c.getInt(11);

        return row;
    }

    // TODOを１つ取得する
    public Todo fetchRow(long id) {
        // The limit "1" returns at most one row; the result is null when no row has this id.
        List<Todo> l = fetchRows("id=" + id, null, null, "1");
        if (l == null || l.size() == 0)
            return null;
        else
            return l.get(0);
    }

    // 重要順にTODOを取得する
    public List<Todo> fetchTopRows(int limit) {
        // Only unfinished items, highest rank first, ties broken by the earlier target date and
        // then the earlier deadline; the limit is passed as text.
        return fetchRows("done=0", null,
                "rank desc, targetDate asc, deadlineDate asc",
                Integer.toString(limit));
    }

    // 日付で絞ってTODOを取得する
    public List<Todo> fetchDateRows(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String sDate = sdf.format(date);
        // The same day string is bound twice, so a row matches if its target or its deadline falls
        // on exactly that day.
        return fetchRows("targetDate=? or deadlineDate=?", new String[] { sDate, sDate },
                "rank desc, targetDate asc, deadlineDate asc", null);
    }

    // 日付と完了状態で絞ってTODOを取得する
    public List<Todo> fetchDateRows(Date date, boolean done) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String sDate = sdf.format(date);
        return fetchRows("done=? and (targetDate=? or deadlineDate=?)",
                new String[] { done ? "1" : "0", sDate, sDate },
                "rank desc, targetDate asc, deadlineDate asc", null);
    }

    // 日付とタグで絞ってTODOを取得する
    public List<Todo> fetchTagFilteredDateRows(String[] tagKeys,
            Date date,
            boolean done) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String sDate = sdf.format(date);
        String selection = "";
        // Joins the escaped keys with OR, e.g. {"a","b"} gives tagKey='a' or tagKey='b'.
        // String.valueOf turns a null element into the text null.
        if (tagKeys != null && tagKeys.length > 0) {
            selection = "tagKey=" + DatabaseUtils.sqlEscapeString(String.valueOf(tagKeys[0]));
            for (int i = 1; i < tagKeys.length; i++) {
                selection += " or tagKey=" + DatabaseUtils.sqlEscapeString(String.valueOf(tagKeys[i]));
            }
        }
        // The tag list is wrapped in parentheses so its ORs apply only inside the AND with the
        // done and date conditions; an empty list adds no tag condition.
        if (selection.length() > 0) selection = " and (" + selection + ")";
        return fetchRows("done=? and (targetDate=? or deadlineDate=?)" + selection,
                new String[] { done ? "1" : "0", sDate, sDate },
                "rank desc, targetDate asc, deadlineDate asc", null);
    }

    // 完了状態で絞ってTODOを取得する
    public List<Todo> fetchRows(boolean done) {
        return fetchRows("done=?", new String[] {done ? "1" : "0"},
                "rank desc, targetDate asc, deadlineDate asc", null);
    }

    // 全TODOを取得する
    public List<Todo> fetchAllRows() {
        return fetchRows(null, null,
                "rank desc, targetDate asc, deadlineDate asc", null);
    }

    public List<Todo> fetchTagFilteredRows(String[] tagKeys) {
        // With a null or empty array the selection stays empty, and the query then applies no
        // WHERE, so every row is returned.
        String selection = "";
        if (tagKeys != null && tagKeys.length > 0) {
            selection = "tagKey=" + DatabaseUtils.sqlEscapeString(String.valueOf(tagKeys[0]));
            for (int i = 1; i < tagKeys.length; i++) {
                selection += " or tagKey=" + DatabaseUtils.sqlEscapeString(String.valueOf(tagKeys[i]));
            }
        }
        return fetchRows(selection, null,
                "rank desc, targetDate asc, deadlineDate asc", null);
    }

    public List<Todo> fetchTagFilteredRows(String[] tagKeys, boolean done) {
        String selection = "";
        if (tagKeys != null && tagKeys.length > 0) {
            selection = "tagKey=" + DatabaseUtils.sqlEscapeString(String.valueOf(tagKeys[0]));
            for (int i = 1; i < tagKeys.length; i++) {
                selection += " or tagKey=" + DatabaseUtils.sqlEscapeString(String.valueOf(tagKeys[i]));
            }
        }
        // The ORed tag list is wrapped in parentheses so that done=? applies to every tag
        // alternative; an empty list adds no tag condition, as in the overload above.
        if (selection.length() > 0) selection = " and (" + selection + ")";
        return fetchRows("done=?" + selection,
                new String[] {done ? "1" : "0"},
                "rank desc, targetDate asc, deadlineDate asc", null);
    }

    // TODOを取得する
    private List<Todo> fetchRows(String selection,
            String[] selectionArgs,
            String orderBy,
            String limit) {
        List<Todo> ret = new ArrayList<Todo>();
        // The query is distinct, but id is a unique key, so no rows are merged away.
        Cursor c = db.query(true, DATABASE_TABLE,
                new String[] { "id",
                        "title",
                        "content",
                        "tagKey",
                        "repeat",
                        "addedDate",
                        "targetDate",
                        "deadlineDate",
                        "doneDate",
                        "done",
                        "floatingDay",
                        "rank" }, selection,
                selectionArgs,
                null,
                null,
                orderBy,
                limit);
        // The loop is driven by the row count, so an empty result returns an empty list and never
        // null.
        int numRows = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < numRows; i++) {
            Todo row = makeTodo(c);
            ret.add(row);
            c.moveToNext();
        }
        c.close();
        return ret;
    }

    // TODO数をカウントする
    private int getCount(String selection, String[] selectionArgs) {
        // Rows are counted by fetching only the id column and reading the cursor's size.
        Cursor c = db.query(true, DATABASE_TABLE,
                new String[] { "id" },
                selection,
                selectionArgs, null, null, null, null);
        int numRows = c.getCount();
        c.close();

        return numRows;
    }

    // TODO数(全体)
    public int getCountAll() {
        return getCount(null, null);
    }

    // TODO数(完了状態で絞る)
    public int getCount(boolean done) {
        return getCount("done=?", new String[] {done ? "1" : "0"});
    }

    // デフォルトのDBファイルをSDカードにコピーする
    public static boolean copyDb2Sd(Context context) throws IOException {
        // These overloads apply the shared helpers to this class's own database name.
        return copyDb2Sd(context, DATABASE_NAME);
    }

    // デフォルトのDBファイルをSDカードから復帰する
    public static boolean copySd2Db(Context context) throws IOException {
        return copySd2Db(context, DATABASE_NAME);
    }

    // SDカード上のデフォルトのDBファイルを削除する
    public static boolean deleteDbOnSd(Context context) {
        return deleteSdFile(context, DATABASE_NAME);
    }

    // SDカードにDBファイルをコピーする
    public static boolean copyDb2Sd(Context context, String dbName) throws IOException {
        // SDカードのパスを準備
        String pathSd =
                Environment.getExternalStorageDirectory().getPath()
                + "/" + context.getPackageName();
        File filePathToSaved = new File(pathSd);
        // The folder is created on demand; failing to create it is reported as an IOException, not
        // as a false return.
        if(!filePathToSaved.exists()) {
            // SDカード上に保存ディレクトリがない場合にディレクトリを生成する
            if(!filePathToSaved.mkdirs()) {
                throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
            }
        }

        // ファイルをコピーしようとするパス
        String fileDb = context.getDatabasePath(dbName).getPath();
        String fileSd = pathSd + "/" + dbName;
        Log.i("copyDb2Sd", "copy from(DB): " + fileDb);
        Log.i("copyDb2Sd", "copy to(SD)  : " + fileSd);

        // ファイルのコピー
        try (FileChannel channelSource =
                new FileInputStream(fileDb).getChannel();
             FileChannel channelTarget =
                new FileOutputStream(fileSd).getChannel()) {
            // The copy runs from offset 0 for the full source size, and FileOutputStream has
            // already truncated any older backup.
            channelSource.transferTo(0, channelSource.size(), channelTarget);
        }

        // True is the only value returned; failures arrive as IOException.
        return true;
    }

    // SDカードからDBファイルをコピーする
    public static boolean copySd2Db(Context context, String dbName) throws IOException {
        // SDカードのパスを準備
        String pathSd =
                Environment.getExternalStorageDirectory().getPath()
                + "/" + context.getPackageName();
        // The folder is created here too, but if the backup file is missing the FileInputStream
        // below throws FileNotFoundException.
        File filePathToSaved = new File(pathSd);
        if(!filePathToSaved.exists()) {
            // SDカード上に保存ディレクトリがない場合にディレクトリを生成する
            if(!filePathToSaved.mkdirs()) {
                throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
            }
        }

        // ファイルをコピーしようとするパス
        String fileDb = context.getDatabasePath(dbName).getPath();
        String fileSd = pathSd + "/" + dbName;
        Log.i("copySd2Db", "copy from(SD): " + fileSd);
        Log.i("copySd2Db", "copy to(DB)  : " + fileDb);

        // ファイルのコピー
        try (FileChannel channelSource =
                new FileInputStream(fileSd).getChannel();
             FileChannel channelTarget =
                new FileOutputStream(fileDb).getChannel()) {
            // The backup replaces the contents of the app's database file.
            channelSource.transferTo(0, channelSource.size(), channelTarget);
        }

        return true;
    }
    // SDカード上のファイルを削除する
    public static boolean deleteSdFile(Context context, String fileName) {
        String pathSd =
                Environment.getExternalStorageDirectory().getPath()
                + "/" + context.getPackageName()
                + "/" + fileName;
        File target = new File(pathSd);
        // A missing file counts as success, so deleting twice returns true.
        if(!target.exists()) {
            return true;
        }
        return target.delete();
    }

    // SDカード上のディレクトリを削除する
    public static boolean deleteSdDir(Context context) {
        String pathSd =
                Environment.getExternalStorageDirectory().getPath()
                + "/" + context.getPackageName();
        File targetDir = new File(pathSd);
        if(!targetDir.exists()) {
            return true;
        }
        if (targetDir.isDirectory()) {
            String[] children = targetDir.list();
            // Only direct children are deleted; a nested non-empty directory fails, and the first
            // failure returns false with earlier deletions already done.
            for (int i = 0; i < children.length; i++) {
                File target = new File(targetDir, children[i]);
                if(!target.delete()) {
                    return false;
                }
            }
            return targetDir.delete();
        }
        // The path exists but is not a directory, so nothing is deleted.
        return false;
    }
}
