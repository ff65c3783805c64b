package ir.zalredor.lookobook.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.PushNotification;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test's application; each test starts from a new one.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static; once it is emptied, the getInstance
        // call that follows builds a new helper.
        instance.set(null, null);
        helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static List<String> schema(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        // Only the app's own tables are listed: sqlite_ internals and Android's android_metadata
        // table are skipped. ORDER BY name lets lists be compared by index, so index 0 is the
        // alphabetically first table.
        Cursor cursor = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata' ORDER BY name", null);
        while (cursor.moveToNext()) {
            // Runs of whitespace collapse to one space, so the stored CREATE statement can be
            // matched with contains, as in the tag TEXT check.
            tables.add(cursor.getString(0) + ": " + cursor.getString(1).replaceAll("\\s+", " "));
        }
        cursor.close();
        return tables;
    }

    @Test
    public void upgradeFromEachOlderVersionReachesTheFreshSchema() {
        // create(null) opens an in-memory database, so every schema built here is independent and
        // leaves no file behind.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        helper.onCreate(fresh);
        List<String> expected = schema(fresh);
        // Sorted by name, the three tables are notification, offline_books and offline_novels, so
        // index 0 is notification and must carry the tag column.
        assertEquals(3, expected.size());
        assertTrue(expected.get(0).contains("tag TEXT"));

        for (int version = 1; version < 4; version++) {
            SQLiteDatabase old = SQLiteDatabase.create(null);
            // Builds the schema as it stood at this version by migrating from 0, then lets
            // onUpgrade take it to 4; version runs 1 to 3, so every older starting point is
            // covered.
            new DatabaseSchema.Migrator().setDatabase(old).setFromVersion(0).setToVersion(version).run();
            helper.onUpgrade(old, version, 4);
            // The message names the starting version, so a failure shows which upgrade path went
            // wrong.
            assertEquals("from version " + version, expected.size(), schema(old).size());
            // ALTER TABLE appends the column to the stored SQL, so compare the columns.
            for (String table : new String[]{"notification", "offline_books", "offline_novels"}) {
                assertEquals(table + " from version " + version, columns(fresh, table), columns(old, table));
            }
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(1) + " " + cursor.getString(2));
        }
        cursor.close();
        return names;
    }

    private static PushNotification notification(int type, String tag, String title) {
        PushNotification item = new PushNotification();
        item.setType(type);
        item.setTag(tag);
        item.setTitle(title);
        item.setMessage("message of " + title);
        item.setContentId(7);
        return item;
    }

    @Test
    public void notificationsAreReadByTypeAndTagNewestFirstAndDeleted() {
        // Three type-3 rows, two of them sharing a tag, plus one type-5 row that must never appear
        // in type-3 queries.
        helper.saveNotification(notification(3, "ali", "first"));
        helper.saveNotification(notification(3, "sara", "second"));
        helper.saveNotification(notification(3, "ali", "third"));
        helper.saveNotification(notification(5, "ali", "other type"));

        List<PushNotification> all = helper.getNotifications(3);
        assertEquals(3, all.size());
        // Newest first: the last type-3 save is at index 0 and the first at index 2.
        assertEquals("third", all.get(0).getTitle());
        assertEquals("first", all.get(2).getTitle());
        assertEquals(7, all.get(0).getContentId());
        assertEquals("message of third", all.get(0).getMessage());

        List<PushNotification> ali = helper.getNotificationsByTag(3, "ali");
        assertEquals(2, ali.size());
        assertEquals("third", ali.get(0).getTitle());

        // Deleting by type and tag returns true here, and only the row with the other tag is left.
        assertTrue(helper.deleteNotificationsByTag(3, "ali"));
        assertEquals(1, helper.getNotifications(3).size());
        assertEquals("second", helper.getNotifications(3).get(0).getTitle());

        assertTrue(helper.deleteNotifications(3));
        assertEquals(0, helper.getNotifications(3).size());
        // deleteNotifications works on one type only, so the type-5 row survives.
        assertEquals(1, helper.getNotifications(5).size());
    }

    @Test
    public void booksAndNovelsAreSavedListedNewestFirstAndDeleted() throws Exception {
        Book first = new com.google.gson.Gson().fromJson("{\"id\":1,\"title\":\"first\"}", Book.class);
        Book second = new com.google.gson.Gson().fromJson("{\"id\":2,\"title\":\"second\"}", Book.class);
        assertTrue(helper.saveBook(first) > 0);
        // The pauses keep the saves apart in time, so the newest-first order being checked is not
        // left to a tie.
        Thread.sleep(2);
        assertTrue(helper.saveBook(second) > 0);
        Thread.sleep(2);
        // Saving the same id again replaces the row and makes it the newest.
        assertTrue(helper.saveBook(first) > 0);

        List<Book> books = helper.getBooks();
        // Two rows, not three: re-saving id 1 replaced its row, and as the newest it is listed
        // first.
        assertEquals(2, books.size());
        assertEquals("first", books.get(0).getTitle());
        assertEquals("second", books.get(1).getTitle());

        // deleteBook takes the id, so deleting id 1 leaves only the book titled second.
        helper.deleteBook(1);
        assertEquals(1, helper.getBooks().size());

        Novel novel = new com.google.gson.Gson().fromJson("{\"id\":9,\"title\":\"novel\"}", Novel.class);
        assertTrue(helper.saveNovel(novel) > 0);
        assertEquals("novel", helper.getNovels().get(0).getTitle());
        helper.deleteNovel(9);
        assertEquals(0, helper.getNovels().size());
    }
}
