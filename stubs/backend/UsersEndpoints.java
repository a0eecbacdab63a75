/*
 * Part of the backend stand-in: the networking endpoints (login and access codes, users and their
 * profiles, linked social accounts, chat, invitations and meetings, Suggest and Swipe, QR codes,
 * contact messages). Accounts are _Accounts rows (email, password, user_id, token); what the users
 * post is kept in the server's own tables (_UserTags, _Chats, _Meetings, _Invitations,
 * _NotAvailable, _Likes, _QRCodes, _Emails), from which every reply is computed.
 */
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Serves the networking endpoints out of one Store. register binds each path to a handler that
 * reads the request's JSON body, checks and changes rows in the store, and answers with a JSON
 * object, often a "tables" map of rows for the app. Most handlers first call user, which accepts
 * the body's user_id only when its token equals that account's token and otherwise throws 401;
 * Login, CheckGenericCode, GetUsers, GetUsersInEvent, RegisterUser and SendEmail skip that check.
 * Profiles are written through saveProfile and returned through usersTables, which adds the users'
 * tag relations and images. Meetings, invitation states and busy time spans are worked out again
 * on each call from the _Meetings and _Invitations rows, and Suggest matches from the _Likes rows.
 * Rejected requests throw BackendServer.ApiError with a status and a message.
 */
final class UsersEndpoints {

    static final String FILES_URL = BackendServer.NAMED_URL + "/files/";

    /** Names of the files this class writes under data/files (uploaded logos, QR codes). */
    private static final String GENERATED_PREFIX = "generated_";

    /**
     * Programs made from meetings for the own schedule get these ids plus the meeting's id (their
     * localizations the program's id * 10 + language index).
     */
    private static final int MEETING_PROGRAM_IDS = 1000000;

    /** The profile columns of MMUsers that a user sets in the registration form. */
    private static final String[] PROFILE_FIELDS = {"first_name", "name_insertion", "last_name", "full_name",
            "title", "company", "position", "address", "phone", "web_site", "sector", "expertise", "about", "hidden"};

    /**
     * Local row ids of the users' tag relations start here (plus user id * 1000 + order), past those
     * of the content's rows, which the app keeps in the same table.
     */
    private static final int RELATION_IDS = 620000000;

    /** The MMUsers column of each network's profile url. */
    private static final Map<String, String> NETWORK_COLUMNS = new HashMap<>();

    static {
        NETWORK_COLUMNS.put("LINKEDIN", "linkedInUrl");
        NETWORK_COLUMNS.put("FACEBOOK", "facebookUrl");
        NETWORK_COLUMNS.put("TWITTER", "twitterUrl");
        NETWORK_COLUMNS.put("GOOGLE", "googlePlusUrl");
    }

    private UsersEndpoints() {
    }

    static void register(BackendServer server) {
        Store store = server.getStore();
        server.register("/Login", request -> login(store, request.body));
        server.register("/CheckGenericCode", request -> {
            if (store.first("_GenericCodes", "code", request.body.optString("code").trim()) == null) {
                throw new BackendServer.ApiError(404, 404, "This code is not valid.");
            }
            return new JSONObject().put("ok", true);
        });
        server.register("/GetUsers", request -> getUsers(store, request.body));
        server.register("/GetUsersInEvent", request -> {
            JSONArray ids = new JSONArray();
            for (JSONObject row : store.find("_EventUsers", "code", request.body.optString("code"))) {
                ids.put(row.getInt("user_id"));
            }
            return new JSONObject().put("user_ids", ids);
        });
        server.register("/RegisterUser", request -> registerUser(store, request.body));
        server.register("/UpdateUser", request -> updateUser(store, request.body));
        server.register("/password/update", request -> changePassword(store, request.body));
        server.register("/LinkAccount", request -> linkAccount(store, request.body));
        server.register("/GetChats", request -> getChats(store, request.body));
        server.register("/SendChat", request -> sendChat(store, request.body));
        server.register("/GetInvitations", request -> getInvitations(store, request.body));
        server.register("/SendInvite", request -> sendInvite(store, request.body));
        server.register("/ReviewInvite", request -> reviewInvite(store, request.body));
        server.register("/GetMeetings", request -> getMeetings(store, request.body));
        server.register("/GetMeetingsNotAvailable", request -> {
            user(store, request.body);
            int other = request.body.optInt("other_user_id");
            JSONArray rows = new JSONArray();
            for (String[] span : busy(store, other)) {
                rows.put(new JSONObject().put("userId", other).put("startTime", span[0]).put("endTime", span[1]));
            }
            return new JSONObject().put("tables", new JSONObject().put("MeetingNotAvailable", rows));
        });
        server.register("/GetUserRatings", request -> getUserRatings(store, request.body));
        server.register("/UploadSuggestions", request -> uploadSuggestions(store, request.body));
        server.register("/GetUserMatches", request -> {
            List<JSONObject> users = matches(store, user(store, request.body));
            JSONArray ids = new JSONArray();
            for (JSONObject user : users) {
                ids.put(user.getInt("_id"));
            }
            return new JSONObject().put("user_ids", ids).put("tables", usersTables(store, users));
        });
        server.register("/GetUserQRCode", request -> getQRCode(store, request.body));
        server.register("/SendEmail", request -> sendEmail(store, request.body));
    }

    /* Accounts and profiles */

    /**
     * The user the body names (user_id) when its token is that account's token; else 401.
     */
    private static int user(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        JSONObject account = store.first("_Accounts", "user_id", body.optInt("user_id", -1));
        if (account == null || !account.optString("token").equals(body.optString("token"))) {
            throw new BackendServer.ApiError(401, 401, "Please log in again.");
        }
        return account.getInt("user_id");
    }

    private static JSONObject login(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        JSONObject account = store.first("_Accounts", "email", body.optString("email").trim().toLowerCase());
        if (account == null || !account.optString("password").equals(body.optString("password"))) {
            throw new BackendServer.ApiError(401, 401, "The e-mail address or password is not correct.");
        }
        int id = account.getInt("user_id");
        return new JSONObject().put("user_id", id).put("token", account.getString("token"))
                .put("tables", usersTables(store, store.find("MMUsers", "_id", id)));
    }

    /**
     * Users changed since the client's version, with their tags and images, and those deleted.
     */
    private static JSONObject getUsers(Store store, JSONObject body) throws JSONException {
        int since = body.optInt("version");
        JSONArray changed = store.changedSince(since).optJSONArray("MMUsers");
        List<JSONObject> users = new ArrayList<>();
        for (int i = 0; changed != null && i < changed.length(); i++) {
            users.add(changed.getJSONObject(i));
        }
        JSONArray deleted = store.deletedSince(since).optJSONArray("MMUsers");
        return new JSONObject().put("version", store.version()).put("tables", usersTables(store, users))
                .put("deleted", new JSONObject().put("MMUsers", deleted == null ? new JSONArray() : deleted));
    }

    private static JSONObject registerUser(Store store, JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase();
        if (email.isEmpty() || body.optString("password").isEmpty()) {
            throw new BackendServer.ApiError(400, 400, "Please fill in an e-mail address and a password.");
        }
        if (store.first("_Accounts", "email", email) != null) {
            throw new BackendServer.ApiError(409, 409, "There is already an account with this e-mail address.");
        }
        int id = store.nextId("MMUsers");
        String token = UUID.randomUUID().toString();
        store.put("_Accounts", new JSONObject().put("email", email).put("password", body.getString("password"))
                .put("user_id", id).put("token", token));
        // every profile column, empty where the form sends none
        JSONObject user = new JSONObject().put("_id", id).put("location", "").put("expertiseShort", "").put("industry", "");
        for (String field : PROFILE_FIELDS) {
            user.put(field, "");
        }
        user = saveProfile(store, user.put("hidden", false).put("hasEmail", true).put("favorite", false), body);
        return new JSONObject().put("user_id", id).put("token", token).put("tables", usersTables(store, list(user)));
    }

    private static JSONObject updateUser(Store store, JSONObject body) throws Exception {
        JSONObject user = store.first("MMUsers", "_id", user(store, body));
        return new JSONObject().put("tables", usersTables(store, list(saveProfile(store, user, body))));
    }

    /**
     * Takes the form's fields, logo (base64 "image", or "remove_image") and tags into the user's
     * row and stores it.
     */
    private static JSONObject saveProfile(Store store, JSONObject user, JSONObject body) throws Exception {
        for (String field : PROFILE_FIELDS) {
            if (body.has(field)) {
                user.put(field, body.get(field));
            }
        }
        if (body.has("address")) {
            user.put("location", body.get("address"));
        }
        if (body.has("expertise")) {
            user.put("expertiseShort", body.get("expertise"));
        }
        int id = user.getInt("_id");
        if (body.has("image")) {
            int imageId = newImageId(store);
            String name = GENERATED_PREFIX + "user_" + id + "_" + imageId + ".png";
            Files.write(generatedFile(store, name).toPath(), Base64.getMimeDecoder().decode(body.getString("image")));
            store.put("images", new JSONObject().put("_id", imageId).put("url", FILES_URL + name));
            user.put("image", imageId);
        } else if (body.optBoolean("remove_image")) {
            user.remove("image");
        }
        JSONArray tags = body.optJSONArray("tags");
        if (tags != null) {
            for (JSONObject tag : store.find("_UserTags", "user_id", id)) {
                store.delete("_UserTags", tag);
            }
            for (int i = 0; i < tags.length(); i++) {
                store.put("_UserTags", new JSONObject().put("user_id", id).put("tag_id", tags.getInt(i)));
            }
        }
        return store.put("MMUsers", user);
    }

    private static JSONObject changePassword(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        JSONObject account = store.first("_Accounts", "user_id", user(store, body));
        if (!account.optString("password").equals(body.optString("old_password"))) {
            throw new BackendServer.ApiError(403, 403, "The old password is not correct.");
        }
        if (body.optString("new_password").isEmpty()) {
            throw new BackendServer.ApiError(400, 400, "Please fill in a new password.");
        }
        // rows without an _id are keyed by their values: the changed one replaces the old
        store.delete("_Accounts", account);
        store.put("_Accounts", new JSONObject(account.toString()).put("password", body.getString("new_password")));
        return new JSONObject().put("ok", true);
    }

    /**
     * Links a network's profile (found by the token of its sign-in in _SocialProfiles) to the
     * user's row, with rewrite also its name, company and position; unlinks one, or with RESET all.
     */
    private static JSONObject linkAccount(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        JSONObject user = store.first("MMUsers", "_id", user(store, body));
        String network = body.optString("network");
        if ("RESET".equals(network)) {
            for (String column : NETWORK_COLUMNS.values()) {
                user.remove(column);
            }
        } else if (!NETWORK_COLUMNS.containsKey(network)) {
            throw new BackendServer.ApiError(400, 400, "There is no account to link.");
        } else if (body.optBoolean("link")) {
            JSONObject profile = null;
            for (JSONObject row : store.find("_SocialProfiles", "access_token", body.optString("access_token"))) {
                if (network.equals(row.optString("network"))) {
                    profile = row;
                }
            }
            if (profile == null) {
                throw new BackendServer.ApiError(404, 404, "The account could not be verified.");
            }
            user.put(NETWORK_COLUMNS.get(network), profile.getString("url"));
            if (body.optBoolean("rewrite")) {
                for (String field : new String[]{"first_name", "last_name", "company", "position"}) {
                    if (profile.has(field)) {
                        user.put(field, profile.get(field));
                    }
                }
                user.put("full_name", (user.optString("first_name") + " " + user.optString("last_name")).trim());
            }
        } else {
            user.remove(NETWORK_COLUMNS.get(network));
        }
        return new JSONObject().put("tables", usersTables(store, list(store.put("MMUsers", user))));
    }

    /**
     * Users' rows with their profile tags (TagsRelations of action type 62) and the images they name.
     */
    private static JSONObject usersTables(Store store, List<JSONObject> users) throws JSONException {
        JSONArray relations = new JSONArray();
        JSONArray images = new JSONArray();
        for (JSONObject user : users) {
            List<JSONObject> tags = store.find("_UserTags", "user_id", user.getInt("_id"));
            for (int i = 0; i < tags.size(); i++) {
                relations.put(new JSONObject().put("generatedId", RELATION_IDS + user.getInt("_id") * 1000 + i)
                        .put("tagId", tags.get(i).getInt("tag_id"))
                        .put("itemId", user.getInt("_id")).put("actionType", 62).put("ord", i));
            }
            JSONObject image = store.first("images", "_id", user.optInt("image", -1));
            if (image != null) {
                images.put(image);
            }
        }
        return new JSONObject().put("MMUsers", new JSONArray(users)).put("TagsRelations", relations).put("images", images);
    }

    /* Chat */

    private static JSONObject getChats(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        int id = user(store, body);
        int lastId = body.optInt("last_id");
        JSONArray messages = new JSONArray();
        for (JSONObject chat : store.rows("_Chats")) {
            if ((chat.getInt("author_id") == id || chat.getInt("recipient_id") == id) && chat.getInt("_id") > lastId) {
                messages.put(new JSONObject(chat.toString()).put("already_read", false));
            }
        }
        return new JSONObject().put("tables", new JSONObject().put("MMChatModel", messages));
    }

    private static JSONObject sendChat(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        int id = user(store, body);
        if (store.first("MMUsers", "_id", body.optInt("recipient_id")) == null) {
            throw new BackendServer.ApiError(404, 404, "This user does not exist.");
        }
        if (body.optString("text").trim().isEmpty()) {
            throw new BackendServer.ApiError(400, 400, "The message is empty.");
        }
        JSONObject chat = store.put("_Chats", new JSONObject().put("_id", store.nextId("_Chats")).put("author_id", id)
                .put("recipient_id", body.getInt("recipient_id")).put("text", body.getString("text"))
                .put("created", System.currentTimeMillis()));
        return new JSONObject().put("_id", chat.getInt("_id"));
    }

    /* Invitations and meetings: _Meetings rows (author_id, title, description, startTime, endTime,
       locationId), one _Invitations row (meeting_id, invitee_id, state) per invitee. */

    private static JSONObject getInvitations(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        int id = user(store, body);
        JSONArray invitations = new JSONArray();
        JSONArray meetings = new JSONArray();
        for (JSONObject invitation : store.find("_Invitations", "invitee_id", id)) {
            JSONObject meeting = store.first("_Meetings", "_id", invitation.getInt("meeting_id"));
            invitations.put(new JSONObject().put("_id", invitation.getInt("_id")).put("meetingId", meeting.getInt("_id"))
                    .put("authorId", meeting.getInt("author_id")).put("state", invitation.getString("state"))
                    .put("description", meeting.optString("description")).put("is_new", true));
            meetings.put(meetingRow(store, meeting, id));
        }
        return new JSONObject().put("tables", new JSONObject().put("Invitations", invitations).put("Meetings", meetings));
    }

    private static JSONObject sendInvite(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        int id = user(store, body);
        String from = sqlTime(body.optString("from"));
        String till = sqlTime(body.optString("till"));
        if (from.compareTo(till) >= 0) {
            throw new BackendServer.ApiError(400, 400, "The meeting must end after it starts.");
        }
        JSONArray invitees = body.optJSONArray("invitees");
        if (invitees == null || invitees.length() == 0) {
            throw new BackendServer.ApiError(400, 400, "Nobody is invited.");
        }
        for (int i = 0; i < invitees.length(); i++) {
            JSONObject invitee = store.first("MMUsers", "_id", invitees.getInt(i));
            if (invitee == null || invitee.getInt("_id") == id) {
                throw new BackendServer.ApiError(404, 404, "This user cannot be invited.");
            }
            for (String[] span : busy(store, invitee.getInt("_id"))) {
                if (from.compareTo(span[1]) < 0 && span[0].compareTo(till) < 0) {
                    throw new BackendServer.ApiError(409, 409, name(invitee) + " is not available at this time.");
                }
            }
        }
        JSONObject meeting = store.put("_Meetings", new JSONObject().put("_id", store.nextId("_Meetings"))
                .put("author_id", id).put("title", body.opt("title")).put("description", body.optString("description"))
                .put("startTime", from).put("endTime", till).put("locationId", body.optInt("location_id", -1)));
        for (int i = 0; i < invitees.length(); i++) {
            store.put("_Invitations", new JSONObject().put("_id", store.nextId("_Invitations"))
                    .put("meeting_id", meeting.getInt("_id")).put("invitee_id", invitees.getInt(i)).put("state", "UNKNOWN"));
        }
        return new JSONObject().put("meeting_id", meeting.getInt("_id"));
    }

    private static JSONObject reviewInvite(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        int id = user(store, body);
        JSONObject invitation = store.first("_Invitations", "_id", body.optInt("invitation_id"));
        if (invitation == null || invitation.getInt("invitee_id") != id) {
            throw new BackendServer.ApiError(404, 404, "This invitation does not exist.");
        }
        store.put("_Invitations", invitation.put("state", body.optBoolean("accept") ? "ACCEPTED" : "DECLINED"));
        return new JSONObject().put("ok", true);
    }

    /**
     * The user's meetings (organised or invited to) and, for the own schedule, a favourite private
     * program per meeting with its state (the own answer, or for the organiser ACCEPTED once
     * someone accepted, DECLINED when all declined) and a title in each of the given languages.
     */
    private static JSONObject getMeetings(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        int id = user(store, body);
        JSONArray languages = body.optJSONArray("languages");
        JSONArray meetings = new JSONArray();
        JSONArray programs = new JSONArray();
        JSONArray localizations = new JSONArray();
        for (JSONObject meeting : store.rows("_Meetings")) {
            String state = null;
            List<JSONObject> invitations = store.find("_Invitations", "meeting_id", meeting.getInt("_id"));
            if (meeting.getInt("author_id") == id) {
                boolean accepted = false;
                boolean declined = true;
                for (JSONObject invitation : invitations) {
                    accepted |= "ACCEPTED".equals(invitation.getString("state"));
                    declined &= "DECLINED".equals(invitation.getString("state"));
                }
                state = accepted ? "ACCEPTED" : declined ? "DECLINED" : "UNKNOWN";
            }
            for (JSONObject invitation : invitations) {
                if (invitation.getInt("invitee_id") == id) {
                    state = invitation.getString("state");
                }
            }
            if (state == null) {
                continue;
            }
            JSONObject row = meetingRow(store, meeting, id);
            meetings.put(row);
            int programId = MEETING_PROGRAM_IDS + meeting.getInt("_id");
            JSONObject program = new JSONObject().put("_id", programId).put("eventId", 0)
                    .put("startTime", row.get("startTime")).put("endTime", row.get("endTime"))
                    .put("private", true).put("usedForMeetings", true).put("meeting_state", state)
                    .put("favorite", true).put("general", false).put("sessionsEnabled", false)
                    .put("moreInfoOption", false).put("moreInfoOptionON", false).put("ratingEnabled", false);
            if (meeting.optInt("locationId", -1) != -1) {
                program.put("locationId", meeting.getInt("locationId"));
            }
            programs.put(program);
            for (int i = 0; languages != null && i < languages.length(); i++) {
                localizations.put(new JSONObject().put("generatedId", programId * 10 + i)
                        .put("owner", programId).put("language", languages.getString(i))
                        .put("localizedProgramsTitle", row.getString("title"))
                        .put("localizedProgramsBriefDescription", meeting.optString("description"))
                        .put("localizedProgramsFullDescription", meeting.optString("description")));
            }
        }
        return new JSONObject().put("tables", new JSONObject().put("Meetings", meetings).put("Programs", programs)
                .put("ProgramLocalization", localizations));
    }

    /**
     * A meeting as the app keeps it; without a title of its own it is named after the other people.
     */
    private static JSONObject meetingRow(Store store, JSONObject meeting, int viewer) throws JSONException {
        String title = meeting.optString("title");
        if (meeting.isNull("title") || title.isEmpty()) {
            List<String> names = new ArrayList<>();
            if (meeting.getInt("author_id") != viewer) {
                names.add(name(store.first("MMUsers", "_id", meeting.getInt("author_id"))));
            } else {
                for (JSONObject invitation : store.find("_Invitations", "meeting_id", meeting.getInt("_id"))) {
                    names.add(name(store.first("MMUsers", "_id", invitation.getInt("invitee_id"))));
                }
            }
            title = "Meeting with " + String.join(", ", names);
        }
        return new JSONObject().put("_id", meeting.getInt("_id")).put("title", title)
                .put("startTime", meeting.getString("startTime")).put("endTime", meeting.getString("endTime"))
                .put("locationId", meeting.optInt("locationId", -1));
    }

    /**
     * The time spans in which a user cannot meet: the own _NotAvailable ones, the meetings the user
     * accepted and those the user organised that not everybody declined ({start, end}).
     */
    private static List<String[]> busy(Store store, int userId) throws JSONException {
        List<String[]> spans = new ArrayList<>();
        for (JSONObject row : store.find("_NotAvailable", "user_id", userId)) {
            spans.add(new String[]{row.getString("startTime"), row.getString("endTime")});
        }
        for (JSONObject meeting : store.rows("_Meetings")) {
            boolean taken = false;
            for (JSONObject invitation : store.find("_Invitations", "meeting_id", meeting.getInt("_id"))) {
                String state = invitation.getString("state");
                taken |= meeting.getInt("author_id") == userId ? !"DECLINED".equals(state)
                        : invitation.getInt("invitee_id") == userId && "ACCEPTED".equals(state);
            }
            if (taken) {
                spans.add(new String[]{meeting.getString("startTime"), meeting.getString("endTime")});
            }
        }
        return spans;
    }

    /**
     * A time as the app's rows keep it ("yyyy-MM-dd HH:mm:ss.000000").
     */
    private static String sqlTime(String time) throws BackendServer.ApiError {
        if (!time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(\\.\\d+)?")) {
            throw new BackendServer.ApiError(400, 400, "The time is not valid.");
        }
        return time.length() == 19 ? time + ".000000" : time;
    }

    /* Suggest and Swipe: _Likes rows (user_id, other_user, status 1 liked / 2 disliked) */

    /**
     * How well each other visible user fits the user: the share of their interests (profile tags,
     * sectors, expertise) that they have in common, 0 to 100.
     */
    private static JSONObject getUserRatings(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        int id = user(store, body);
        Set<String> mine = interests(store, store.first("MMUsers", "_id", id));
        JSONArray ratings = new JSONArray();
        for (JSONObject other : store.rows("MMUsers")) {
            if (other.getInt("_id") != id && !other.optBoolean("hidden")) {
                Set<String> theirs = interests(store, other);
                Set<String> common = new HashSet<>(mine);
                common.retainAll(theirs);
                Set<String> all = new HashSet<>(mine);
                all.addAll(theirs);
                ratings.put(new JSONObject().put("user_id", other.getInt("_id"))
                        .put("rating", all.isEmpty() ? 0 : Math.round(100f * common.size() / all.size())));
            }
        }
        return new JSONObject().put("ratings", ratings);
    }

    private static Set<String> interests(Store store, JSONObject user) throws JSONException {
        Set<String> interests = new HashSet<>();
        for (JSONObject tag : store.find("_UserTags", "user_id", user.getInt("_id"))) {
            interests.add("tag:" + tag.getInt("tag_id"));
        }
        for (String column : new String[]{"sector", "expertiseShort"}) {
            for (String part : user.optString(column).split("\\+")) {
                if (!part.trim().isEmpty()) {
                    interests.add(column + ":" + part.trim().toLowerCase());
                }
            }
        }
        return interests;
    }

    private static JSONObject uploadSuggestions(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        int id = user(store, body);
        JSONArray choices = body.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject choice = choices.getJSONObject(i);
            JSONObject like = null;
            for (JSONObject row : store.find("_Likes", "user_id", id)) {
                if (row.getInt("other_user") == choice.getInt("user_id")) {
                    like = row;
                }
            }
            if (like == null) {
                like = new JSONObject().put("_id", store.nextId("_Likes")).put("user_id", id)
                        .put("other_user", choice.getInt("user_id"));
            }
            store.put("_Likes", like.put("status", choice.getInt("status")));
        }
        return new JSONObject().put("ok", true).put("matches", matches(store, id).size());
    }

    /**
     * The users that the user liked and that liked the user.
     */
    private static List<JSONObject> matches(Store store, int id) throws JSONException {
        List<JSONObject> users = new ArrayList<>();
        for (JSONObject like : store.find("_Likes", "user_id", id)) {
            if (like.getInt("status") == 1) {
                for (JSONObject back : store.find("_Likes", "user_id", like.getInt("other_user"))) {
                    JSONObject other = store.first("MMUsers", "_id", back.getInt("user_id"));
                    if (back.getInt("other_user") == id && back.getInt("status") == 1 && other != null) {
                        users.add(other);
                    }
                }
            }
        }
        return users;
    }

    /* QR codes and contact messages */

    /**
     * The user's QR code (a contact card with name and e-mail address), drawn once into a PNG.
     */
    private static JSONObject getQRCode(Store store, JSONObject body) throws Exception {
        int id = user(store, body);
        JSONObject code = store.first("_QRCodes", "user_id", id);
        if (code == null) {
            JSONObject account = store.first("_Accounts", "user_id", id);
            String card = "MECARD:N:" + name(store.first("MMUsers", "_id", id)) + ";EMAIL:" + account.optString("email") + ";;";
            int imageId = newImageId(store);
            String name = GENERATED_PREFIX + "qr_" + id + ".png";
            ImageIO.write(qrImage(card), "png", generatedFile(store, name));
            store.put("images", new JSONObject().put("_id", imageId).put("url", FILES_URL + name));
            code = store.put("_QRCodes", new JSONObject().put("_id", store.nextId("_QRCodes")).put("user_id", id)
                    .put("image_id", imageId));
        }
        JSONObject image = store.first("images", "_id", code.getInt("image_id"));
        return new JSONObject().put("image_id", image.getInt("_id")).put("url", image.getString("url"));
    }

    private static BufferedImage qrImage(String text) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }

    /**
     * Keeps a contact message to a speaker (4), participant (14) or user (62) that has an e-mail
     * address.
     */
    private static JSONObject sendEmail(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        String table = body.optInt("action_type") == 4 ? "Speakers" : body.optInt("action_type") == 14 ? "Participants"
                : body.optInt("action_type") == 62 ? "MMUsers" : null;
        JSONObject recipient = table == null ? null : store.first(table, "_id", body.optInt("item_id"));
        if (recipient == null) {
            throw new BackendServer.ApiError(404, 404, "There is nobody to send this message to.");
        }
        if (!recipient.optBoolean("hasEmail")) {
            throw new BackendServer.ApiError(400, 400, "This person cannot be reached by e-mail.");
        }
        if (body.optString("name").trim().isEmpty() || body.optString("email").trim().isEmpty()
                || body.optString("message").trim().isEmpty()) {
            throw new BackendServer.ApiError(400, 400, "Please fill in your name, e-mail address and message.");
        }
        JSONObject email = store.put("_Emails", new JSONObject().put("_id", store.nextId("_Emails")).put("table", table)
                .put("item_id", body.getInt("item_id")).put("name", body.getString("name"))
                .put("email", body.getString("email")).put("message", body.getString("message"))
                .put("sent", System.currentTimeMillis()));
        return new JSONObject().put("ok", true).put("id", email.getInt("_id"));
    }

    /* Shared parts */

    private static String name(JSONObject user) {
        return user == null ? "" : user.optString("full_name");
    }

    /**
     * A free image id, also past those of the user content's own images.
     */
    private static int newImageId(Store store) {
        return Math.max(store.nextId("images"), store.nextId("_Images"));
    }

    /**
     * A file this class writes, under data/files.
     */
    private static File generatedFile(Store store, String name) {
        File file = store.file(name);
        file.getParentFile().mkdirs();
        return file;
    }

    private static List<JSONObject> list(JSONObject row) {
        List<JSONObject> rows = new ArrayList<>();
        rows.add(row);
        return rows;
    }
}
