/*
 * Builds the local database schema step by step: each version number from 1 to 4 maps to one
 * change, and Migrator applies the steps between two versions in ascending order. A fresh install
 * and an upgrade run the same steps, so both end with the same tables.
 */
package ir.zalredor.lookobook.database;

import android.database.sqlite.SQLiteDatabase;

class DatabaseSchema {


    static class Migrator {

        private int fromVersion;
        private int toVersion;
        private SQLiteDatabase db;


        Migrator setFromVersion(int fromVersion) {
            this.fromVersion = fromVersion;
            return this;
        }


        Migrator setToVersion(int toVersion) {
            this.toVersion = toVersion;
            return this;
        }


        Migrator setDatabase(SQLiteDatabase db) {
            this.db = db;
            return this;
        }


        // Applies every schema step after fromVersion up to and including toVersion
        void run() {
            // For example, fromVersion 1 and toVersion 4 runs 2, 3 and 4; if fromVersion is not
            // below toVersion, the loop runs nothing.
            for (int i = fromVersion + 1; i <= toVersion; i++) {
                migrate(db, i);
            }
        }


    }


    private static void migrate(SQLiteDatabase db, int version) {
        // Versions without a case, such as 5, fall through the switch and change nothing.
        switch (version) {
            case 1:
                createNotificationTable(db);
                break;

            case 2:
                // Must come after case 1, since it alters the table that step creates; a fresh
                // database reaches it the same way.
                addTagColumn(db);
                break;

            case 3:
                createOfflineBooksTable(db);
                break;

            case 4:
                createOfflineNovelsTable(db);
                break;
        }
    }


    /**
     * @param db SQLite database
     */
    private static void createNotificationTable(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE notification (");
        query.append("id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
        query.append("type  INTEGER,");
        query.append("title  TEXT,");
        query.append("message  TEXT,");
        query.append("image  TEXT ,");
        query.append("icon  TEXT ,");
        query.append("content_id  INTEGER");
        query.append(");");
        db.execSQL(query.toString());
    }


    /**
     * @param db SQLite database
     */
    private static void addTagColumn(SQLiteDatabase db) {
        // The new column is appended after content_id and is NULL in rows that existed before this
        // step.
        db.execSQL("ALTER TABLE notification ADD tag TEXT");
    }


    /**
     * @param db SQLite database
     */
    private static void createOfflineBooksTable(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE offline_books (");
        // No AUTOINCREMENT: the item's own id is the key, so there is one row per book.
        query.append("id  INTEGER PRIMARY KEY NOT NULL,");
        query.append("data  TEXT,");
        query.append("time  INTEGER");
        query.append(");");
        db.execSQL(query.toString());
    }


    /**
     * @param db SQLite database
     */
    private static void createOfflineNovelsTable(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE offline_novels (");
        query.append("id  INTEGER PRIMARY KEY NOT NULL,");
        query.append("data  TEXT,");
        query.append("time  INTEGER");
        query.append(");");
        db.execSQL(query.toString());
    }
}
