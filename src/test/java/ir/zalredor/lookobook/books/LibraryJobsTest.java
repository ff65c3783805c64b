package ir.zalredor.lookobook.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.folioreader.activity.FolioActivity;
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
    public void offlineLibraryOpensADownloadedNovelAndReportsABookItCannotOpen() throws Exception {
        loginAs("sara", "sara1234");
        // a novel downloaded before (its file in the books folder) and a book saved without its url
        String url = server.getRoot() + "public/epub/novel-2.epub";
        Files.createDirectories(Path.of(AppPaths.booksDir));
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, Path.of(AppPaths.booksDir, "novel-2.epub"), StandardCopyOption.REPLACE_EXISTING);
        }
        BookJobsTest.useAppFolders();
        Gson gson = new Gson();
        DatabaseHelper.getInstance(app()).saveNovel(gson.fromJson(
                "{\"id\":2,\"title\":\"راز کوچه\u200cی نارنج\",\"book_url\":\"" + url + "\"}", Novel.class));
        DatabaseHelper.getInstance(app()).saveBook(gson.fromJson("{\"id\":3,\"title\":\"کاروانسرای شرقی\"}", Book.class));

        // no network: the main screen's load fails and offers the offline library
        new SettingsStore(app(), "server").putString("server_root", "http://127.0.0.1:1/");
        start(new Intent(app(), MainActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_neutral).performClick();
        Activity library = startNext();

        BookJobsTest.tap(library.findViewById(R.id.library_rcv_novels), "راز کوچه\u200cی نارنج");
        FolioActivity reader = (FolioActivity) startNext();
        assertEquals("راز کوچه\u200cی نارنج", reader.getBookTitle());

        library.findViewById(R.id.library_btn_books).performClick();
        View books = library.findViewById(R.id.library_rcv_books);
        waitFor(() -> books.getVisibility() == View.VISIBLE);
        BookJobsTest.tap(books, "کاروانسرای شرقی");
        assertEquals("خطا در باز کردن کتاب", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(library).getNextStartedActivity());
    }
}
