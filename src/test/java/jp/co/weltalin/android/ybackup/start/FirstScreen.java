package jp.co.weltalin.android.ybackup.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.co.weltalin.android.ybackup.support.Login;
import standin.AgreementProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run by {@link StartApp}, not by surefire: the Application that Robolectric builds from the manifest, then the
 * launcher intent; follows the activities that the launcher starts (those started for a result run to their end and
 * hand it back), prints the texts of the first screen that stays open and draws it into target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the carrier's set-up app, whose agreement provider a carrier build reads
        Robolectric.setupContentProvider(AgreementProvider.class, AgreementProvider.AUTHORITY);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // the launcher may send the user on (login promotion, set-up screens): follow what it starts
        Activity activity = follow(launch, false);
        System.out.println("[start] screen: " + activity.getClass().getName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/start/screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[start] picture: " + out.getAbsolutePath());
    }

    /**
     * Opens intent and follows what the screen starts, as Android would: a screen started for a result runs to its
     * end and hands its result back; a screen started plainly is followed. Returns the screen that stays open (for a
     * screen started for a result: once it has finished). Robolectric logs every start with its request code, -1
     * for a plain one.
     */
    private static Activity follow(Intent intent, boolean forResult) {
        Activity activity = Login.open(intent);
        while (true) {
            Activity current = activity;
            if (forResult) {
                Login.waitFor(() -> current.isFinishing() || shadowOf(current).peekNextStartedActivityForResult() != null);
            }
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null) {
                return activity;
            }
            shadowOf(activity).getNextStartedActivity();
            String name = activity.getClass().getSimpleName();
            if (next.intent.getComponent() == null) {
                System.out.println("[start] " + name + " opens " + next.intent.getData());
                return activity;
            }
            System.out.println("[start] " + name + " -> " + next.intent.getComponent().getClassName());
            if (next.requestCode < 0) {
                activity = Login.open(next.intent);
                continue;
            }
            Activity done = follow(next.intent, true);
            System.out.println("[start] " + done.getClass().getSimpleName() + " returns " + shadowOf(done).getResultCode());
            shadowOf(activity).receiveResult(next.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            Login.idle();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[start] text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
