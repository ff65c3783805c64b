/*
 * A single Robolectric test used as a launcher. It prepares one of three stored states and starts
 * MainActivity with a launcher intent. If MainActivity finished itself, the test follows the start
 * it made. It then waits for the splash to go, prints the screen's texts and draws its view tree
 * into a PNG. The state property decides what is stored before launch: registered logs in a seed
 * user, new only marks the intro as passed, and any other value, such as first, stores nothing.
 */
package ir.zalredor.lookobook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import ir.zalredor.lookobook.modules.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the stand-in server, points the app at it, launches the launcher Activity the
 * way the system does and lets it route; prints the texts of the screen it reaches and saves a
 * PNG of it to target/start-screen.png. Run it with
 * {@code mvn test -Dtest=StartApp [-Dstate=first|new|registered]}; the default is registered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        String state = System.getProperty("state", "registered");
        if (state.equals("registered")) {
            loginAs("sara", "sara1234");
        } else if (state.equals("new")) {
            new ir.zalredor.lookobook.utils.SettingsStore(app()).putBoolean("intro_passed", true);
        }

        Activity activity = start(new Intent(Intent.ACTION_MAIN).setClassName(app(), MainActivity.class.getName()));
        // MainActivity finishes at once when it routes elsewhere, so the screen to show is the
        // activity it started.
        if (activity.isFinishing()) {
            activity = startNext();
        }
        // The main screen's load chain runs its requests in the background.
        final Activity shown = activity;
        // The wait ends at once for any screen other than MainActivity. For MainActivity it ends
        // when the splash is no longer visible.
        waitFor(() -> !(shown instanceof MainActivity)
                || shown.findViewById(R.id.main_splash).getVisibility() != View.VISIBLE);

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }

        View root = activity.getWindow().getDecorView();
        // Lays out the window at a fixed 480 by 800 pixels so the PNG has the same size on every
        // run. The white fill shows under any transparent background.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // A relative path, resolved against the working directory, which under Maven is the
        // project root where target lives.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
