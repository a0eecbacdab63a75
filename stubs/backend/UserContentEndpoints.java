/*
 * Part of the backend stand-in: the user content endpoints (timeline, bucket lists, my content,
 * user galleries, teams, polls, ratings, interest flags and favourites). What users post is kept
 * in the server's own tables ("_" prefix, never sent by the diff); replies carry rows per app
 * table, computed for the asking user.
 */
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

final class UserContentEndpoints {

    /** Files are named under the backend's address as the app's code names it. */
    private static final String FILES_URL = BackendServer.NAMED_URL + "/files/";
    /** Names of the files that users upload; only these are ever deleted. */
    private static final String UPLOAD_PREFIX = "ugc_upload_";
    /** Dates as the app's database keeps them. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";
    private static final int USERS = 62, TIMELINE = 66, TEAMS = 76, IMAGES = 1007, LIKES = 1011;

    private final Store store;
    /** The last image id given out; never given twice, as the app keeps files by id and url. */
    private int imageId;

    private UserContentEndpoints(Store store) {
        this.store = store;
    }

    static void register(BackendServer server) {
        UserContentEndpoints e = new UserContentEndpoints(server.getStore());
        server.register("/GetTimeLineMessages", e::timeLineMessages);
        server.register("/GetTimeLineMessageDetails", e::timeLineMessageDetails);
        server.register("/SendTimeLineMessage", e::sendTimeLineMessage);
        server.register("/SendTimeLineReaction", e::sendTimeLineReaction);
        server.register("/SendTimeLineCheers", e::sendTimeLineCheers);
        server.register("/SendTimeLineFlag", e::sendTimeLineFlag);
        server.register("/DeleteTimeLineItem", e::deleteTimeLineItem);
        server.register("/GetBucketList", e::bucketList);
        server.register("/SendBucketGoal", e::sendBucketGoal);
        server.register("/DeleteBucketGoal", e::deleteBucketGoal);
        server.register("/GetMyContent", e::myContent);
        server.register("/AttachOrDeleteMyContent", e::attachOrDeleteMyContent);
        server.register("/GetMyGallery", e::myGallery);
        server.register("/UpdateAlbum", e::updateAlbum);
        server.register("/DeleteAlbum", e::deleteAlbum);
        server.register("/GetTeams", e::teams);
        server.register("/SendTeamLikes", e::sendTeamLikes);
        server.register("/CheckIfVoted", e::checkIfVoted);
        server.register("/SendVote", e::sendVote);
        server.register("/SendRatings", e::sendRatings);
        server.register("/SendScheduleRating", e::sendScheduleRating);
        server.register("/SendScheduleInterested", e::sendScheduleInterested);
        server.register("/GetFavoriteNews", e::favoriteNews);
        server.register("/GetFavoriteSchedules", e::favoriteSchedules);
    }

    /* Timeline: _TimeLineMessages rows hold the model's columns plus images, tags, cheered_by
       (ids) and changedAt; _Reactions rows hold the model's columns plus flagged_by. */

    private JSONObject timeLineMessages(Request request) throws JSONException {
        int user = userId(request);
        long since = request.body.optLong("since");
        Reply reply = new Reply();
        reply.tables("TimeLineMessages");
        for (JSONObject message : store.find("_TimeLineMessages", "eventId", request.body.optInt("event_id"))) {
            if (message.optLong("changedAt") > since) {
                addMessage(reply, message, user, false);
            }
        }
        reply.json.put("timestamp", System.currentTimeMillis());
        return reply.json;
    }

    private JSONObject timeLineMessageDetails(Request request) throws JSONException, ApiError {
        JSONObject message = existing("_TimeLineMessages", request.body.optInt("message_id"));
        if (message.optInt("eventId") != request.body.optInt("event_id")) {
            throw new ApiError(404, 404, "This message is not part of the event.");
        }
        Reply reply = new Reply();
        addMessage(reply, message, userId(request), true);
        return reply.json;
    }

    private JSONObject sendTimeLineMessage(Request request) throws JSONException, ApiError, IOException {
        int user = requireUser(request);
        JSONObject body = request.body;
        long now = System.currentTimeMillis();
        int id = body.optInt("id", -1);
        JSONObject message;
        if (id == -1) {
            message = new JSONObject().put("_id", store.nextId("_TimeLineMessages"))
                    .put("eventId", body.optInt("event_id")).put("user_id", user).put("postedAt", now)
                    .put("content_type", 0).put("is_flaged", false)
                    .put("images", new JSONArray()).put("cheered_by", new JSONArray());
        } else {
            message = own("_TimeLineMessages", id, user);
        }
        message.put("message", body.getString("message")).put("changedAt", now)
                .put("tags", body.has("tags") ? body.getJSONArray("tags") : new JSONArray());
        JSONArray images = body.optJSONArray("images");
        if (images != null) {
            JSONArray old = message.getJSONArray("images");
            for (int i = 0; i < old.length(); i++) {
                deleteImage(old.getInt(i));
            }
            JSONArray ids = new JSONArray();
            for (int i = 0; i < images.length(); i++) {
                ids.put(saveImage(images.getString(i)));
            }
            message.put("images", ids);
        }
        store.put("_TimeLineMessages", message);
        Reply reply = new Reply();
        addMessage(reply, message, user, true);
        return reply.json;
    }

    private JSONObject sendTimeLineReaction(Request request) throws JSONException, ApiError {
        int user = requireUser(request);
        JSONObject body = request.body;
        JSONObject message = existing("_TimeLineMessages", body.optInt("message_id"));
        long now = System.currentTimeMillis();
        int id = body.optInt("id", -1);
        JSONObject reaction;
        if (id == -1) {
            reaction = new JSONObject().put("_id", store.nextId("_Reactions")).put("user_id", user)
                    .put("parent_message_id", message.getInt("_id")).put("postedAt", now).put("is_flaged", false);
        } else {
            reaction = own("_Reactions", id, user);
        }
        reaction.put("message", body.getString("message"));
        store.put("_Reactions", reaction);
        store.put("_TimeLineMessages", message.put("changedAt", now));
        return new Reply().add("Reactions", reactionRow(reaction)).json;
    }

    private JSONObject sendTimeLineCheers(Request request) throws JSONException, ApiError {
        int user = requireUser(request);
        JSONObject message = existing("_TimeLineMessages", request.body.optInt("message_id"));
        JSONArray cheeredBy = new JSONArray();
        JSONArray old = message.getJSONArray("cheered_by");
        for (int i = 0; i < old.length(); i++) {
            if (old.getInt(i) != user) {
                cheeredBy.put(old.getInt(i));
            }
        }
        if (request.body.getBoolean("cheers")) {
            cheeredBy.put(user);
        }
        store.put("_TimeLineMessages", message.put("cheered_by", cheeredBy).put("changedAt", System.currentTimeMillis()));
        return new JSONObject().put("cheers_count", cheeredBy.length());
    }

    private JSONObject sendTimeLineFlag(Request request) throws JSONException, ApiError {
        int user = requireUser(request);
        String table = request.body.getBoolean("is_message") ? "_TimeLineMessages" : "_Reactions";
        JSONObject item = existing(table, request.body.optInt("id"));
        item.put("is_flaged", request.body.getBoolean("flag")).put("flagged_by", user);
        if (item.has("changedAt")) {
            item.put("changedAt", System.currentTimeMillis());
        }
        store.put(table, item);
        return new JSONObject().put("is_flaged", item.getBoolean("is_flaged"));
    }

    private JSONObject deleteTimeLineItem(Request request) throws JSONException, ApiError {
        int user = requireUser(request);
        int id = request.body.optInt("id");
        if (request.body.getBoolean("is_message")) {
            JSONObject message = own("_TimeLineMessages", id, user);
            for (JSONObject reaction : store.find("_Reactions", "parent_message_id", id)) {
                store.delete("_Reactions", reaction);
            }
            JSONArray images = message.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                deleteImage(images.getInt(i));
            }
            store.delete("_TimeLineMessages", message);
        } else {
            JSONObject reaction = own("_Reactions", id, user);
            store.delete("_Reactions", reaction);
            JSONObject message = store.first("_TimeLineMessages", "_id", reaction.optInt("parent_message_id"));
            if (message != null) {
                store.put("_TimeLineMessages", message.put("changedAt", System.currentTimeMillis()));
            }
        }
        return new JSONObject().put("deleted", id);
    }

    /** Adds a message as the user sees it, with its images and tags, and with details its cheers and reactions. */
    private void addMessage(Reply reply, JSONObject message, int user, boolean details) throws JSONException {
        int id = message.getInt("_id");
        JSONArray cheeredBy = message.getJSONArray("cheered_by");
        List<JSONObject> reactions = store.find("_Reactions", "parent_message_id", id);
        reply.add("TimeLineMessages", new JSONObject().put("_id", id)
                .put("eventId", message.optInt("eventId")).put("user_id", message.optInt("user_id"))
                .put("message", message.optString("message")).put("postedAt", message.optLong("postedAt"))
                .put("content_type", message.optInt("content_type")).put("content_data", message.opt("content_data"))
                .put("is_flaged", message.optBoolean("is_flaged")).put("cheers", contains(cheeredBy, user))
                .put("cheers_count", cheeredBy.length()).put("reactions", reactions.size()));
        JSONArray images = message.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            addImage(reply, id, TIMELINE, images.getInt(i), i);
        }
        JSONArray tags = message.getJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            reply.add("TagsRelations", new JSONObject().put("tagId", tags.getInt(i)).put("itemId", id)
                    .put("actionType", TIMELINE).put("ord", i));
        }
        if (details) {
            reply.tables("Reactions");
            for (int i = 0; i < cheeredBy.length(); i++) {
                reply.add("ItemRelations", relation(id, LIKES, cheeredBy.getInt(i), USERS, i));
            }
            for (JSONObject reaction : reactions) {
                reply.add("Reactions", reactionRow(reaction));
            }
        }
    }

    private static JSONObject reactionRow(JSONObject reaction) throws JSONException {
        return new JSONObject().put("_id", reaction.getInt("_id")).put("user_id", reaction.optInt("user_id"))
                .put("parent_message_id", reaction.optInt("parent_message_id"))
                .put("message", reaction.optString("message")).put("postedAt", reaction.optLong("postedAt"))
                .put("is_flaged", reaction.optBoolean("is_flaged"));
    }

    /* Bucket lists: _Buckets rows hold the model's columns; a user's goals by user_id, a device
       user's (not logged in) by userToken with user_id 0. */

    private JSONObject bucketList(Request request) throws JSONException, ApiError {
        int owner = request.body.optInt("owner_id", -1);
        int user = userId(request);
        List<JSONObject> buckets = owner > 0 ? store.find("_Buckets", "user_id", owner)
                : deviceBuckets(token(request));
        Reply reply = new Reply();
        reply.tables("Buckets");
        for (JSONObject bucket : buckets) {
            // others see only the goals that are not private
            if (owner <= 0 || owner == user || !bucket.optBoolean("isPrivate")) {
                reply.add("Buckets", bucketRow(bucket));
                addImage(reply, 0, 0, bucket.optInt("image"), 0);
            }
        }
        return reply.json;
    }

    private JSONObject sendBucketGoal(Request request) throws JSONException, ApiError, IOException {
        JSONObject body = request.body;
        int user = userId(request);
        int id = body.optInt("id", -1);
        JSONObject bucket;
        if (id == -1) {
            bucket = new JSONObject().put("_id", store.nextId("_Buckets"))
                    .put("user_id", Math.max(user, 0)).put("userToken", token(request));
        } else {
            bucket = ownBucket(request, id);
        }
        JSONObject fields = body.getJSONObject("bucket");
        int status = fields.optInt("status");
        boolean completed = status >= 100;
        bucket.put("title", fields.getString("title")).put("description", fields.optString("description"))
                .put("status", status).put("priority", fields.optInt("priority"))
                .put("isPrivate", fields.optBoolean("isPrivate")).put("dueDate", fields.opt("dueDate"));
        if (!completed) {
            bucket.remove("achievedDate");
        } else if (!bucket.optBoolean("isCompleted")) {
            bucket.put("achievedDate", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        }
        bucket.put("isCompleted", completed);
        if (body.has("image") || body.optBoolean("remove_image")) {
            deleteImage(bucket.optInt("image"));
            bucket.remove("image");
            if (body.has("image")) {
                bucket.put("image", saveImage(body.getString("image")));
            }
        }
        store.put("_Buckets", bucket);
        Reply reply = new Reply().add("Buckets", bucketRow(bucket));
        addImage(reply, 0, 0, bucket.optInt("image"), 0);
        return reply.json;
    }

    private JSONObject deleteBucketGoal(Request request) throws JSONException, ApiError {
        JSONObject bucket = ownBucket(request, request.body.optInt("id"));
        deleteImage(bucket.optInt("image"));
        store.delete("_Buckets", bucket);
        return new JSONObject().put("deleted", bucket.getInt("_id"));
    }

    /** A goal as the app keeps it; the device token only goes with goals of a device user. */
    private static JSONObject bucketRow(JSONObject bucket) throws JSONException {
        JSONObject row = new JSONObject(bucket.toString());
        if (row.optInt("user_id") != 0) {
            row.remove("userToken");
        }
        return row;
    }

    private List<JSONObject> deviceBuckets(String token) {
        List<JSONObject> buckets = new ArrayList<>();
        for (JSONObject bucket : store.find("_Buckets", "userToken", token)) {
            if (bucket.optInt("user_id") == 0) {
                buckets.add(bucket);
            }
        }
        return buckets;
    }

    private JSONObject ownBucket(Request request, int id) throws ApiError {
        JSONObject bucket = existing("_Buckets", id);
        int user = userId(request);
        boolean own = user > 0 ? bucket.optInt("user_id") == user
                : bucket.optInt("user_id") == 0 && token(request).equals(bucket.optString("userToken"));
        if (!own) {
            throw new ApiError(403, 403, "This goal belongs to someone else.");
        }
        return bucket;
    }

    /* My content: _MyContentLinks rows (user_id, content_id) link a user to MyContent items. */

    private JSONObject myContent(Request request) throws JSONException, ApiError {
        return contentIds(requireUser(request));
    }

    private JSONObject attachOrDeleteMyContent(Request request) throws JSONException, ApiError {
        int user = requireUser(request);
        int contentId = existing("MyContent", request.body.optInt("content_id")).getInt("_id");
        List<JSONObject> links = new ArrayList<>();
        for (JSONObject link : store.find("_MyContentLinks", "user_id", user)) {
            if (link.optInt("content_id") == contentId) {
                links.add(link);
            }
        }
        if (!request.body.getBoolean("attach")) {
            for (JSONObject link : links) {
                store.delete("_MyContentLinks", link);
            }
        } else if (links.isEmpty()) {
            store.put("_MyContentLinks", new JSONObject().put("_id", store.nextId("_MyContentLinks"))
                    .put("user_id", user).put("content_id", contentId));
        }
        return contentIds(user);
    }

    private JSONObject contentIds(int user) throws JSONException {
        JSONArray ids = new JSONArray();
        for (JSONObject link : store.find("_MyContentLinks", "user_id", user)) {
            ids.put(link.getInt("content_id"));
        }
        return new JSONObject().put("content_ids", ids);
    }

    /* User galleries: _UsersAlbums (_id, user_id, title) and _UserContent (_id, user_id,
       album_id, url) rows. */

    private JSONObject myGallery(Request request) throws JSONException, ApiError {
        int user = requireUser(request);
        Reply reply = new Reply();
        reply.tables("UsersAlbums");
        reply.tables("UserContent");
        for (JSONObject album : store.find("_UsersAlbums", "user_id", user)) {
            reply.add("UsersAlbums", album);
        }
        for (JSONObject content : store.find("_UserContent", "user_id", user)) {
            reply.add("UserContent", content);
        }
        return reply.json;
    }

    private JSONObject updateAlbum(Request request) throws JSONException, ApiError, IOException {
        int user = requireUser(request);
        JSONObject album = own("_UsersAlbums", request.body.optInt("album_id"), user);
        String title = request.body.optString("title");
        if (!title.isEmpty()) {
            album.put("title", title);
        }
        store.put("_UsersAlbums", album);
        JSONArray images = request.body.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            int id = store.nextId("_UserContent");
            store.put("_UserContent", new JSONObject().put("_id", id).put("user_id", user)
                    .put("album_id", album.getInt("_id")).put("url", saveFile(UPLOAD_PREFIX + "content_" + nextImageId(), images.getString(i))));
        }
        Reply reply = new Reply().add("UsersAlbums", album);
        reply.tables("UserContent");
        for (JSONObject content : store.find("_UserContent", "album_id", album.getInt("_id"))) {
            reply.add("UserContent", content);
        }
        return reply.json;
    }

    private JSONObject deleteAlbum(Request request) throws JSONException, ApiError {
        int user = requireUser(request);
        JSONObject album = own("_UsersAlbums", request.body.optInt("album_id"), user);
        JSONArray contentIds = new JSONArray();
        for (JSONObject content : store.find("_UserContent", "album_id", album.getInt("_id"))) {
            deleteFile(content.optString("url"));
            store.delete("_UserContent", content);
            contentIds.put(content.getInt("_id"));
        }
        store.delete("_UsersAlbums", album);
        return new JSONObject().put("deleted", new JSONObject()
                .put("UsersAlbums", new JSONArray().put(album.getInt("_id"))).put("UserContent", contentIds));
    }

    /* Teams: _Teams rows (_id, sequence, image, liked_by) and their texts in _TeamLocalizations
       (rows of the app's Localizations). */

    private JSONObject teams(Request request) throws JSONException {
        int user = userId(request);
        Reply reply = new Reply();
        reply.tables("Teams");
        for (JSONObject team : store.rows("_Teams")) {
            int id = team.getInt("_id");
            JSONArray likedBy = team.getJSONArray("liked_by");
            reply.add("Teams", new JSONObject().put("_id", id).put("sequence", team.optInt("sequence"))
                    .put("likes", likedBy.length()).put("favorite", contains(likedBy, user)));
            for (JSONObject text : store.find("_TeamLocalizations", "itemId", id)) {
                reply.add("Localizations", text);
            }
            addImage(reply, id, TEAMS, team.optInt("image"), 0);
        }
        return reply.json;
    }

    private JSONObject sendTeamLikes(Request request) throws JSONException, ApiError {
        int user = requireUser(request);
        JSONArray liked = request.body.getJSONArray("team_ids");
        for (JSONObject team : store.rows("_Teams")) {
            JSONArray likedBy = new JSONArray();
            JSONArray old = team.getJSONArray("liked_by");
            for (int i = 0; i < old.length(); i++) {
                if (old.getInt(i) != user) {
                    likedBy.put(old.getInt(i));
                }
            }
            if (contains(liked, team.getInt("_id"))) {
                likedBy.put(user);
            }
            store.put("_Teams", team.put("liked_by", likedBy));
        }
        return teams(request);
    }

    /* Polls (content tables Polls and PollAnswers): _Votes rows (poll_id, answer_id, voter). */

    private JSONObject checkIfVoted(Request request) throws JSONException, ApiError {
        JSONObject vote = vote(voter(request), existing("Polls", request.body.optInt("poll_id")).getInt("_id"));
        return new JSONObject().put("voted", vote != null).put("answer_id", vote == null ? -1 : vote.getInt("answer_id"));
    }

    private JSONObject sendVote(Request request) throws JSONException, ApiError {
        String voter = voter(request);
        JSONObject poll = existing("Polls", request.body.optInt("poll_id"));
        JSONObject answer = existing("PollAnswers", request.body.optInt("answer_id"));
        if (answer.optInt("poll") != poll.getInt("_id")) {
            throw new ApiError(404, 404, "This answer is not part of the poll.");
        }
        // compared to the minute, as the app compares them
        String now = new SimpleDateFormat(DATE_FORMAT).format(new Date()).substring(0, 16);
        if (now.compareTo(poll.getString("startDate").substring(0, 16)) < 0
                || now.compareTo(poll.getString("endDate").substring(0, 16)) > 0) {
            throw new ApiError(403, 403, "This poll is not open for votes.");
        }
        if (vote(voter, poll.getInt("_id")) != null) {
            throw new ApiError(409, 409, "You have already voted in this poll.");
        }
        store.put("_Votes", new JSONObject().put("_id", store.nextId("_Votes")).put("poll_id", poll.getInt("_id"))
                .put("answer_id", answer.getInt("_id")).put("voter", voter));
        return new JSONObject().put("voted", true).put("answer_id", answer.getInt("_id"));
    }

    private JSONObject vote(String voter, int pollId) {
        for (JSONObject vote : store.find("_Votes", "poll_id", pollId)) {
            if (voter.equals(vote.optString("voter"))) {
                return vote;
            }
        }
        return null;
    }

    /* Ratings and schedule flags: _Ratings, _ScheduleRatings, _ScheduleInterest rows by voter;
       favourites kept for users in _FavoriteNews and _FavoriteSchedules. */

    private JSONObject sendRatings(Request request) throws JSONException, ApiError {
        String voter = voter(request);
        JSONObject body = request.body;
        JSONArray ratings = body.getJSONArray("ratings");
        for (int i = 0; i < ratings.length(); i++) {
            JSONObject rating = ratings.getJSONObject(i);
            for (JSONObject old : store.find("_Ratings", "voter", voter)) {
                if (old.optInt("item_id") == body.optInt("item_id") && old.optInt("action_type") == body.optInt("action_type")
                        && old.optInt("rating_id") == rating.optInt("rating_id")) {
                    store.delete("_Ratings", old);
                }
            }
            store.put("_Ratings", new JSONObject().put("_id", store.nextId("_Ratings")).put("voter", voter)
                    .put("item_id", body.optInt("item_id")).put("action_type", body.optInt("action_type"))
                    .put("rating_id", rating.optInt("rating_id")).put("rating", rating.optInt("rating"))
                    .put("message", body.optString("message")));
        }
        return new JSONObject().put("saved", ratings.length());
    }

    private JSONObject sendScheduleRating(Request request) throws JSONException, ApiError {
        String voter = voter(request);
        int programId = request.body.optInt("program_id");
        for (JSONObject old : store.find("_ScheduleRatings", "voter", voter)) {
            if (old.optInt("program_id") == programId) {
                store.delete("_ScheduleRatings", old);
            }
        }
        store.put("_ScheduleRatings", new JSONObject().put("_id", store.nextId("_ScheduleRatings")).put("voter", voter)
                .put("program_id", programId).put("rating", request.body.optInt("rating"))
                .put("comment", request.body.optString("comment")));
        return new JSONObject().put("rating", request.body.optInt("rating"));
    }

    private JSONObject sendScheduleInterested(Request request) throws JSONException, ApiError {
        String voter = voter(request);
        int programId = request.body.optInt("program_id");
        for (JSONObject old : store.find("_ScheduleInterest", "voter", voter)) {
            if (old.optInt("program_id") == programId) {
                store.delete("_ScheduleInterest", old);
            }
        }
        if (request.body.getBoolean("interested")) {
            store.put("_ScheduleInterest", new JSONObject().put("_id", store.nextId("_ScheduleInterest"))
                    .put("voter", voter).put("program_id", programId));
        }
        return new JSONObject().put("interested", request.body.getBoolean("interested"));
    }

    private JSONObject favoriteNews(Request request) throws JSONException, ApiError {
        JSONArray ids = new JSONArray();
        for (JSONObject favorite : store.find("_FavoriteNews", "user_id", requireUser(request))) {
            ids.put(favorite.getInt("news_id"));
        }
        return new JSONObject().put("news_ids", ids);
    }

    private JSONObject favoriteSchedules(Request request) throws JSONException, ApiError {
        int user = requireUser(request);
        JSONArray favorites = new JSONArray();
        for (JSONObject favorite : store.find("_FavoriteSchedules", "user_id", user)) {
            favorites.put(favorite.getInt("program_id"));
        }
        JSONArray interested = new JSONArray();
        for (JSONObject interest : store.find("_ScheduleInterest", "voter", "user:" + user)) {
            interested.put(interest.getInt("program_id"));
        }
        return new JSONObject().put("program_ids", favorites).put("interested_ids", interested);
    }

    /* Shared parts */

    /** Rows per app table ("tables"), as content replies carry them. */
    private static final class Reply {
        final JSONObject json = new JSONObject();

        Reply add(String table, JSONObject row) throws JSONException {
            tables(table).put(row);
            return this;
        }

        /** The rows of a table, present (maybe empty) in the reply from now on. */
        JSONArray tables(String table) throws JSONException {
            if (!json.has("tables")) {
                json.put("tables", new JSONObject());
            }
            JSONObject tables = json.getJSONObject("tables");
            if (!tables.has(table)) {
                tables.put(table, new JSONArray());
            }
            return tables.getJSONArray(table);
        }
    }

    /** Adds an image row and, for an owner (action type not 0), its relation to the image. */
    private void addImage(Reply reply, int ownerId, int ownerType, int imageId, int order) throws JSONException {
        JSONObject image = store.first("_Images", "_id", imageId);
        if (image != null) {
            reply.add("images", new JSONObject().put("_id", imageId).put("url", image.getString("url")));
            if (ownerType != 0) {
                reply.add("ItemRelations", relation(ownerId, ownerType, imageId, IMAGES, order));
            }
        }
    }

    private static JSONObject relation(int left, int leftType, int right, int rightType, int order) throws JSONException {
        return new JSONObject().put("left_item_id", left).put("left_action_type", leftType)
                .put("right_item_id", right).put("right_action_type", rightType).put("ir_order", order);
    }

    /** Keeps an uploaded image (base64) as a file and an _Images row; returns its id. */
    private int saveImage(String base64) throws JSONException, IOException {
        int id = nextImageId();
        store.put("_Images", new JSONObject().put("_id", id).put("url", saveFile(UPLOAD_PREFIX + "image_" + id, base64)));
        return id;
    }

    private int nextImageId() {
        imageId = Math.max(imageId + 1, Math.max(store.nextId("_Images"), store.nextId("images")));
        return imageId;
    }

    private void deleteImage(int imageId) throws JSONException {
        JSONObject image = store.first("_Images", "_id", imageId);
        if (image != null) {
            deleteFile(image.getString("url"));
            store.delete("_Images", image);
        }
    }

    /** Writes a base64 upload under data/files; returns its url. */
    private String saveFile(String name, String base64) throws IOException {
        Files.write(store.file(name).toPath(), Base64.getMimeDecoder().decode(base64));
        return FILES_URL + name;
    }

    private void deleteFile(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.startsWith(UPLOAD_PREFIX)) {
            store.file(name).delete();
        }
    }

    private JSONObject existing(String table, int id) throws ApiError {
        JSONObject row = store.first(table, "_id", id);
        if (row == null) {
            throw new ApiError(404, 404, "This item no longer exists.");
        }
        return row;
    }

    private JSONObject own(String table, int id, int user) throws ApiError {
        JSONObject row = existing(table, id);
        if (row.optInt("user_id") != user) {
            throw new ApiError(403, 403, "Only its author can change this item.");
        }
        return row;
    }

    /** The user the app acts for (Settings current_user_id), -1 when nobody is logged in. */
    private static int userId(Request request) {
        return request.body.optInt("user_id", -1);
    }

    private static int requireUser(Request request) throws ApiError {
        int user = userId(request);
        if (user <= 0) {
            throw new ApiError(401, 401, "Please log in first.");
        }
        return user;
    }

    /** The device's own token (Settings user_token, sent as "token"), for users who are not logged in. */
    private static String token(Request request) throws ApiError {
        String token = request.body.optString("token");
        if (token.isEmpty()) {
            throw new ApiError(401, 401, "Unknown device.");
        }
        return token;
    }

    /** Who votes, rates or flags interest: the user, else the device. */
    private static String voter(Request request) throws ApiError {
        int user = userId(request);
        return user > 0 ? "user:" + user : "token:" + token(request);
    }

    private static boolean contains(JSONArray values, int value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }
}
