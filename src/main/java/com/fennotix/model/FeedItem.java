package com.fennotix.model;

import android.util.Log;

import com.google.common.base.Predicate;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A model representing a single feed post item.
 * 
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class FeedItem implements Serializable {
    @SuppressWarnings( "javadoc" )
    protected static final String TAG = FeedItem.class.getName();

    @SuppressWarnings( "javadoc" )
    private static final long     serialVersionUID = -4348870227490437160L;

    /**
     * A Comparator for FeedItem models that ranks them by their published timestamp, descending (newest first).
     * 
     */
    public final static Comparator<FeedItem> COMPARATOR_TIMESTAMP_DESC = new Comparator<FeedItem>() {
                                                                           // A null item or a null timestamp on either side is
                                                                           // logged and yields 0, so such an item ranks equal
                                                                           // to any other instead of causing an exception.
                                                                           @Override
                                                                           public int compare(FeedItem lhs, FeedItem rhs) {
                                                                               int ret = 0;
                                                                               if (lhs == null || rhs == null) {
                                                                                   Log.w(TAG, "FeedItem comparison failed, FeedItem missing.");
                                                                               } else {
                                                                                   Timestamp t1 = lhs.getTimePublished();
                                                                                   Timestamp t2 = rhs.getTimePublished();
                                                                                   if (t1 == null || t2 == null) {
                                                                                       Log.w(TAG, "FeedItem comparison failed, timestamp missing.");
                                                                                   } else {
                                                                                       // The arguments are swapped to sort newest first: if
                                                                                       // lhs was published before rhs, the result is
                                                                                       // positive and lhs sorts after rhs.
                                                                                       ret = t2.compareTo(t1);
                                                                                   }
                                                                               }
                                                                               return ret;
                                                                           }
                                                                       };

    private String                    id;

    private String                    title;

    private String                    url;

    /**
     * Maps the snake_case JSON key onto this field; other unknown keys are ignored by the class
     * annotation.
     */
    @JsonProperty( "time_published" )
    private Timestamp                 timePublished;

    private String                    content;

    private String                    author;

    private List<FeedImage>           img;

    @JsonProperty( "screen_name" )
    private String                    screenName;

    public String getTimePublishedFormatted() {
        String ret = "";
        if (timePublished != null) {
            // Locale.UK fixes the month abbreviations whatever the device language, e.g. "Mar 05,
            // 14:30"; the time is shown in the default time zone. A new formatter is built per
            // call. A missing timestamp gives the empty string.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.UK);
            ret = sdf.format(timePublished);
        }
        return ret;
    }

    /**
     * Items are equal only by id; two items with null ids are equal to each other. Title, time and
     * content play no part.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret;
        if (this == obj) {
            ret = true;
        } else if (obj instanceof FeedItem) {
            FeedItem that = (FeedItem) obj;
            ret = true;
            ret &= (id == null ? that.id == null : id.equals(that.id));
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Uses only id, matching equals; a null id hashes to 31 * 17 = 527.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + (id == null ? 0 : id.hashCode());
        return result;
    }

    /**
     * Lists only id and title, each followed by ", ", e.g. "FeedItem [id=7, title=News, ]".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FeedItem [");
        if (id != null) {
            sb.append("id=").append(id).append(", ");
        }
        if (title != null) {
            sb.append("title=").append(title).append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Gets the ID of this entry.
     * 
     * @return the ID
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the ID for this entry.
     * 
     * @param id the ID to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets the title of this post.
     * 
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of this post.
     * 
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the URL of this post.
     * 
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the URL of this post.
     * 
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gets the time at which this item was published.
     * 
     * @return the timePublished
     */
    public Timestamp getTimePublished() {
        return timePublished;
    }

    /**
     * Sets the time at which this item was published.
     * 
     * @param timePublished the timePublished to set
     */
    public void setTimePublished(Timestamp timePublished) {
        this.timePublished = timePublished;
    }

    /**
     * Gets the content of the news item.
     * 
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the content of the news item.
     * 
     * @param content the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Gets the author of the post.
     * 
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Sets the author of the news item.
     * 
     * @param author the author to set
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Gets the images for the news item.
     * 
     * @return the img
     */
    public List<FeedImage> getImg() {
        // A null list is replaced by the immutable empty list, so callers never get null but
        // cannot add to the returned list until setImg is called.
        if (img == null) {
            img = Collections.emptyList();
        }
        return img;
    }

    /**
     * Sets the images for the news item.
     * 
     * @param imgs the images to set
     */
    public void setImg(List<FeedImage> imgs) {
        this.img = imgs;
    }

    /**
     * Gets the name of the author.
     * 
     * @return the screen_name
     */
    public String getScreenName() {
        return screenName;
    }

    /**
     * Sets the name of the author.
     * 
     * @param screenName the screen_name to set
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * A predicate to find all feed items that contain a given image.
     * 
     */
    public static final class References implements Predicate<FeedItem> {

        private FeedImage feedImage;

        /**
         * Constructs a new predicate to find FeedItems with this image in them.
         * 
         * @param fi the image to test on
         * @return a new predicate
         */
        public static References image(FeedImage fi) {
            return new References(fi);
        }

        /**
         * Constructs this predicate.
         * 
         * @param feedImage the image to search for.
         */
        public References(FeedImage feedImage) {
            this.feedImage = feedImage;
        }

        /**
         * Any failure, such as a null item, is logged and counts as no match. The match uses
         * List.contains, so it depends on FeedImage.equals.
         */
        @Override
        public boolean apply(FeedItem feedItem) {
            boolean ret = false;
            try {
                ret = feedItem.getImg().contains(feedImage);
            } catch (Throwable t) {
                Log.e(TAG, "Fail in References#apply()", t);
            }
            return ret;
        }
    }
}
