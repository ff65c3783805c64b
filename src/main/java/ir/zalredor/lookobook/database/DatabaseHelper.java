/*
 * Keeps the app's local SQLite store. Push notifications are saved field by field, and offline
 * copies of books and novels are saved as Gson JSON keyed by item id, with a save timestamp. One
 * process-wide instance opens database version 4, and creation or upgrade is handed to
 * DatabaseSchema.Migrator, which replays schema steps between versions. Each write runs in its own
 * transaction and swallows exceptions, reporting failure as -1 or false. Each read walks a cursor
 * into a new list and closes the cursor even on error.
 */
package ir.zalredor.lookobook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.google.gson.Gson;

import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.PushNotification;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared by every caller, so all database access goes through one helper and its open
     * database.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "lookobook.db", null, 4);
    }


    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold on to an Activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }


    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // setForeignKeyConstraintsEnabled exists only from API 16, so older devices keep SQLite's
        // default of foreign keys off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database replays every step from 1 to 4, so it ends with the same schema as an
        // upgraded one, including the tag column added in step 2.
        new DatabaseSchema.Migrator().setDatabase(db).setFromVersion(0).setToVersion(4).run();
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, oldVersion 2 and newVersion 4 runs steps 3 and 4, creating the two offline
        // tables.
        new DatabaseSchema.Migrator().setDatabase(db).setFromVersion(oldVersion).setToVersion(newVersion).run();
    }


    /**
     * Replaces any stored copy with the same id. deleteBook runs as a nested transaction inside
     * this one, so the delete and the insert commit or roll back together. The refreshed time
     * moves the book to the front of getBooks. Returns the row id from insert, or -1 when the
     * insert fails or something throws.
     */
    public long saveBook(Book item) {
        long result = -1L;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            deleteBook(item.getId());

            ContentValues values = new ContentValues();
            values.put("id", item.getId());
            values.put("data", new Gson().toJson(item));
            // Save time in milliseconds; getBooks and getNovels sort on it newest first.
            values.put("time", System.currentTimeMillis());
            result = db.insert("offline_books", null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }


    /**
     * Same replace-then-insert steps as saveBook, on offline_novels.
     */
    public long saveNovel(Novel item) {
        long result = -1L;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            deleteNovel(item.getId());

            ContentValues values = new ContentValues();
            values.put("id", item.getId());
            values.put("data", new Gson().toJson(item));
            values.put("time", System.currentTimeMillis());
            result = db.insert("offline_novels", null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }


    /**
     * No id is supplied, so the AUTOINCREMENT column assigns one; the notification queries list
     * newest first by that id.
     */
    public long saveNotification(PushNotification notification) {
        long result = -1L;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("type", notification.getType());
            values.put("tag", notification.getTag());
            values.put("title", notification.getTitle());
            values.put("message", notification.getMessage());
            values.put("image", notification.getImage());
            values.put("icon", notification.getIcon());
            values.put("content_id", notification.getContentId());
            result = db.insert("notification", null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }


    public List<Book> getBooks() {
        List<Book> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM offline_books ORDER BY time DESC", null);
        Gson gson = new Gson();

        try {
            while (cursor.moveToNext()) {
                // A row whose JSON fails to parse ends the loop at that point, returning only the
                // books read before it.
                Book item = gson.fromJson(cursor.getString(cursor.getColumnIndex("data")), Book.class);
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return items;
    }


    public List<PushNotification> getNotifications(int type) {
        List<PushNotification> items = new ArrayList<>();
        // Rows come back newest first by their autoincrement id.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM notification WHERE type=" + type + " ORDER BY id DESC", null);

        try {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so this mapping does not depend on column order;
                // tag sits last because step 2 appended it.
                PushNotification item = new PushNotification();
                item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                item.setType(cursor.getInt(cursor.getColumnIndex("type")));
                item.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                item.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                item.setImage(cursor.getString(cursor.getColumnIndex("image")));
                item.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                item.setContentId(cursor.getInt(cursor.getColumnIndex("content_id")));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return items;
    }


    public List<PushNotification> getNotificationsByTag(int type, String tag) {
        List<PushNotification> items = new ArrayList<>();
        // String.valueOf turns a null tag into the text "null", so it matches rows whose tag is
        // that word, not rows where tag is SQL NULL.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM notification WHERE type=" + type + " AND tag=? ORDER BY id DESC", new String[]{String.valueOf(tag)});

        try {
            while (cursor.moveToNext()) {
                PushNotification item = new PushNotification();
                item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                item.setType(cursor.getInt(cursor.getColumnIndex("type")));
                item.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                item.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                item.setImage(cursor.getString(cursor.getColumnIndex("image")));
                item.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                item.setContentId(cursor.getInt(cursor.getColumnIndex("content_id")));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return items;
    }


    /**
     * Ordered by save time, newest first; a JSON parse failure stops the loop as in getBooks.
     */
    public List<Novel> getNovels() {
        List<Novel> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM offline_novels ORDER BY time DESC", null);
        Gson gson = new Gson();

        try {
            while (cursor.moveToNext()) {
                Novel item = gson.fromJson(cursor.getString(cursor.getColumnIndex("data")), Novel.class);
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return items;
    }


    /**
     * Returns true only if at least one row was removed; false covers both no match and an
     * exception.
     */
    public boolean deleteNotifications(int type) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            int res = db.delete("notification", "type= ?", new String[]{String.valueOf(type)});
            if (res > 0) {
                result = true;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }


    public boolean deleteNotificationsByTag(int type, String tag) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            int res = db.delete("notification", "type= ? AND tag= ?", new String[]{String.valueOf(type), tag});
            if (res > 0) {
                result = true;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }


    /**
     * Also called from saveBook inside its open transaction, where this becomes a nested
     * transaction on the same connection.
     */
    public boolean deleteBook(int itemId) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            int res = db.delete("offline_books", "id= ?", new String[]{String.valueOf(itemId)});
            if (res > 0) {
                result = true;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }


    /**
     * Counterpart of deleteBook for offline_novels, used the same way by saveNovel.
     */
    public boolean deleteNovel(int itemId) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            int res = db.delete("offline_novels", "id= ?", new String[]{String.valueOf(itemId)});
            if (res > 0) {
                result = true;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }


}
