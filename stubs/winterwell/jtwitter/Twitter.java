/*
 * Stand-in for jtwitter's Twitter client. It talks to no service: statuses are kept in one
 * in-process timeline that every client shares, so what the app posts can be read back.
 */
package winterwell.jtwitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Twitter {

    private static final List<Status> TIMELINE = new ArrayList<>();

    /** One posted status. */
    public static class Status {

        public final long id;
        public final String user;
        public final String text;
        public final File media;

        Status(long id, String user, String text, File media) {
            this.id = id;
            this.user = user;
            this.text = text;
            this.media = media;
        }
    }

    private final String name;
    private final OAuthSignpostClient client;

    /**
     * With a null name the account is the one the client authorized.
     */
    public Twitter(String name, OAuthSignpostClient client) {
        this.name = name;
        this.client = client;
    }

    public String getScreenName() {
        return name != null ? name : client.getScreenName();
    }

    public Status updateStatus(String text) {
        return post(text, null);
    }

    /**
     * The media file must exist; the reply id is not kept.
     */
    public Status updateStatusWithMedia(String text, Long inReplyToStatusId, File media) {
        if (!media.isFile()) {
            throw new IllegalArgumentException("no media file " + media);
        }
        return post(text, media);
    }

    public Status getStatus(long id) {
        synchronized (TIMELINE) {
            for (Status status : TIMELINE) {
                if (status.id == id) {
                    return status;
                }
            }
        }
        throw new IllegalArgumentException("no status " + id);
    }

    public Status retweet(Status status) {
        return post("RT @" + status.user + ": " + status.text, status.media);
    }

    /**
     * The shared timeline, oldest first.
     */
    public static List<Status> getTimeline() {
        synchronized (TIMELINE) {
            return Collections.unmodifiableList(new ArrayList<>(TIMELINE));
        }
    }

    private Status post(String text, File media) {
        synchronized (TIMELINE) {
            Status status = new Status(TIMELINE.size() + 1, getScreenName(), text, media);
            TIMELINE.add(status);
            return status;
        }
    }
}
