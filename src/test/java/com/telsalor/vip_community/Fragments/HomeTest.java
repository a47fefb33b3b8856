/*
 * Robolectric tests for the home tab's news feed. They check that the feed has date headers and
 * paging, that the stored news replaces items gone from the server, and that the stored feed shows
 * when the fetch fails or the network is off. They also check that hitting the bottom during the
 * first fetch keeps the server's first page. The full-view photo dialog's save and share actions
 * are covered too. texts turns the feed into header dates and row times, scrollToBottom performs
 * the scroll the feed listens for, and firstNewsImage waits for the first row's picture.
 */
package com.telsalor.vip_community.Fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.tools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void newsFeedShowsDatedPagesAndKeepsThemForOffline() throws Exception {
        // This stored item is not in the server's feed, and it must be gone after the fetch. That
        // shows a fetch replaces the stored news.
        db.insertNews(new JSONObject().put("new_id", "gone.png").put("type", "image")
                .put("image", "http://localhost:18642/images/gone.png").put("new_date", "2024-01-01 10:00:00"));
        MainActivity main = signIn("Somchai", "0812345678");
        ViewGroup news = main.findViewById(R.id.news);
        // The eight children are three date headers and five news rows, in the order texts returns
        // them.
        waitUntil(() -> news.getChildCount() == 8);
        assertEquals("[15/03/2567, 18:30:00, 09:00:00, 14/03/2567, 20:15:00, , 12/03/2567, 16:45:00]",
                texts(news).toString());
        // The sixth child has an empty time, and its time view is hidden.
        assertEquals(View.GONE, news.getChildAt(5).findViewById(R.id.time).getVisibility());
        List<String> stored = db.getNewIds();
        // Seven items are stored, even though the first page shows five rows.
        assertEquals(7, stored.size());
        assertFalse(stored.contains("gone.png"));
        // Images are stored in the background after the list, so the test waits for the last
        // item's image.
        waitUntil(() -> db.getNewImage("news7.png", app) != null);

        scrollToBottom(main);
        // The second page is appended below the first: two more headers, each with one row.
        waitUntil(() -> news.getChildCount() > 8);
        assertEquals("[15/03/2567, 18:30:00, 09:00:00, 14/03/2567, 20:15:00, , 12/03/2567, 16:45:00,"
                + " 10/03/2567, 11:00:00, 08/03/2567, 08:30:00]", texts(news).toString());

        // A failed fetch shows the stored news as offline does.
        backend.cutOff(tools.WS_NEWS);
        ViewGroup failed = launch(MainActivity.class, null).findViewById(R.id.news);
        waitUntil(() -> failed.getChildCount() == 8);
        // The failed fetch shows exactly the first eight entries, which means only the first page
        // is stored, not the appended one.
        assertEquals(texts(news).subList(0, 8), texts(failed));
        // A null active network makes the next launch behave as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = launch(MainActivity.class, null);
        ViewGroup cached = offline.findViewById(R.id.news);
        waitUntil(() -> cached.getChildCount() == 8);
        assertEquals(texts(news).subList(0, 8), texts(cached));
    }

    /** A bottom hit while the first fetch runs waits for it, so the server's first page shows. */
    @Test
    public void scrollDuringTheFirstFetchKeepsTheServersFirstPage() throws Exception {
        ViewGroup first = signIn("Somchai", "0812345678").findViewById(R.id.news);
        waitUntil(() -> first.getChildCount() == 8);
        // With one stored item removed, the stored feed no longer matches the server's first page.
        // The final comparison would therefore catch a feed built from storage.
        db.deleteNew("news7.png");
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued in held instead of being run. The first fetch is still pending
        // when the scroll happens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MainActivity main = launch(MainActivity.class, null);
        scrollToBottom(main);
        // The default executor is restored first, and the held tasks are then released to the real
        // thread pool in the order they were queued.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        ViewGroup news = main.findViewById(R.id.news);
        // The feed becomes visible once loading ends.
        waitUntil(() -> news.getVisibility() == View.VISIBLE);
        assertEquals(texts(first), texts(news));
    }

    @Test
    public void newsImageOpensFullViewAndSaves() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        ImageView image = firstNewsImage(main);
        image.performClick();
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        // assertSame requires the dialog to show the row's own Bitmap object, not a reloaded copy.
        assertSame(((BitmapDrawable) image.getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photoImg)).getDrawable()).getBitmap());

        // The permission is granted in advance, so tapping download saves at once without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photo.findViewById(R.id.download).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        // The saved image is found by its file name prefix in external storage. There must be
        // exactly one such file, and it must not be empty.
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("VIP888_"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    /** The mended slip: share asks with its own request code, so the grant shares, not saves. */
    @Test
    public void shareAsksForStorageThenSharesWhenGranted() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        firstNewsImage(main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Share uses its own request code, so the result handler can tell a share from a save.
        assertEquals(main.REQUEST_STORAGE_SHARE, asked.requestCode);

        // The host's media store, which Robolectric lacks, takes the shared image as its first item.
        Uri shared = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream sharedBytes = new ByteArrayOutputStream();
        // Bytes the app writes to this uri are captured, so the test can check that the image was
        // written.
        shadowOf(app.getContentResolver()).registerOutputStream(shared, sharedBytes);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The grant is delivered by calling the result callback directly, with the recorded code
        // and permissions.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shared, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sharedBytes.size() > 0);
        // No toast means the grant did not go down the save path, which toasts download_success.
        assertNull(ShadowToast.getLatestToast());
    }

    /** The first news row's image, once loaded. */
    private static ImageView firstNewsImage(MainActivity main) {
        ViewGroup news = main.findViewById(R.id.news);
        // Child 0 is a date header, so child 1 is the first news row. Its setting view becoming
        // visible is taken as the sign that the image is ready.
        waitUntil(() -> news.getChildCount() > 1 && news.getChildAt(1).findViewById(R.id.setting).getVisibility() == View.VISIBLE);
        return news.getChildAt(1).findViewById(R.id.img);
    }

    /** The date headers and the rows' times, top to bottom. */
    private static List<String> texts(ViewGroup news) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < news.getChildCount(); i++) {
            View child = news.getChildAt(i);
            // Headers are bare TextViews. Rows are groups whose time view holds the text.
            texts.add(((TextView) (child instanceof TextView ? child : child.findViewById(R.id.time))).getText().toString());
        }
        return texts;
    }

    /**
     * Scrolls the feed to its end. The host tells the tree observer on its next drawn frame, which
     * Robolectric does not draw, so the test passes that notice on.
     */
    private static void scrollToBottom(MainActivity main) {
        ScrollView scroll = main.findViewById(R.id.scroll);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        // dispatchOnScrollChanged is not public, so it is called by reflection to notify the
        // scroll listeners.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
    }
}
