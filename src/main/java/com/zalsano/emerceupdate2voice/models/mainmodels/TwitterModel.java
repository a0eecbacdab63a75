/*
 * Holds one tweet filled in by setters and prepares it for display. getPreparedMessage builds and
 * caches an HTML copy of the message, wrapping each hashtag in a font tag of the constructor's
 * color, and setMessage clears that cache. setAgo parses the time text into the Date that
 * getPreparedTweetInfo hands to TwitterUtils.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.TwitterUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterModel {

    /**
     * Matches whitespace or the start of the input, then the marker characters and a run of
     * letters, digits and the listed punctuation; the leading whitespace is part of the match.
     */
    private static final Pattern HASH_TAG_PATTERN = Pattern.compile("(?:\\s|\\A)[##]+([A-Za-z0-9-_]+)");

    private String username;
    private String atUsername;
    private String message;
    private String preparedMessage;
    private String pictureUrl;
    private String ago;
    private Date date;
    private String statusId;
    private CharSequence preparedTweetInfo;

    private int hashTagColor;

    public TwitterModel(int hashTagColor) {
        this.hashTagColor = hashTagColor;
    }

    public String getPreparedMessage() {
        if (preparedMessage == null) {
            preparedMessage = message;
            if (message != null && message.length() > 0) {

                Matcher matcher = HASH_TAG_PATTERN.matcher(message);
                StringBuffer buffer = new StringBuffer();
                String hashTag;
                while (matcher.find()) {
                    hashTag = matcher.group();
                    // Masking off the alpha byte makes %06X print six hex digits. For example,
                    // color 0xFFFF0000 gives FF0000, and "hi #news" becomes "hi<font
                    // color=#FF0000> #news</font>", with the space inside the tag.
                    // quoteReplacement keeps any $ or backslash from being read as a group
                    // reference.
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(String.format("<font color=#%06X>%s</font>", (0xFFFFFF & hashTagColor), hashTag)));
                }
                matcher.appendTail(buffer);
                preparedMessage = buffer.toString();
            }
        }
        return preparedMessage;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getUsername() {
        return username;
    }

    public String getAtUsername() {
        return atUsername;
    }

    public void setAgo(String ago) {
        this.ago = ago;
        parseDate();
    }

    private void parseDate() {
        try {
            date = DateUtils.TWITTER.parse(ago);
        } catch (ParseException e) {
            e.printStackTrace();
            // Text that fails to parse is logged and replaced by the current time, so the tweet's
            // age is computed as if it were posted now.
            date = new Date();
        }
    }

    public void setMessage(String message) {
        this.message = message;
        preparedMessage = null;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAtUsername(String atUsername) {
        this.atUsername = atUsername;
    }

    public Date getDate() {
        return date;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public CharSequence getPreparedTweetInfo(TwitterUtils twitterUtils) {
        if (preparedTweetInfo == null) {
            // This is built once; later calls ignore their argument, so the age text does not
            // advance while the object lives.
            preparedTweetInfo = twitterUtils.makeTweetInfo(this, twitterUtils.getTweetAge(getDate()));
        }
        return preparedTweetInfo;
    }
}
