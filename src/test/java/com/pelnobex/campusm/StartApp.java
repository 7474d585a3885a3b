/*
 * Launches the manifest's launcher activity against the sample data and polls the main looper
 * until some ListView has children. It then prints every visible view with its id, bounds and
 * text, and renders the decor view into a PNG file.
 */
package com.pelnobex.campusm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app for a person (excluded from the normal test run): the stand-in server with the
 * sample data, the manifest's launcher activity, then the screen as a view tree and a PNG.
 * mvn -q test -Dtest=StartApp [-Dscreen.out=screen.png]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Activity activity = AppStartTest.launch();
        // Up to 100 rounds of 100 ms, about ten seconds; if no list fills, the screen is still
        // printed and drawn as it stands.
        for (int i = 0; i < 100 && !listed(activity.getWindow().getDecorView()); i++) {
            Thread.sleep(100);
            idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        print(root, "");
        // Native graphics mode makes draw() paint real pixels. At xhdpi (2x), a decor view filling
        // the 360x640dp screen gives a 720x1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String out = System.getProperty("screen.out", "screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out);
    }

    /**
     * Searches depth-first and returns true as soon as any ListView in the tree has a child view.
     */
    private static boolean listed(View view) {
        if (view instanceof ListView)
            return ((ListView) view).getChildCount() > 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (listed(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A view without an id gets no # part.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + " [" + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + "]" + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
