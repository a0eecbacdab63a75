package com.zalsano.emerceupdate2voice.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalsano.emerceupdate2voice.AppHost;
import com.zalsano.emerceupdate2voice.activities.ContentPageActivity;
import com.zalsano.emerceupdate2voice.activities.MainActivity;
import com.zalsano.emerceupdate2voice.activities.MessagesActivity;
import com.zalsano.emerceupdate2voice.activities.NewsActivity;
import com.zalsano.emerceupdate2voice.activities.NewsDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.VideoGalleryAlbumsActivity;
import com.zalsano.emerceupdate2voice.activities.VideoGalleryDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.VideoGalleryItemsActivity;

import com.artifex.mupdflib.PdfViewerActivity;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Notifications in MessagesActivity and the video gallery. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsMediaTest {

    private BackendServer backend;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        backend = AppHost.startBackend();
        main = AppHost.startApp();
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static boolean shows(Activity activity, String text) {
        return AppHost.texts(activity).contains(text);
    }

    @Test
    public void notificationsListOpensWhatEachOneCarries() {
        AppHost.tap(main, "Notifications");
        MessagesActivity messages = AppHost.waitForActivity(MessagesActivity.class, 20000);
        AppHost.runUntil(() -> shows(messages, "Welcome to Emerce Voice"), 20000);
        assertTrue(shows(messages, "The programme is online"));

        AppHost.tap(messages, "Welcome to Emerce Voice");
        ContentPageActivity page = AppHost.waitForActivity(ContentPageActivity.class, 20000);
        assertEquals(1, page.getIntent().getIntExtra("id", -1));

        AppHost.tap(messages, "The programme is online");
        ProgramDetailsActivity program = AppHost.waitForActivity(ProgramDetailsActivity.class, 20000);
        assertEquals(1, program.getIntent().getIntExtra("id", -1));
    }

    @Test
    public void videoGalleryPlaysAVideoThroughThePlayer() {
        AppHost.tap(main, "Videos");
        VideoGalleryAlbumsActivity albums = AppHost.waitForActivity(VideoGalleryAlbumsActivity.class, 20000);
        AppHost.runUntil(() -> shows(albums, "Keynotes"), 20000);
        AppHost.tap(albums, "Keynotes");
        VideoGalleryItemsActivity items = AppHost.waitForActivity(VideoGalleryItemsActivity.class, 20000);
        AppHost.runUntil(() -> shows(items, "Keynotes 2"), 20000);
        AppHost.tap(items, "Keynotes 2");
        VideoGalleryDetailsActivity player = AppHost.waitForActivity(VideoGalleryDetailsActivity.class, 20000);
        AppHost.runUntil(() -> shows(player, "vid0002"), 20000);
    }

    @Test
    public void pdfRowDownloadsOnceThenOpensTheStoredFile() {
        AppHost.tap(main, "News");
        NewsActivity news = AppHost.waitForActivity(NewsActivity.class, 20000);
        AppHost.runUntil(() -> shows(news, "Programme announced"), 20000);
        AppHost.tap(news, "Programme announced");
        NewsDetailsActivity details = AppHost.waitForActivity(NewsDetailsActivity.class, 20000);
        AppHost.runUntil(() -> shows(details, "Brochure"), 20000);

        AppHost.tap(details, "Brochure");
        AppHost.runUntil(() -> FilesUtils.isPdfFileExists(details, 1), 20000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AppHost.tap(details, "Brochure");
        PdfViewerActivity viewer = AppHost.waitForActivity(PdfViewerActivity.class, 20000);
        assertEquals(FilesUtils.getPdfFile(details, 1).getAbsolutePath(), viewer.getIntent().getDataString());
        assertEquals("Brochure", viewer.getIntent().getStringExtra("title"));
    }
}
