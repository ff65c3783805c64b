/*
 * Opens the offline library from the main screen's load-error dialog and checks that saved items
 * open in the reader by file path. Before the screen starts, two EPUB files are copied from the
 * server into the books folder and a third is left without a file. All three are then saved to the
 * local database. The server root is then changed so the main screen's load fails. The dialog's
 * neutral button opens the library, where the novel list and the books list are tapped in turn.
 */
package ir.zalredor.lookobook.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.utils.AppPaths;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J26: the offline library, reached from the main screen's load error. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends AppTestBase {

    @Test
    public void offlineLibraryOpensDownloadedBooksByPathAndReportsACancelledOne() throws Exception {
        loginAs("sara", "sara1234");
        // a novel and a book downloaded before (their files in the books folder), and a book whose
        // download was cancelled (saved, with no file)
        String epubs = server.getRoot() + "public/epub/";
        // The books folder may not exist yet in a fresh test environment, so it is made before
        // copying.
        Files.createDirectories(Path.of(AppPaths.booksDir));
        for (String name : new String[]{"novel-2.epub", "book-1.epub"}) {
            try (InputStream in = new URL(epubs + name).openStream()) {
                Files.copy(in, Path.of(AppPaths.booksDir, name), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Removes any copy of this file left by an earlier test, so this entry is always saved
        // without a file.
        Files.deleteIfExists(Path.of(AppPaths.booksDir, "book-3.epub"));
        Gson gson = new Gson();
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // The JSON is built with only an id, a title and a link. Novels carry the link as book_url
        // and books as url.
        db.saveNovel(gson.fromJson("{\"id\":2,\"title\":\"راز کوچه\u200cی نارنج\",\"book_url\":\"" + epubs + "novel-2.epub\"}", Novel.class));
        db.saveBook(gson.fromJson("{\"id\":1,\"title\":\"باغ آینه\u200cها\",\"url\":\"" + epubs + "book-1.epub\"}", Book.class));
        db.saveBook(gson.fromJson("{\"id\":3,\"title\":\"کاروانسرای شرقی\",\"url\":\"" + epubs + "book-3.epub\"}", Book.class));

        // no network: the main screen's load fails and offers the offline library
        new SettingsStore(app(), "server").putString("server_root", "http://127.0.0.1:1/");
        start(new Intent(app(), MainActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The neutral button of the load-error dialog is the one that opens the library.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_neutral).performClick();
        Activity library = startNext();

        BookJobsTest.tap(library.findViewById(R.id.library_rcv_novels), "راز کوچه\u200cی نارنج");
        BookJobsTest.readerOpens("novel-2.epub", "راز کوچه\u200cی نارنج");

        // The books list is shown only after this button switches the library away from novels.
        library.findViewById(R.id.library_btn_books).performClick();
        View books = library.findViewById(R.id.library_rcv_books);
        waitFor(() -> books.getVisibility() == View.VISIBLE);
        BookJobsTest.tap(books, "باغ آینه\u200cها");
        BookJobsTest.readerOpens("book-1.epub", "باغ آینه\u200cها");
        BookJobsTest.tap(books, "کاروانسرای شرقی");
        // With no file on disk the reader finishes itself at once, and the toast reports the
        // error.
        assertTrue(startNext().isFinishing());
        assertEquals("خطا در باز کردن کتاب", ShadowToast.getTextOfLatestToast());
    }
}
