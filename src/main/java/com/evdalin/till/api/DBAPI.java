/*
 * Gives the app's JavaScript side access to a private SQLite database through numbered sessions.
 * open maps a new id to a Session taken from a free list. query runs each statement on that
 * session's own thread and blocks until the rows come back as JSON objects. close drops the id,
 * rolls back any open transaction and returns the Session for reuse. The pseudo statements
 * $begin$, $commit$ and $cancel$ become an exclusive transaction at depth zero and numbered
 * savepoints when nested.
 */
package com.evdalin.till.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.PluginCall;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NativePlugin
public class DBAPI extends TillPlugin {
    /**
     * Matches write statements, allowing leading whitespace, any letter case and several lines;
     * the keyword must be followed by whitespace. Only these statements get their empty cursor
     * replaced with a change-count row.
     */
    private static Pattern metaStatements = Pattern.compile("\\s*(DELETE|INSERT|REPLACE|UPDATE)\\s.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Opened by load and shared by every session, so load must run before any query.
     */
    private SQLiteDatabase db;

    /** Session ID counter */
    private AtomicInteger sessionCounter = new AtomicInteger();
    /**
     * Ids come from sessionCounter and are never reused, even when their Session objects are.
     */
    private HashMap<Integer,Session> sessions = new HashMap<>();

    /**
     * A SQL query session
     * Executes queries on a single thread and maintains nested transaction state
     */
    private static class Session {
        /**
         * Transaction nesting depth; 0 means no transaction is open.
         */
        int level = 0;
        /**
         * One thread per session keeps its statements in submission order and a transaction on a
         * single thread.
         */
        ExecutorService es = Executors.newSingleThreadExecutor();
    }

    /** Session object re-use with a minimal free-list */
    private ArrayDeque<Session> reusedSessions = new ArrayDeque<>();

    @Override
    public void load() {
        super.load();
        db = ctx().openOrCreateDatabase("Till.db", Context.MODE_PRIVATE, null);
    }

    /** Returns a SQL session from either the free-list or a new one */
    private synchronized Session allocSession() {
        // push and pop both work at the head, so the most recently freed session is handed out
        // first.
        return reusedSessions.isEmpty()?new Session():reusedSessions.pop();
    }

    /** Adds a session to the free-list */
    private synchronized void freeSession(Session sess) {
        reusedSessions.push(sess);
    }

    public int open(JSONArray args, PluginCall cb) throws JSONException {
        // The first id handed out is 1.
        int id = sessionCounter.incrementAndGet();
        sessions.put(id, allocSession());
        return id;
    }

    public void close(final JSONArray args, PluginCall cb) throws JSONException {
        int id = args.getInt(0);
        Session session = sessions.get(id);
        if (session == null) throw new IllegalArgumentException("There is no SQL session with ID " + id);
        sessions.remove(id);
        // A transaction left open is rolled back on the session's thread, so the session starts
        // afresh when it is reused.
        if (session.level > 0) {
            session.level = 0;
            // The rollback is queued behind any work already submitted to this session's executor.
            session.es.execute(() -> db.execSQL("rollback transaction"));
        }
        freeSession(session);
    }

    public JSONArray query(final JSONArray args, PluginCall cb) throws Throwable {
        int id = args.getInt(0);
        Session session = sessions.get(id);
        if (session == null) throw new IllegalArgumentException("There is no SQL session with ID " + id);
        try {
            // get blocks the calling thread until the statement has run on the session's thread.
            return session.es.submit(new Callable<JSONArray>() {

                @Override
                public JSONArray call() throws JSONException {
                    String sql = args.getString(1);
                    // Holds the positional parameters that follow the id and the SQL; for example
                    // [3, "select * from t where a=? and b=?", "x", null] gives two bindings, "x"
                    // and NULL.
                    String[] q = new String[args.length() - 2];
                    JSONArray result = new JSONArray();

                    if (sql.equals("$begin$")) {
                        // Trace: the first $begin$ opens the transaction and sets level to 1, and
                        // a second issues "savepoint sp_1" and sets it to 2. A $commit$ then
                        // lowers it to 1 and releases sp_1, and another lowers it to 0 and
                        // commits.
                        if (session.level == 0) sql = "begin exclusive transaction";
                        else                    sql = "savepoint sp_" + session.level;
                        session.level++;
                    } else
                    if (sql.equals("$commit$")) {
                        session.level--;
                        if (session.level == 0) sql = "commit transaction";
                        else                    sql = "release savepoint sp_" + session.level;
                    } else
                    if (sql.equals("$cancel$")) {
                        session.level--;
                        if (session.level == 0) sql = "rollback transaction";
                        else                    sql = ";rollback to savepoint sp_" + session.level;
                    } else
                    for (int i=0; i<q.length; i++) {
                        // Parameters are read only for ordinary statements. A JSON null becomes
                        // SQL NULL and every other value is bound as its string form.
                        Object obj = args.opt(i+2);
                        q[i] = (obj == JSONObject.NULL)?null:obj.toString();
                    }

                    // The cursor factory binds each value at its 1-based position and binds NULL
                    // where q holds null.
                    Cursor c = db.rawQueryWithFactory((database, driver, editTable, query) -> {
                        for (int i=0; i<q.length; i++) {
                            if (q[i] == null) query.bindNull(i+1);
                            else              query.bindString(i+1, q[i]);
                        }
                        return new SQLiteCursor(driver, editTable, query);
                    }, sql, null, null);
                    try {
                        // Moving the cursor makes it execute the write. Only then does the
                        // replacement row report the changes() and last_insert_rowid() values of
                        // that statement.
                        if (c.getColumnCount() == 0 && metaStatements.matcher(sql).matches()) {
                            c.moveToLast();
                            c.close();
                            c = db.rawQuery("select changes() as `update-count`, last_insert_rowid() as `last-rowid`", null);
                        }

                        String[] columns = c.getColumnNames();

                        for (boolean ok=c.moveToFirst(); ok; ok=c.moveToNext()) {
                            JSONObject row = new JSONObject();
                            for (int col=0; col<columns.length; col++) {
                                // Keys are lower-cased, so a column aliased `Update-Count` is
                                // reported as update-count.
                                String key = columns[col].toLowerCase(Locale.ENGLISH);
                                // BLOB columns match no case and are left out of the row.
                                switch (c.getType(col)) {
                                case Cursor.FIELD_TYPE_NULL:
                                    row.put(key, JSONObject.NULL);
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    row.put(key, c.getLong(col));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row.put(key, c.getDouble(col));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    row.put(key, c.getString(col));
                                    break;
                                }
                            }
                            result.put(row);
                        }
                    } finally {
                        c.close();
                    }

                    return result;
                }

            }).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("SQL query was interrupted", e);
        } catch (ExecutionException e) {
            // Rethrows the exception raised by the statement itself, such as a SQLite error,
            // rather than the executor's wrapper.
            throw e.getCause();
        }
    }

}
