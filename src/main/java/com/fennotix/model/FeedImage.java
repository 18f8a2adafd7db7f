/*
 * Describes one image by its server URL plus a position index, and derives three addresses from
 * that URL through ModelUtils: the local copy at full size, the local copy resized to the dynamic
 * images width, and the remote resized URL. The local thumbnail URL is returned only when the
 * resized file exists on disk with content; otherwise it is null and an error is logged. Equality
 * and hashing use the url alone.
 */
package com.fennotix.model;

import android.util.Log;

import java.io.File;
import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Image with a remote URL and a local URL.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FeedImage implements Serializable {

  private static final long serialVersionUID = -7970417744736910573L;
  private static final String TAG = FeedImage.class.getName();
  
  private String url;      // remote URL of the image on the server.
  
  /**
   * Position value that equals and hashCode leave out, so two images differing only in index
   * compare equal.
   */
  private int index;

  public FeedImage() {
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("FeedImage [");
    if (url != null) {
      builder.append("url=").append(url).append(", ");
    }
    builder.append("index=").append(index).append("]");
    return builder.toString();
  }

  /**
   * Local file URL with the original size.
   */
  @JsonIgnore
  public String getLocalUrl() {
    // No width is passed here, so this resolves the full-size local copy.
    String localUrl = ModelUtils.getLocalResourceUrl(url);
    return localUrl;
  }
  
  @JsonIgnore
  public File getLocalThumbnailFile() {
    // Builds the File for the width-sized copy without checking that it exists.
    int screenWidth = ModelUtils.getDynamicImagesWidth();
    String localPath = ModelUtils.getLocalResourcePath(url, screenWidth);
    File localFile = new File(localPath);
    return localFile;
  }

  @JsonIgnore
  public String getLocalThumbnailUrl() {
    File localFile = getLocalThumbnailFile();
    String url;
    if (localFile == null) {
      Log.e(TAG, "Local file is null for " + this.url);
      url = null;
    } else if (localFile != null && localFile.length() < 1) {
      Log.e(TAG, "Local file's " + localFile + " length is 0  fr " + this.url + " at ");
      url = null;
    } else {
      // The same width as getLocalThumbnailFile is used, so the URL points at the file just
      // checked.
      int screenWidth = ModelUtils.getDynamicImagesWidth();
      url = ModelUtils.getLocalResourceUrl(this.url, screenWidth);
    }
    return url;
  }
  
  /**
   * Remote resized URL of the image.
   */
  @JsonIgnore
  public String getThumbnailUrl() {
    // Computed purely from the remote URL and the width, with no check of local files.
    int screenWidth = ModelUtils.getDynamicImagesWidth();
    String thumbnailRemoteUrl = ModelUtils.getRemoteResourceUrl(this.url, screenWidth);
    return thumbnailRemoteUrl;
  }
  
  @Override
  public boolean equals(Object obj) {
    boolean b;
    if (this == obj)
      b = true;
    else if (!(obj instanceof FeedImage))
      b = false;
    else {
      FeedImage other = (FeedImage) obj;
      b = true;
      // Only url is compared, so the result matches hashCode and ignores index.
      b &= url == null ? other.url == null : url.equals(other.url);
    }
    return b;
  }
  
  @Override
  public int hashCode() {
    int hash = 17;
    // Depends only on url: a null url gives 17 * 31 = 527.
    hash = hash * 31 + (url == null ? 0 : url.hashCode());
    return hash;
  }

  public String getUrl() {
    return this.url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }
}
