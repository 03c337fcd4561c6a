/*
 * Keeps an on-device SQLite queue of marks and a key-value table, sealing every JSON body with
 * TermKeys.seal on write and opening it with TermKeys.open on read. A mark is added as 'new',
 * listed by pending(), then moved on by sent() or dropped(). Sent marks with both a photo and a
 * server id are listed by photos() until photoDone() clears the photo and sets 'done'. cleanup()
 * then deletes done and dropped rows older than a week.
 */
package asia.systemx.team

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class TermStore(ctx: Context) : SQLiteOpenHelper(ctx, "sx_terminal.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // State: new -> sent -> (photo present: kept until upload) -> done, dropped
        db.execSQL(
            "CREATE TABLE marks (client_id TEXT PRIMARY KEY, body BLOB NOT NULL, photo TEXT, " +
                "mark_id INTEGER, state TEXT NOT NULL DEFAULT 'new', created_at INTEGER NOT NULL)"
        )
        // Key-value store for sealed JSON blobs.
        db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v BLOB NOT NULL)")
    }

    /**
     * With version 1 and an empty upgrade, a schema changed in onCreate only reaches fresh
     * installs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun put(k: String, v: JSONObject) {
        writableDatabase.insertWithOnConflict(
            "kv", null,
            ContentValues().apply {
                put("k", k)
                put("v", TermKeys.seal(v.toString().toByteArray(Charsets.UTF_8)))
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * A missing key and a blob that fails to open or parse both yield null, so callers cannot tell
     * them apart.
     */
    fun get(k: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT v FROM kv WHERE k = ?", arrayOf(k)
    ).use { c ->
        if (c.moveToFirst())
            runCatching { JSONObject(String(TermKeys.open(c.getBlob(0)), Charsets.UTF_8)) }.getOrNull()
        else null
    }

    fun add(m: JSONObject, photo: String?) {
        writableDatabase.insert("marks", null, ContentValues().apply {
            // getString throws if client_id is absent, and plain insert leaves an existing row
            // with the same client_id in place instead of replacing it.
            put("client_id", m.getString("client_id"))
            put("body", TermKeys.seal(m.toString().toByteArray(Charsets.UTF_8)))
            put("photo", photo)
            put("created_at", System.currentTimeMillis())
        })
    }

    /** Pending marks not yet sent to the server, oldest first. */
    fun pending(): List<Triple<String, JSONObject, String?>> =
        readableDatabase.rawQuery(
            "SELECT client_id, body, photo FROM marks WHERE state = 'new' ORDER BY created_at LIMIT 100", null
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // A row whose body fails to open or parse is skipped but stays 'new', so it
                    // still counts in waiting() and takes a slot in the 100-row batch.
                    runCatching {
                        add(
                            Triple(
                                c.getString(0),
                                JSONObject(String(TermKeys.open(c.getBlob(1)), Charsets.UTF_8)),
                                c.getString(2)
                            )
                        )
                    }
                }
            }
        }

    /** Marks already on the server but still awaiting photo upload. */
    fun photos(): List<Pair<Long, String?>> =
        readableDatabase.rawQuery(
            "SELECT mark_id, photo FROM marks WHERE state = 'sent' AND photo IS NOT NULL AND mark_id IS NOT NULL", null
        ).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) }
        }

    fun sent(clientId: String, markId: Long?) {
        // A null markId stores NULL, which keeps the row out of photos() even when it has a photo.
        writableDatabase.execSQL(
            "UPDATE marks SET state = 'sent', mark_id = ? WHERE client_id = ?",
            arrayOf(markId, clientId)
        )
    }

    fun dropped(clientId: String) {
        writableDatabase.execSQL("UPDATE marks SET state = 'dropped' WHERE client_id = ?", arrayOf(clientId))
    }

    fun photoDone(markId: Long) {
        writableDatabase.execSQL("UPDATE marks SET photo = NULL, state = 'done' WHERE mark_id = ?", arrayOf(markId))
    }

    fun waiting(): Int = readableDatabase.rawQuery("SELECT count(*) FROM marks WHERE state = 'new'", null).use { c ->
        c.moveToFirst(); c.getInt(0)
    }

    fun cleanup() {
        // 7 * 24 * 3600 = 604800 seconds, times 1000L gives 604,800,000 ms as a Long.
        val weekAgo = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L
        writableDatabase.execSQL(
            "DELETE FROM marks WHERE state IN ('done', 'dropped') AND created_at < ?", arrayOf(weekAgo)
        )
    }
}
