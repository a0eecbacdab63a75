/*
 * Checks the notifications list and pushed notifications, the video gallery, PDF rows and sharing
 * from the news detail screen. Each test gets a backend and the app on its home screen, reaches
 * its screen either by a home button label or by calling NotificationsUnits directly, and waits
 * for each activity it expects. Some steps change things behind a screen to test its reaction: an
 * album row deleted in the backend before the gallery restarts, a file download awaited through
 * FilesLoader, or a sign-in callback reported to a WebView's client. Sharing is checked through
 * the Twitter timeline, the LinkedIn login intent, and the Facebook SDK's activity.
 */
package com.zalsano.emerceupdate2voice.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalsano.emerceupdate2voice.AppHost;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.ContentPageActivity;
import com.zalsano.emerceupdate2voice.activities.DialogActivity;
import com.zalsano.emerceupdate2voice.activities.LinkedInLoginActivity;
import com.zalsano.emerceupdate2voice.activities.MainActivity;
import com.zalsano.emerceupdate2voice.activities.MessagesActivity;
import com.zalsano.emerceupdate2voice.activities.NewsActivity;
import com.zalsano.emerceupdate2voice.activities.NewsDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.NotificationActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.ShareActivity;
import com.zalsano.emerceupdate2voice.activities.VideoGalleryAlbumsActivity;
import com.zalsano.emerceupdate2voice.activities.VideoGalleryDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.VideoGalleryItemsActivity;
import com.zalsano.emerceupdate2voice.activities.VideoActivity;
import com.zalsano.emerceupdate2voice.activities.WebViewActivity;
import com.zalsano.emerceupdate2voice.models.mainmodels.ActionModel;
import com.zalsano.emerceupdate2voice.tasks.DiffUpdateTask;
import com.zalsano.emerceupdate2voice.utils.NotificationsUnits;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ImageDialog;

import com.artifex.mupdflib.PdfViewerActivity;
import com.zalsano.emerceupdate2voice.loaders.FilesLoader;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;

import backend.BackendServer;
import winterwell.jtwitter.Twitter;

/** Notifications and pushes, the video gallery (an album removed by a diff update closes its screen), PDFs and sharing from a detail screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsMediaTest {

    private BackendServer backend;
    /**
     * The home screen started for this test.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        backend = AppHost.startBackend();
        main = AppHost.startApp();
    }

    @After
    public void stop() {
        AppHost.closeScreens();
        backend.stop();
    }

    /** Taps a home button once the home screen shows it. */
    private void tapHome(String label) {
        // Labels appear only after the home screen has loaded, so this polls before tapping.
        AppHost.runUntil(() -> shows(main, label), 20000);
        AppHost.tap(main, label);
    }

    private static boolean shows(Activity activity, String text) {
        return AppHost.texts(activity).contains(text);
    }

    @Test
    public void notificationsListOpensWhatEachOneCarries() {
        AppHost.runUntil(() -> shows(main, "Notifications"), 20000);
        List<String> home = AppHost.texts(main);
        // The badge is read as the text right after the "Notifications" label in AppHost.texts, so
        // this relies on that order; six messages are expected.
        assertEquals("6", home.get(home.indexOf("Notifications") + 1));
        tapHome("Notifications");
        MessagesActivity messages = AppHost.waitForActivity(MessagesActivity.class, 20000);
        AppHost.runUntil(() -> shows(messages, "Welcome to Emerce Voice"), 20000);
        assertTrue(shows(messages, "The programme is online"));

        AppHost.tap(messages, "Welcome to Emerce Voice");
        ContentPageActivity page = AppHost.waitForActivity(ContentPageActivity.class, 20000);
        // A message tied to a content page opens that page by its id.
        assertEquals(1, page.getIntent().getIntExtra("id", -1));

        AppHost.tap(messages, "The programme is online");
        ProgramDetailsActivity program = AppHost.waitForActivity(ProgramDetailsActivity.class, 20000);
        assertEquals(1, program.getIntent().getIntExtra("id", -1));

        // the actions: a web page, a video, a content page and an image
        AppHost.tap(messages, "Tickets are on sale");
        assertEquals("https://www.example.com/tickets", AppHost.waitForActivity(WebViewActivity.class, 20000).getIntent().getStringExtra("url"));
        AppHost.tap(messages, "Watch the opening film");
        assertEquals("vid0003", AppHost.waitForActivity(VideoActivity.class, 20000).getIntent().getStringExtra("identifier"));
        AppHost.tap(messages, "How to get to the venue");
        assertEquals(2, AppHost.waitForActivity(ContentPageActivity.class, 20000).getIntent().getIntExtra("id", -1));
        AppHost.tap(messages, "The hall map");
        // Every dialog shown is checked, not only the latest, for an ImageDialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ImageDialog));
    }

    @Test
    public void videoGalleryPlaysAVideoThroughThePlayer() {
        tapHome("Videos");
        VideoGalleryAlbumsActivity albums = AppHost.waitForActivity(VideoGalleryAlbumsActivity.class, 20000);
        AppHost.runUntil(() -> shows(albums, "Keynotes"), 20000);
        AppHost.tap(albums, "Keynotes");
        VideoGalleryItemsActivity items = AppHost.waitForActivity(VideoGalleryItemsActivity.class, 20000);
        AppHost.runUntil(() -> shows(items, "Keynotes 2"), 20000);
        AppHost.tap(items, "Keynotes 2");
        VideoGalleryDetailsActivity player = AppHost.waitForActivity(VideoGalleryDetailsActivity.class, 20000);
        AppHost.runUntil(() -> shows(player, "vid0002"), 20000);

        // The album with _id 1 is removed in the backend only; the app's tables still hold it
        // until the next diff update.
        backend.getStore().delete("VideoAlbums", backend.getStore().first("VideoAlbums", "_id", 1));
        // lastUpdateTime is static, so its value from the app's start carries over to here; it is
        // set to 0 before the restart below.
        DiffUpdateTask.lastUpdateTime = 0;
        // Stop, restart and start are called in the order Android uses when a screen comes back to
        // the front.
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(items);
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(items);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(items);
        AppHost.runUntil(items::isFinishing, 20000);
    }

    @Test
    public void pdfRowDownloadsOnceThenOpensTheStoredFile() {
        tapHome("News");
        NewsActivity news = AppHost.waitForActivity(NewsActivity.class, 20000);
        AppHost.runUntil(() -> shows(news, "Programme announced"), 20000);
        AppHost.tap(news, "Programme announced");
        NewsDetailsActivity details = AppHost.waitForActivity(NewsDetailsActivity.class, 20000);
        AppHost.runUntil(() -> shows(details, "Brochure"), 20000);

        AppHost.tap(details, "Brochure");
        // Waits until FilesLoader reports that task 1 has finished, then the PDF must exist
        // locally.
        AppHost.runUntil(() -> !FilesLoader.getInstance().isTaskInProgress(1), 20000);
        assertTrue(FilesUtils.isPdfFileExists(details, 1));
        // The first tap only downloads; no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AppHost.tap(details, "Brochure");
        PdfViewerActivity viewer = AppHost.waitForActivity(PdfViewerActivity.class, 20000);
        // The second tap opens the viewer with the stored file's absolute path as its data and the
        // row's title.
        assertEquals(FilesUtils.getPdfFile(details, 1).getAbsolutePath(), viewer.getIntent().getDataString());
        assertEquals("Brochure", viewer.getIntent().getStringExtra("title"));
    }

    @Test
    public void pushesOpenAVideoOrAPageOrTellThatThePageIsGone() {
        // A video push passes through NotificationActivity and then opens VideoActivity with the
        // identifier from the URL.
        NotificationsUnits.processDataNotification(main, ActionModel.ActionType.ACTION_PLAY_VIDEO.get(), 7,
                "https://www.youtube.com/watch?v=vid0003", -1, "Watch", "A new video", false, true);
        AppHost.waitForActivity(NotificationActivity.class, 20000);
        VideoActivity video = AppHost.waitForActivity(VideoActivity.class, 20000);
        AppHost.runUntil(() -> shows(video, "vid0003"), 20000);

        NotificationsUnits.processDataNotification(main, ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE.get(), 8,
                null, 2, "Venue", "Read this", false, true);
        ContentPageActivity page = AppHost.waitForActivity(ContentPageActivity.class, 20000);
        assertEquals(2, page.getIntent().getIntExtra("id", -1));

        // A page id that is not in the data (999) leads to DialogActivity with a message instead
        // of a page.
        NotificationsUnits.processDataNotification(main, ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE.get(), 9,
                null, 999, "Gone", "Read this", false, true);
        AppHost.waitForActivity(DialogActivity.class, 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(AppHost.findByText(dialog.getWindow().getDecorView(), "This content is not available yet."));
    }

    @Test
    public void newsSharesThroughTwitterLinkedInAndFacebook() {
        tapHome("News");
        NewsActivity news = AppHost.waitForActivity(NewsActivity.class, 20000);
        AppHost.runUntil(() -> shows(news, "Programme announced"), 20000);
        AppHost.tap(news, "Programme announced");
        NewsDetailsActivity details = AppHost.waitForActivity(NewsDetailsActivity.class, 20000);
        AppHost.runUntil(() -> details.findViewById(R.id.share) != null, 20000);
        // The timeline size before sharing is the index the new post must take.
        int posted = Twitter.getTimeline().size();

        details.findViewById(R.id.share).performClick();
        ShareActivity share = AppHost.waitForActivity(ShareActivity.class, 20000);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.twitter).performClick();
        WebView[] signIn = new WebView[1];
        // Polls until the share screen holds a WebView that has loaded a real page; URLs starting
        // with "about" are skipped.
        AppHost.runUntil(() -> (signIn[0] = findWebView(share.getWindow().getDecorView())) != null
                && shadowOf(signIn[0]).getLastLoadedUrl() != null
                && !shadowOf(signIn[0]).getLastLoadedUrl().startsWith("about"), 20000);
        // The sign-in page redirects to the callback, as the WebView would report it.
        shadowOf(signIn[0]).getWebViewClient().onPageStarted(signIn[0], shadowOf(signIn[0]).getLastLoadedUrl(), null);
        AppHost.runUntil(() -> Twitter.getTimeline().size() > posted, 20000);
        // The post's text contains the news title, and its media is an existing file.
        assertTrue(Twitter.getTimeline().get(posted).text.contains("Programme announced"));
        assertTrue(Twitter.getTimeline().get(posted).media.isFile());

        details.findViewById(R.id.share).performClick();
        ShareActivity again = AppHost.waitForActivity(ShareActivity.class, 20000);
        ShadowDialog.getLatestDialog().findViewById(R.id.linkedin).performClick();
        LinkedInLoginActivity linkedIn = AppHost.waitForActivity(LinkedInLoginActivity.class, 20000);
        // The LinkedIn message starts with the news title and ": ", and the share screen finishes
        // once LinkedIn's login opens.
        assertTrue(linkedIn.getIntent().getStringExtra("message").startsWith("Programme announced: "));
        assertTrue(again.isFinishing());

        // an image share through Facebook, whose app is not installed, opens the SDK's share dialog
        // (Android grants the manifest's INTERNET permission at install; Robolectric only when asked)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // A new intent copies the last share's extras and asks for an image share.
        AppHost.launch(new Intent(again.getIntent()).putExtra(ShareActivity.ARG_SHARE_IMAGE, true));
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook).performClick();
        assertNotNull(AppHost.waitForActivity(com.facebook.FacebookActivity.class, 20000));
    }

    /**
     * Searches depth-first in child order and returns the first WebView, or null when there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
