package ru.dalnoto.myrecipes_microwave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import ru.dalnoto.myrecipes_microwave.classes.AppHarness;

/**
 * The host's part of the README's start command: starts the stub server, launches the app as the
 * launcher would and lets it run its first start until the home screen shows, then saves a
 * screenshot of the window and prints the texts on screen. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @AfterClass
    public static void stop() {
        // Runs once after the test, so the server outlives the whole run.
        AppHarness.stopServer();
    }

    @Test
    public void run() throws Exception {
        final MainActivity activity = AppHarness.firstStart();
        // The shot waits for the photo itself: the image view must hold the drawable Picasso sets
        // on a finished load.
        AppHarness.waitFor("the popular recipe's photo", new Callable<Boolean>() {
            public Boolean call() {
                Drawable photo = ((ImageView) activity.findViewById(R.id.imgRecipeImage)).getDrawable();
                return photo != null && photo.getClass().getSimpleName().equals("PicassoDrawable");
            }
        });
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into a bitmap gives real pixels only under the NATIVE graphics mode set on the
        // class.
        root.draw(new Canvas(bitmap));
        // This path is relative to the working directory of the test run.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped with all its children, so only texts on screen are printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
