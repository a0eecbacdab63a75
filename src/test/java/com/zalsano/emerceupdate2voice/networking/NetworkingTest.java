/*
 * Drives the running app through Robolectric against a local BackendServer, checking each result
 * both on screen and in the server's store. Each test starts a fresh server in setUp and usually
 * logs user 1 in with startLoggedIn. It then walks the screens through the AppHost helpers.
 * Robolectric records started activities without running them, so results are handed back by hand
 * with receiveResult. Store lookups by table and column confirm what the app sent, and replyAs
 * reads a reply the way a second user's app would. tearDown closes the screens and then stops the
 * server.
 */
package com.zalsano.emerceupdate2voice.networking;

import static com.zalsano.emerceupdate2voice.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.ChangePasswordActivity;
import com.zalsano.emerceupdate2voice.activities.ChatActivity;
import com.zalsano.emerceupdate2voice.activities.MainActivity;
import com.zalsano.emerceupdate2voice.activities.MessagesActivity;
import com.zalsano.emerceupdate2voice.activities.MyContentActivity;
import com.zalsano.emerceupdate2voice.activities.ParticipantsUsersActivity;
import com.zalsano.emerceupdate2voice.activities.QRCodeActivity;
import com.zalsano.emerceupdate2voice.activities.RegisterActivity;
import com.zalsano.emerceupdate2voice.activities.SendInviteActivity;
import com.zalsano.emerceupdate2voice.activities.SuggestAndSwipeActivity;
import com.zalsano.emerceupdate2voice.activities.UserProfileActivity;
import com.zalsano.emerceupdate2voice.activities.UsersFilterActivity;
import com.zalsano.emerceupdate2voice.activities.WebViewOauthActivity;
import com.zalsano.emerceupdate2voice.scanner.ScannerActivity;
import com.zalsano.emerceupdate2voice.tasks.ExternalLoginTask;
import com.zalsano.emerceupdate2voice.tasks.FetchMMUserRatingsTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;
import com.zalsano.emerceupdate2voice.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import backend.BackendServer;

/** Networking jobs from the running app against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

    /**
     * Set anew in setUp for each test; tests seed and inspect its data through getStore().
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        // the ratings' five-minute pause is kept in a static field: an earlier test's app may have fetched them
        FetchMMUserRatingsTask.resetUpdateRatingsTimestamp();
    }

    @After
    public void tearDown() {
        AppHost.closeScreens();
        backend.stop();
    }

    /** Starts the app and logs the user in the way the login dialog does. */
    static MainActivity startLoggedIn(String email, String password) {
        MainActivity main = startApp();
        // A one-element array lets the anonymous task set a flag that the waiting lambda can read,
        // since captured locals must be effectively final.
        final boolean[] done = new boolean[1];
        new ExternalLoginTask(main, email, password) {
            // The override only records the login result, and done becomes true only when login
            // succeeds.
            @Override
            protected void onPostExecute(Boolean ok) {
                done[0] = ok;
            }
        }.safeExecute();
        runUntil(() -> done[0], 20000);
        return main;
    }

    /**
     * Opens the attendees list and then the profile in the row with the given text, settling after
     * each screen so its data can load.
     */
    static UserProfileActivity openProfile(MainActivity main, String row) {
        tap(main, "Attendees");
        ParticipantsUsersActivity users = waitForActivity(ParticipantsUsersActivity.class, 30000);
        settle(1000);
        tap(users, row);
        UserProfileActivity profile = waitForActivity(UserProfileActivity.class, 30000);
        settle(1000);
        return profile;
    }

    /**
     * The Update account text is taken as the sign that the user's own profile has finished
     * loading.
     */
    static UserProfileActivity openOwnProfile(MainActivity main) {
        tap(main, "My profile");
        UserProfileActivity profile = waitForActivity(UserProfileActivity.class, 30000);
        runUntil(() -> texts(profile).contains("Update account"), 20000);
        return profile;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Takes the field's grandparent as its TextInputLayout and returns the error shown there, or
     * null when none is set.
     */
    static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id).getParent().getParent()).getError();
        return error == null ? null : error.toString();
    }

    /** Rows of one table in the stand-in's reply to a call made as another user, as that user's app makes it. */
    List<JSONObject> replyAs(int userId, String path, String table) throws Exception {
        // The body carries the user id, a last_id of 0 and the token stored in that user's account
        // row, so the call is made with that user's credentials.
        JSONObject body = new JSONObject().put("user_id", userId).put("last_id", 0)
                .put("token", backend.getStore().first("_Accounts", "user_id", userId).getString("token"));
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("backend.url") + path).openConnection();
        // setDoOutput makes the connection send a body, which turns HttpURLConnection's request
        // into a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The \A delimiter makes next() return the whole reply at once, and the rows are read from
        // tables.<table> within it.
        JSONArray rows = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                .getJSONObject("tables").getJSONArray(table);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            list.add(rows.getJSONObject(i));
        }
        return list;
    }

    /** Clicks a button of the dialog shown last. */
    static void clickDialog(int which) {
        // The latest dialog may be a framework or a support-library AlertDialog, and each has its
        // own getButton, so the cast follows the actual type.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // A short settle lets the click's work run before the caller checks its effect.
        settle(300);
    }

    @Test
    public void usersListShowsVisibleUsers() {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        tap(main, "Attendees");
        ParticipantsUsersActivity users = waitForActivity(ParticipantsUsersActivity.class, 30000);
        settle(1000);
        List<String> texts = texts(users);
        // Each assertion message is the whole text list, so a failure shows what the screen held.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Bakker, Mark", "Jong, Lisa")));
        // One user present in the store must not appear in the visible list.
        assertFalse(texts.toString(), texts.contains("Hendriks, Tom"));
    }

    @Test
    public void usersFilterByCompanyNarrowsTheListAndAllClearsIt() {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        tap(main, "Attendees");
        ParticipantsUsersActivity users = waitForActivity(ParticipantsUsersActivity.class, 30000);
        // The filter menu item is clicked only once it has become visible.
        runUntil(() -> shadowOf(users).getOptionsMenu().findItem(R.id.action_filters).isVisible(), 20000);
        shadowOf(users).clickMenuItem(R.id.action_filters);
        UsersFilterActivity filter = waitForActivity(UsersFilterActivity.class, 30000);
        runUntil(() -> findByText(filter.getWindow().getDecorView(), "Voicelab") != null, 20000);
        tap(filter, "Voicelab");
        filter.findViewById(R.id.apply).performClick();
        // The filter screen's result is not routed back automatically, so it is delivered to the
        // list by hand.
        shadowOf(users).receiveResult(filter.getIntent(), Activity.RESULT_OK, null);
        // The logged-in user's own row vanishing is the sign that the filtered list has arrived.
        runUntil(() -> !texts(users).contains("Jong, Lisa"), 20000);
        assertTrue(texts(users).toString(), texts(users).contains("Bakker, Mark"));
        assertFalse(texts(users).toString(), texts(users).contains("Vries, de Sanne"));
        // a choice left with cancel does not filter the list, reloaded as on return
        shadowOf(users).clickMenuItem(R.id.action_filters);
        UsersFilterActivity cancelled = waitForActivity(UsersFilterActivity.class, 30000);
        runUntil(() -> findByText(cancelled.getWindow().getDecorView(), "Listen BV") != null, 20000);
        tap(cancelled, "Listen BV");
        cancelled.findViewById(R.id.cancel).performClick();
        users.updateFragments();
        settle(1000);
        assertFalse(texts(users).toString(), texts(users).contains("Visser, Emma"));
        // "all" clears the company filter
        shadowOf(users).clickMenuItem(R.id.action_filters);
        UsersFilterActivity again = waitForActivity(UsersFilterActivity.class, 30000);
        runUntil(() -> findByText(again.getWindow().getDecorView(), "Voicelab") != null, 20000);
        ((View) again.findViewById(R.id.all).getParent()).performClick();
        settle(1000);
        again.findViewById(R.id.apply).performClick();
        shadowOf(users).receiveResult(again.getIntent(), Activity.RESULT_OK, null);
        runUntil(() -> texts(users).contains("Jong, Lisa"), 20000);
        assertTrue(texts(users).contains("Bakker, Mark"));
    }

    @Test
    public void anotherUsersProfileFavouriteAndChat() throws Exception {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        UserProfileActivity profile = openProfile(main, "Bakker, Mark");
        List<String> texts = texts(profile);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Mark Bakker", "Chat", "Invite", "Bucket list")));
        tap(profile, "Add to favorites");
        tap(profile, "Chat");
        ChatActivity chat = waitForActivity(ChatActivity.class, 30000);
        int before = backend.getStore().rows("_Chats").size();
        // A message of spaces only must not reach the server, so the chat row count is compared
        // before and after sending.
        type(chat, R.id.message, "   ");
        chat.findViewById(R.id.send).performClick();
        settle(1000);
        assertEquals(before, backend.getStore().rows("_Chats").size());
        type(chat, R.id.message, "See you at the stand");
        chat.findViewById(R.id.send).performClick();
        // Waits until the message is both on screen and stored, so the row lookups below find it.
        runUntil(() -> texts(chat).contains("See you at the stand")
                && backend.getStore().first("_Chats", "text", "See you at the stand") != null, 20000);
        JSONObject sent = backend.getStore().first("_Chats", "text", "See you at the stand");
        // The message goes from user 1 to user 4, the user whose profile was opened.
        assertEquals(4, sent.getInt("recipient_id"));
        assertEquals(1, sent.getInt("author_id"));
        // the other side's chats, as its GetChatsTask gets them, hold the message
        assertTrue(replyAs(4, "/GetChats", "MMChatModel").stream()
                .anyMatch(row -> row.optInt("_id") == sent.optInt("_id") && row.optInt("author_id") == 1));
    }

    @Test
    public void profileOfAUserWhoIsGoneClosesTheScreen() {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        // User id 99 is expected to match no user, and the profile screen must then finish itself
        // right away.
        Activity profile = launch(new Intent(main, UserProfileActivity.class).putExtra("user_id", 99));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void changePasswordFromOwnProfile() {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        UserProfileActivity profile = openOwnProfile(main);
        tap(profile, "Change password");
        ChangePasswordActivity change = waitForActivity(ChangePasswordActivity.class, 30000);
        type(change, R.id.old_password, "secret1");
        type(change, R.id.new_password, "Abcdefg1");
        type(change, R.id.confirm_password, "Abcdefg1");
        change.findViewById(R.id.save_password).performClick();
        // The change screen finishing marks a successful save, after which the store holds the new
        // password.
        runUntil(change::isFinishing, 20000);
        assertEquals("Abcdefg1", backend.getStore().first("_Accounts", "user_id", 1).optString("password"));
    }

    @Test
    public void passwordRulesAndWrongOldPassword() {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        Activity change = launch(new Intent(main, ChangePasswordActivity.class));
        // Each row holds the old, new and confirm inputs followed by the expected message; the
        // last row uses the old password again as the new one.
        String[][] cases = {
                {"", "Abcdefg1", "Abcdefg1", "This field is required"},
                {"secret1", "Abc1", "Abc1", "The password needs at least 8 characters"},
                {"secret1", "abcdefg1", "abcdefg1", "The password needs at least one capital letter"},
                {"secret1", "ABCDEFG1", "ABCDEFG1", "The password needs at least one small letter"},
                {"secret1", "Abcdefgh", "Abcdefgh", "The password needs at least one digit"},
                {"secret1", "Abcdef 1", "Abcdef 1", "The password may hold only letters and digits"},
                {"secret1", "Abcdefg1", "Abcdefg2", "The passwords do not match"},
                {"Abcdefg1", "Abcdefg1", "Abcdefg1", "The new password must differ from the old one"}};
        int[] fields = {R.id.old_password, R.id.new_password, R.id.confirm_password};
        for (String[] c : cases) {
            type(change, R.id.old_password, c[0]);
            type(change, R.id.new_password, c[1]);
            type(change, R.id.confirm_password, c[2]);
            change.findViewById(R.id.save_password).performClick();
            // The message may appear on any of the three fields, so all three errors are gathered
            // and the expected one must be among them.
            List<String> errors = Arrays.asList(error(change, fields[0]), error(change, fields[1]), error(change, fields[2]));
            assertTrue(c[3] + " in " + errors, errors.contains(c[3]));
        }
        // Abcdefg1 meets every rule above, so only the server can reject the wrong old password;
        // the screen stays open and the stored password is unchanged.
        type(change, R.id.old_password, "wrong1");
        type(change, R.id.new_password, "Abcdefg1");
        type(change, R.id.confirm_password, "Abcdefg1");
        change.findViewById(R.id.save_password).performClick();
        settle(2000);
        assertFalse(change.isFinishing());
        assertEquals("secret1", backend.getStore().first("_Accounts", "user_id", 1).optString("password"));
    }

    @Test
    public void editProfileReachesStandInAndProfile() throws Exception {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        UserProfileActivity profile = openOwnProfile(main);
        tap(profile, "Update account");
        // The edit screen's intent is taken from the started list and launched directly.
        Intent edit = nextStarted(profile);
        RegisterActivity register = (RegisterActivity) launch(edit);
        type(register, R.id.company, "Voice Shop");
        register.findViewById(R.id.btnRegisterOk).performClick();
        runUntil(register::isFinishing, 20000);
        assertEquals("Voice Shop", backend.getStore().first("MMUsers", "_id", 1).getString("company"));
        // Passing RESULT_OK back to the profile makes it reload, and the new company then shows.
        shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, null);
        runUntil(() -> texts(profile).contains("Voice Shop"), 20000);
    }

    @Test
    public void registerFormRulesAndNewUser() throws Exception {
        MainActivity main = startApp();
        // a user without an account opens the form from the login dialog; Back leaves the dialog open
        tap(main, "Messages");
        Dialog login = loginDialog(main);
        login.findViewById(R.id.register).performClick();
        // The form's intent is answered with RESULT_CANCELED, and the login dialog must still be
        // showing afterwards.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
        assertTrue(login.isShowing());
        login.findViewById(R.id.register).performClick();
        Intent form = nextStarted(main);
        RegisterActivity register = (RegisterActivity) launch(form);
        // The test submits after each correction, so each check's error shows in turn: first the
        // email format, then the password match, then the first name.
        type(register, R.id.email, "anna.example.com");
        register.findViewById(R.id.btnRegisterOk).performClick();
        assertEquals(register.getString(R.string.email_invalid_format), error(register, R.id.email));
        type(register, R.id.email, "anna@example.com");
        type(register, R.id.password, "Welcome1");
        type(register, R.id.password_confirm, "Welcome2");
        register.findViewById(R.id.btnRegisterOk).performClick();
        assertEquals("The passwords do not match", error(register, R.id.password_confirm));
        type(register, R.id.password_confirm, "Welcome1");
        register.findViewById(R.id.btnRegisterOk).performClick();
        assertEquals(register.getString(R.string.invalid_field_first_name), error(register, R.id.first_name));
        type(register, R.id.first_name, "Anna");
        type(register, R.id.last_name, "Kok");
        type(register, R.id.company, "Kok Media");
        type(register, R.id.position, "Owner");
        // a logo from the gallery
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        register.findViewById(R.id.select_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        File logo = new File("stubs/backend/data/files/green.png").getAbsoluteFile();
        // The image request is answered with a file URI for a PNG on disk.
        shadowOf(register).receiveResult(nextStarted(register), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        ImageView image = (ImageView) register.findViewById(R.id.image);
        // Waits until the logo is drawn before saving, so the submission includes it.
        runUntil(() -> image.getDrawable() != null, 20000);
        register.findViewById(R.id.btnRegisterOk).performClick();
        runUntil(register::isFinishing, 20000);
        // The form's own result code is handed to the main screen, which lets the login dialog
        // carry on.
        shadowOf(main).receiveResult(form, shadowOf(register).getResultCode(), null);
        // signed in, the dialog goes on to the module it asked for
        waitForActivity(MessagesActivity.class, 30000);
        assertFalse(login.isShowing());
        JSONObject account = backend.getStore().first("_Accounts", "email", "anna@example.com");
        assertEquals("Welcome1", account.getString("password"));
        JSONObject user = backend.getStore().first("MMUsers", "_id", account.getInt("user_id"));
        assertEquals("Kok Media", user.getString("company"));
        // The image URL ends in the stored file's name, so the text after the last / picks that
        // file, and the file must not be empty.
        String url = backend.getStore().first("images", "_id", user.getInt("image")).getString("url");
        assertTrue(backend.getStore().file(url.substring(url.lastIndexOf('/') + 1)).length() > 0);
        // the new user's own profile opens
        assertTrue(texts(openOwnProfile(main)).contains("Kok Media"));
    }

    @Test
    public void linkTwitterFromOwnProfile() throws Exception {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        UserProfileActivity profile = openOwnProfile(main);
        // The twitter button first shows a dialog, and its negative button leads to the web
        // sign-in screen, as the next assertion checks.
        profile.findViewById(R.id.twitter).performClick();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent oauth = nextStarted(profile);
        assertEquals(WebViewOauthActivity.class.getName(), oauth.getComponent().getClassName());
        // the sign-in page redirects to the callback, as the WebView would report it
        WebViewOauthActivity signIn = (WebViewOauthActivity) launch(oauth);
        // The WebView is taken as the first child of the top content container.
        WebView page = (WebView) ((ViewGroup) signIn.findViewById(R.id.top_content_container)).getChildAt(0);
        runUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 20000);
        // onPageStarted is called by hand with the last loaded URL, after which the sign-in screen
        // finishes with a result that is passed back to the profile.
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        runUntil(signIn::isFinishing, 20000);
        shadowOf(profile).receiveResult(oauth, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        runUntil(() -> "https://twitter.com/lisajong_example".equals(
                backend.getStore().first("MMUsers", "_id", 1).optString("twitterUrl")), 20000);
        // linked: the profile, reloaded, no longer offers Twitter to connect
        runUntil(() -> profile.findViewById(R.id.twitter) == null && profile.findViewById(R.id.linkedin) != null, 20000);
    }

    @Test
    public void unlinkAndResetLinkedAccountsFromOwnProfileMenu() throws Exception {
        // Seeds user 1 with two linked accounts before login, so the profile loads them.
        backend.getStore().put("MMUsers", backend.getStore().first("MMUsers", "_id", 1)
                .put("twitterUrl", "https://twitter.com/lisajong_example").put("facebookUrl", "https://facebook.com/lisajong"));
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        UserProfileActivity profile = openOwnProfile(main);
        // The options menu is rebuilt after the profile has loaded, so its items reflect the
        // seeded links.
        profile.invalidateOptionsMenu();
        settle(300);
        android.view.Menu menu = shadowOf(profile).getOptionsMenu();
        // Only linked accounts get a visible menu item: the seeded one shows and the unlinked one
        // does not.
        assertTrue(menu.findItem(R.id.twitter).isVisible());
        assertFalse(menu.findItem(R.id.linkedin).isVisible());
        shadowOf(profile).clickMenuItem(R.id.twitter);
        // Confirming removes only that link: the stored URL disappears and the connect button
        // returns, while the other link stays and has no connect button.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        runUntil(() -> !backend.getStore().first("MMUsers", "_id", 1).has("twitterUrl")
                && profile.findViewById(R.id.twitter) != null, 20000);
        assertTrue(backend.getStore().first("MMUsers", "_id", 1).has("facebookUrl"));
        assertNull(profile.findViewById(R.id.facebook));
        // Reset clears the remaining link as well, after which its connect button appears.
        shadowOf(profile).clickMenuItem(R.id.reset);
        runUntil(() -> !backend.getStore().first("MMUsers", "_id", 1).has("facebookUrl")
                && profile.findViewById(R.id.facebook) != null, 20000);
    }

    @Test
    public void googleSignInWithoutPlayServicesDoesNotCrash() {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        UserProfileActivity profile = openOwnProfile(main);
        profile.findViewById(R.id.google).performClick();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        settle(2000);
        assertFalse(profile.isFinishing());
        // optString gives an empty string for an absent key, so the stored link must be missing or
        // empty after the failed sign-in.
        assertEquals("", backend.getStore().first("MMUsers", "_id", 1).optString("googlePlusUrl"));
    }

    @Test
    public void messagesChatsAndInvitationReview() throws Exception {
        MainActivity main = startApp();
        tap(main, "Messages");
        // logged in through the dialog the module asks with: the user's data loads at once
        Dialog login = loginDialog(main);
        ((EditText) login.findViewById(R.id.email)).setText("lisa@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        // Logging in from the dialog leads straight on to the messages screen the module asked
        // for.
        login.findViewById(R.id.log_in).performClick();
        MessagesActivity messages = waitForActivity(MessagesActivity.class, 30000);
        // A fixed settle gives the user's data time to load before the list is read.
        settle(4000);
        List<String> texts = texts(messages);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Vries, de Sanne", "Mulder, Peter")));
        tap(messages, "Invitations");
        ListView list = (ListView) messages.findViewById(R.id.list_view);
        int position = 0;
        // Walks the list to the item with id 1, failing if the walk runs past the last item.
        while (list.getItemIdAtPosition(position) != 1) {
            assertTrue("invitation 1 listed", ++position < list.getCount());
        }
        // performItemClick needs a row view and an id, so the adapter's view at that position is
        // passed.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 1);
        settle(500);
        // Yes in the invitation dialog must set invitation 1's stored state to ACCEPTED.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        runUntil(() -> "ACCEPTED".equals(backend.getStore().first("_Invitations", "_id", 1).optString("state")), 20000);
    }

    @Test
    public void sendInviteWithTimesAndLocation() throws Exception {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        UserProfileActivity profile = openProfile(main, "Bakker, Mark");
        tap(profile, "Invite");
        SendInviteActivity invite = waitForActivity(SendInviteActivity.class, 30000);
        // Waits until the not_available view is shown before any times are picked.
        runUntil(() -> invite.findViewById(R.id.not_available).isShown(), 20000);
        // Two days ahead keeps the chosen date in the future.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        invite.findViewById(R.id.date_from).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        // Confirming the date opens a time picker for the start, which is set to 10:00.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        // The end takes only a time; 10:05 is five minutes after the start.
        invite.findViewById(R.id.date_till).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        int before = backend.getStore().rows("_Invitations").size();
        // With that five-minute span, sending must add no invitation row.
        invite.findViewById(R.id.send).performClick();
        settle(1000);
        assertEquals(before, backend.getStore().rows("_Invitations").size());
        // Moving the end to 10:30 lets the send go through, adding exactly one row.
        invite.findViewById(R.id.date_till).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        invite.findViewById(R.id.send).performClick();
        runUntil(() -> backend.getStore().rows("_Invitations").size() == before + 1, 20000);
        List<JSONObject> rows = backend.getStore().rows("_Invitations");
        // The newest row is taken as the one just sent.
        JSONObject sent = rows.get(rows.size() - 1);
        assertEquals(4, sent.getInt("invitee_id"));
        // the invitee's invitations, as its GetInvitationsTask gets them, hold it
        assertTrue(replyAs(4, "/GetInvitations", "Invitations").stream()
                .anyMatch(row -> row.optInt("_id") == sent.optInt("_id") && row.optInt("authorId") == 1));
    }

    @Test
    public void suggestAndSwipeLikeDislikeAndCommit() throws Exception {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        tap(main, "Match");
        SuggestAndSwipeActivity match = waitForActivity(SuggestAndSwipeActivity.class, 30000);
        // Waits until a suggested user shows before acting on the card.
        runUntil(() -> texts(match).contains("Peter Mulder"), 20000);
        // Counts user 1's like rows first, so the effect of the commit shows as a rise in that
        // count.
        int before = backend.getStore().find("_Likes", "user_id", 1).size();
        // A like and a dislike are made and then committed, and the test waits for user 1's like
        // rows to grow.
        match.findViewById(R.id.btn_like).performClick();
        settle(500);
        match.findViewById(R.id.btn_dislike).performClick();
        settle(500);
        match.findViewById(R.id.btn_commit).performClick();
        runUntil(() -> backend.getStore().find("_Likes", "user_id", 1).size() > before, 20000);
        // the matches tab lists the user who liked back
        assertTrue(texts(match).contains("Vries, de Sanne"));
    }

    @Test
    public void scannedQrCodeAddsTheContentItNames() throws Exception {
        MainActivity main = startLoggedIn("lisa@example.com", "secret1");
        tap(main, "My content");
        MyContentActivity myContent = waitForActivity(MyContentActivity.class, 30000);
        settle(1000);
        // The content item must be absent before the scan.
        assertFalse(texts(myContent).contains("Floor plan (PDF)"));
        shadowOf(myContent).clickMenuItem(R.id.scan);
        ScannerActivity scanner = waitForActivity(ScannerActivity.class, 30000);
        // the camera's frames cannot be decoded here: the scanner view hands its handler the result
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        // The private handler field is read by reflection and given a QR result holding the
        // content code directly.
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(scanner.findViewById(R.id.scanner_view)))
                .handleResult(new Result("MC-PDF-3", null, null, BarcodeFormat.QR_CODE));
        // Handling the result finishes the scanner with RESULT_OK and an intent, which is then
        // handed back to the content screen.
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(myContent).receiveResult(scanner.getIntent(), Activity.RESULT_OK, result);
        // The wait ends when the store holds a link from user 1 to content 3 and the item's title
        // is listed.
        runUntil(() -> !backend.getStore().find("_MyContentLinks", "content_id", 3).stream()
                .filter(link -> link.optInt("user_id") == 1).collect(Collectors.toList()).isEmpty()
                && texts(myContent).contains("Floor plan (PDF)"), 20000);
    }

    @Test
    public void qrCodeShownForUserEmptyWithout() {
        MainActivity main = startApp();
        tap(main, "QR code");
        QRCodeActivity empty = waitForActivity(QRCodeActivity.class, 30000);
        settle(1000);
        // While logged out, the QR screen shows its empty view.
        assertTrue(empty.findViewById(R.id.empty_view).isShown());
        empty.finish();
        // Logs in with the same flag pattern as startLoggedIn, reusing the app already started.
        final boolean[] done = new boolean[1];
        new ExternalLoginTask(main, "lisa@example.com", "secret1") {
            @Override
            protected void onPostExecute(Boolean ok) {
                done[0] = ok;
            }
        }.safeExecute();
        runUntil(() -> done[0], 20000);
        tap(main, "QR code");
        QRCodeActivity qr = waitForActivity(QRCodeActivity.class, 30000);
        ImageView image = (ImageView) qr.findViewById(R.id.settings_qr_code);
        runUntil(() -> image.getDrawable() != null, 20000);
        assertFalse(qr.findViewById(R.id.empty_view).isShown());
        // The store must also hold the generated QR image file.
        assertTrue(backend.getStore().file("generated_qr_1.png").exists());
    }
}
