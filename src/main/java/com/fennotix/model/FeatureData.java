/*
 * Holds the content of one feature page as mapped from server JSON by Jackson: page layout flags,
 * images, info text, address lines, a content URL with its refresh period, feature items, loyalty
 * stamp data and form labels. Fields with @JsonProperty take their values from the named
 * snake_case keys, unannotated ones bind through their bean getters and setters, and unknown keys
 * are ignored. The @JsonIgnore getters compute local image URLs on demand through ModelUtils; the
 * name and QR images use the width from ModelUtils.getDynamicImagesWidth(). The featureItems and
 * stamps getters replace a null list with an empty one, so callers can iterate without a null
 * check.
 */
package com.fennotix.model;

import android.util.Log;

import com.fennotix.TinyApplication;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents feature page details.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true, value={"getNameImageLocalUrl", "getQrCodeImageLocalUrl", "getAvatarLocalUrl", "getMapImageLocalUrl"})
public class FeatureData implements Serializable {

  // Fixed so that instances serialized earlier can still be read back; changing the field layout
  // in incompatible ways will break reading them.
  private static final long serialVersionUID = -979784587854252280L;

  /**
   * Constant instance for empty or unpublished feature data. 
   */
  public static final FeatureData EMPTY = new FeatureData();
  
  // Log tag for the debug messages written by the local-URL getters.
  private static final String TAG = FeatureData.class.getName();

  /**
   * Representation of the QR code.
   */
  @JsonProperty("qrcode_image")
  private String qrcodeImage;

  /**
   * Representation of the logo.
   */
  @JsonProperty("name_image")
  private String nameImage;

  /**
   * New lines are separated by "<br>".
   */
  @JsonProperty("info_header")
  private String infoHeader;
  
  /**
   * New lines are separated by "<br>".
   */
  @JsonProperty("info_body")
  private String infoBody;
  
  /**
   * List of address lines.
   */
  private List<String> address;

  // Remote reference to the map image; getMapImageLocalUrl resolves it without a width argument,
  // unlike the name and QR images.
  @JsonProperty("map_image")
  private String mapImage;
  
  // Exposed only through its getter and setter and printed by toString.
  @JsonProperty("price_list_intro")
  private String priceListIntro;

  /**
   * Name of the page.
   */
  @JsonProperty("page_name")
  private String pageName;
  
  /**
   * Avatar image.
   */
  private String avatar;
  
  /**
   * Type of an avatar image: round, square, none.
   */
  @JsonProperty("avatar_type")
  private String avatarType; 

  /**
   * True, if promo deals or greetings have not been published yet.
   */
  @JsonProperty("no_published_deal_items")
  private boolean noPublishedDealItems;
  
  /**
   * True, if image with header should be displayed below.
   */
  @JsonProperty("header_then_avatar")
  private boolean headerThenAvatar;

  /**
   * True, if header should be displayed below image.
   */
  @JsonProperty("avatar_then_header")
  private boolean avatarThenHeader;

  /**
   * Content URL that app should load to fetch dynamic feature content.
   */
  @JsonProperty("content_url")
  private String contentUrl;
  
  /**
   * Interval between successful calls to content URL.
   */
  @JsonProperty("refresh_period")
  private int refreshPeriod = 60000;

  // Filled from the JSON "items" array. It stays null when the key is absent; getFeatureItems then
  // replaces it with an empty list.
  @JsonProperty("items")
  private List<FeatureItem> featureItems;
  
  /**
   * A short text description of the reward.
   */
  @JsonProperty("loyalty_offer")
  private String loyaltyOffer;
  
  // Bound from loyalty_stamp_amount; it stays 0 when the key is missing.
  @JsonProperty("loyalty_stamp_amount")
  private int loyaltyStampAmount;

  // Printed by toString whenever it is non-null, so it appears in any log line that prints this
  // object.
  @JsonProperty("loyalty_security_code")
  private String loyaltySecurityCode;

  /**
   * Format MM/YYYY 
   */
  @JsonProperty("loyalty_end_date")
  private String loyaltyEndDate;

  /**
   * If non-blank, url of remote or local image used as the reward. 
   */
  @JsonProperty("loyalty_reward_img")
  private String loyaltyRewardImg;
  
  /**
   * Local path of the reward image, or the default reward image name.
   */
  public String getLoyaltyRewardImgLocalUrl() {
    // Only null selects the bundled default image name. Any other value, whatever its content,
    // goes through ModelUtils.getLocalResourcePath.
    return loyaltyRewardImg == null ? "stamp-redeem.png" : ModelUtils.getLocalResourcePath(loyaltyRewardImg);
  }

  public String getLoyaltyOffer() {
    return loyaltyOffer;
  }

  public void setLoyaltyOffer(String loyaltyOffer) {
    this.loyaltyOffer = loyaltyOffer;
  }
  
  public int getLoyaltyStampAmount() {
    return loyaltyStampAmount;
  }

  public void setLoyaltyStampAmount(int loyaltyStampAmount) {
    this.loyaltyStampAmount = loyaltyStampAmount;
  }

  public String getLoyaltySecurityCode() {
    return loyaltySecurityCode;
  }

  public void setLoyaltySecurityCode(String loyaltySecurityCode) {
    this.loyaltySecurityCode = loyaltySecurityCode;
  }

  public String getLoyaltyEndDate() {
    return loyaltyEndDate;
  }

  public void setLoyaltyEndDate(String loyaltyEndDate) {
    this.loyaltyEndDate = loyaltyEndDate;
  }

  public String getLoyaltyRewardImg() {
    return loyaltyRewardImg;
  }

  public void setLoyaltyRewardImg(String loyaltyRewardImg) {
    this.loyaltyRewardImg = loyaltyRewardImg;
  }

  // Has no JSON annotation, so Jackson binds it by the bean name "sharePromo" through
  // setSharePromo.
  private SharePromo sharePromo;
  
  /**
   * Time when the data were last requested.
   */
  @JsonProperty("time_last_updated")
  private Timestamp timeLastUpdated;

  // Bound from time_published, but toString prints it under the label "timeCreated".
  @JsonProperty("time_published")
  private Timestamp timePublished;

  // Starts as an empty list. setStamps can still store null, and getStamps then restores an empty
  // list.
  private List<Stamp> stamps = new ArrayList<Stamp>();

  // Stays additive until setSchemeState is called or a "schemeState" value is bound.
  private LoyaltySchemeState schemeState = LoyaltySchemeState.additive;
  
  // Number of stamps applied. getStampedPlural derives the plural flag from it.
  private int stamped = 0;

  // Defaults to additive, like schemeState. It is the last entry toString prints.
  private LoyaltyDialogType dialogType = LoyaltyDialogType.additive;
  
  // Unannotated, bound by bean name, and left out of toString.
  private String loyaltyModalActive;

  /**
   * Information for an additive loyalty scheme.
   */
  @JsonProperty("loyalty_info")
  private String loyaltyInfo;
  

  // The form labels, error texts and button texts below each come from their form_ JSON key. They
  // are only passed through getters and setters and are not printed by toString.
  @JsonProperty("form_field_name_label")
  private String formFieldNameLabel;

  @JsonProperty("form_field_contact_label")
  private String formFieldContactLabel;

  @JsonProperty("form_field_phone_label")
  private String formFieldPhoneLabel;

  @JsonProperty("form_field_email_label")
  private String formFieldEmailLabel;

  @JsonProperty("form_field_details_label")
  private String formFieldDetailsLabel;

  @JsonProperty("form_error_contact_missing")
  private String formErrorContactMissing;

  @JsonProperty("form_error_invalid_contact")
  private String formErrorInvalidContact;

  @JsonProperty("form_error_name_missing")
  private String formErrorNameMissing;

  @JsonProperty("form_send_button")
  private String formSendButton;

  @JsonProperty("form_submit_success")
  private String formSubmitSuccess;

  @JsonProperty("form_done_button")
  private String formDoneButton;

  @JsonProperty("form_error_server")
  private String formErrorServer;

  @JsonProperty("form_error_no_internet")
  private String formErrorNoInternet;

  // appId, enquiry and formDescription have no JSON annotation, bind by bean name and are left out
  // of toString.
  private String appId;

  private String enquiry;
  
  private String formDescription;
  
  // Jackson needs this no-argument constructor to create instances, and EMPTY is built with it, so
  // every default field value applies to both.
  public FeatureData() {
  }
  
  // Derived value kept out of JSON by @JsonIgnore. For example, stamped 0 or 1 gives false and
  // stamped 2 gives true.
  @JsonIgnore
  public boolean getStampedPlural() {
    return stamped > 1;
  }

  /**
   * Local resized URL for the name image on the feature page.
   */
  @JsonIgnore
  public String getNameImageLocalUrl() {
    // A missing name image yields null without calling ModelUtils.
    if (nameImage == null) {
      return null;
    }
    // The width selects the resized local copy. Two calls made at different reported widths can
    // therefore return different URLs.
    int screenWidth = ModelUtils.getDynamicImagesWidth();
    String localUrl = ModelUtils.getLocalResourceUrl(nameImage, screenWidth);
    // The resolved URL is logged only when TinyApplication.DEBUG is set.
    if (TinyApplication.DEBUG) {
      Log.d(TAG, "getNameImageLocalUrl()=" + localUrl);
    }
    return localUrl;
  }

  /**
   * Local resized URL for the QR code image on the feature page.
   */
  @JsonIgnore
  public String getQrCodeImageLocalUrl() {
    if (qrcodeImage == null) {
      return null;
    }
    int screenWidth = ModelUtils.getDynamicImagesWidth();
    String localUrl = ModelUtils.getLocalResourceUrl(qrcodeImage, screenWidth);
    if (TinyApplication.DEBUG) {
      Log.d(TAG, "getQrCodeImageLocalUrl()=" + localUrl);
    }
    return localUrl;
  }
  
  /**
   * Local cached URL for avatar of the feature page.
   */
  @JsonIgnore
  public String getAvatarLocalUrl() {
    // Unlike the other image getters, avatar is passed on without a null check. What a missing
    // avatar produces is therefore decided by ModelUtils.getLocalResourceUrl.
    String localUrl = ModelUtils.getLocalResourceUrl(avatar);
    if (TinyApplication.DEBUG) {
      Log.d(TAG, "getAvatarLocalUrl()=" + localUrl);
    }
    return localUrl;
  }

  /**
   * Local cached URL for map of the feature page.
   */
  @JsonIgnore
  public String getMapImageLocalUrl() {
    // A missing map image yields null before any lookup is made.
    if (mapImage == null) {
      return null;
    }
    String localUrl = ModelUtils.getLocalResourceUrl(mapImage);
    if (TinyApplication.DEBUG) {
      Log.d(TAG, "getMapImageLocalUrl()=" + localUrl);
    }
    return localUrl;
  }

  public String getAvatar() {
    return avatar;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public String getAvatarType() {
    return avatarType;
  }

  public void setAvatarType(String avatarType) {
    this.avatarType = avatarType;
  }

  // Boxes the primitive field. The setter below unboxes its argument, so passing null to it throws
  // a NullPointerException.
  public Boolean getHeaderThenAvatar() {
    return headerThenAvatar;
  }

  public void setHeaderThenAvatar(Boolean headerThenAvatar) {
    this.headerThenAvatar = headerThenAvatar;
  }

  // Creates the list lazily and returns the live field, so items a caller adds or removes change
  // this object and appear in toString.
  public List<FeatureItem> getFeatureItems() {
    if (featureItems == null) {
      featureItems = new ArrayList<FeatureItem>();
    }
    return featureItems;
  }

  public void setFeatureItems(List<FeatureItem> featureItems) {
    this.featureItems = featureItems;
  }

  public String getNameImage() {
    return nameImage;
  }
  
  public void setNameImage(String nameImage) {
    this.nameImage = nameImage;
  }

  public String getPageName() {
    return pageName;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }
  
  public String getQrcodeImage() {
    return qrcodeImage;
  }
  
  public void setQrcodeImage(String qrcodeImage) {
    this.qrcodeImage = qrcodeImage;
  }

  // Builds a debug string. Null object fields are skipped, while the primitives headerThenAvatar,
  // avatarThenHeader, noPublishedDealItems, refreshPeriod, loyaltyStampAmount and stamped are
  // always printed. For a freshly constructed instance the output includes
  // "headerThenAvatar=false, avatarThenHeader=false", "refreshPeriod=60000",
  // "loyaltyStampAmount=0", "stamps=[]" and "stamped=0".
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("FeatureData [");
    if (avatar != null) {
      builder.append("avatar=");
      builder.append(avatar);
      builder.append(", ");
    }
    if (avatarType != null) {
      builder.append("avatarType=");
      builder.append(avatarType);
      builder.append(", ");
    }
    // Printed unconditionally because it is a primitive and cannot be null.
    builder.append("headerThenAvatar=");
    builder.append(headerThenAvatar);
    builder.append(", avatarThenHeader=");
    builder.append(avatarThenHeader);
    builder.append(", ");
    if (featureItems != null) {
      builder.append("featureItems=");
      builder.append(featureItems);
      builder.append(", ");
    }
    if (nameImage != null) {
      builder.append("nameImage=");
      builder.append(nameImage);
      builder.append(", ");
    }
    if (pageName != null) {
      builder.append("pageName=");
      builder.append(pageName);
      builder.append(", ");
    }
    if (qrcodeImage != null) {
      builder.append("qrcodeImage=");
      builder.append(qrcodeImage);
      builder.append(", ");
    }
    if (priceListIntro != null) {
      builder.append("priceListIntro=");
      builder.append(priceListIntro);
      builder.append(", ");
    }
    if (mapImage != null) {
      builder.append("mapImage=");
      builder.append(mapImage);
      builder.append(", ");
    }
    if (address != null) {
      builder.append("address=");
      builder.append(address);
      builder.append(", ");
    }
    if (infoBody != null) {
      builder.append("infoBody=");
      builder.append(infoBody);
      builder.append(", ");
    }
    if (infoHeader != null) {
      builder.append("infoHeader=");
      builder.append(infoHeader);
      builder.append(", ");
    }
    builder.append("noPublishedDealItems=");
    builder.append(noPublishedDealItems);
    builder.append(", ");
    if (contentUrl != null) {
      builder.append("contentUrl=");
      builder.append(contentUrl);
      builder.append(", ");
    }
    // The default of 60000 shows here when the JSON had no refresh_period key.
    builder.append("refreshPeriod=");
    builder.append(refreshPeriod);
    builder.append(", ");
    if (loyaltyOffer != null) {
      builder.append("loyaltyOffer=");
      builder.append(loyaltyOffer);
      builder.append(", ");
    }
    builder.append("loyaltyStampAmount=");
    builder.append(loyaltyStampAmount);
    builder.append(", ");
    if (loyaltySecurityCode != null) {
      builder.append("loyaltySecurityCode=");
      builder.append(loyaltySecurityCode);
      builder.append(", ");
    }
    if (loyaltyEndDate != null) {
      builder.append("loyaltyEndDate=");
      builder.append(loyaltyEndDate);
      builder.append(", ");
    }
    if (loyaltyRewardImg != null) {
      builder.append("loyaltyRewardImg=");
      builder.append(loyaltyRewardImg);
      builder.append(", ");
    }
    // The label differs from the field name: timePublished is printed as "timeCreated".
    if (timePublished != null) {
      builder.append("timeCreated=");
      builder.append(timePublished);
      builder.append(", ");
    }
    if (timeLastUpdated != null) {
      builder.append("timeLastUpdated=");
      builder.append(timeLastUpdated);
      builder.append(", ");
    }
    // The stamps field is read directly rather than through getStamps, so a null list set via
    // setStamps is skipped instead of printed.
    if (stamps != null) {
      builder.append("stamps=");
      builder.append(stamps);
      builder.append(", ");
    }
    if (schemeState != null) {
      builder.append("schemeState=");
      builder.append(schemeState);
      builder.append(", ");
    }
    builder.append("stamped=");
    builder.append(stamped);
    builder.append(", ");
    // This is the only entry without a trailing separator. If dialogType has been set to null, the
    // string ends with ", ]".
    if (dialogType != null) {
      builder.append("dialogType=");
      builder.append(dialogType);
    }
    builder.append("]");
    return builder.toString();
  }

  public String getPriceListIntro() {
    return priceListIntro;
  }

  public void setPriceListIntro(String priceListIntro) {
    this.priceListIntro = priceListIntro;
  }

  public String getMapImage() {
    return mapImage;
  }

  public void setMapImage(String mapImage) {
    this.mapImage = mapImage;
  }

  public List<String> getAddress() {
    return address;
  }

  public void setAddress(List<String> address) {
    this.address = address;
  }

  public String getInfoBody() {
    return infoBody;
  }

  public void setInfoBody(String infoBody) {
    this.infoBody = infoBody;
  }

  public String getInfoHeader() {
    return infoHeader;
  }

  public void setInfoHeader(String infoHeader) {
    this.infoHeader = infoHeader;
  }

  public boolean isAvatarThenHeader() {
    return avatarThenHeader;
  }

  public void setAvatarThenHeader(boolean avatarThenHeader) {
    this.avatarThenHeader = avatarThenHeader;
  }

  public boolean isNoPublishedDealItems() {
    return noPublishedDealItems;
  }

  public void setNoPublishedDealItems(boolean noPublishedDealItems) {
    this.noPublishedDealItems = noPublishedDealItems;
  }

  public String getContentUrl() {
    return contentUrl;
  }

  public void setContentUrl(String contentUrl) {
    this.contentUrl = contentUrl;
  }

  // Returns 60000 unless the JSON supplied refresh_period or setRefreshPeriod was called.
  public int getRefreshPeriod() {
    return refreshPeriod;
  }

  public void setRefreshPeriod(int refreshPeriod) {
    this.refreshPeriod = refreshPeriod;
  }
  
  public Timestamp getTimeLastUpdated() {
    return timeLastUpdated;
  }
  
  public void setTimeLastUpdated(Timestamp timeLastUpdated) {
    this.timeLastUpdated = timeLastUpdated;
  }

  // Restores an empty list when setStamps stored null, so this getter never returns null.
  public List<Stamp> getStamps() {
    if (stamps == null) {
      stamps = new ArrayList<Stamp>();
    }
    return stamps;
  }

  // Stores the caller's list reference directly, and null is accepted.
  public void setStamps(List<Stamp> stamps) {
    this.stamps = stamps;
  }
  
  public LoyaltySchemeState getSchemeState() {
    return schemeState;
  }

  public void setSchemeState(LoyaltySchemeState schemeState) {
    this.schemeState = schemeState;
  }

  // Raw count; getStampedPlural derives from it, so changing this value also changes that result.
  public int getStamped() {
    return stamped;
  }

  public void setStamped(int stamped) {
    this.stamped = stamped;
  }

  public LoyaltyDialogType getDialogType() {
    return dialogType;
  }

  public void setDialogType(LoyaltyDialogType dialogType) {
    this.dialogType = dialogType;
  }

  public String getLoyaltyModalActive() {
    return loyaltyModalActive;
  }

  public void setLoyaltyModalActive(String loyaltyModalActive) {
    this.loyaltyModalActive = loyaltyModalActive;
  }

  public String getLoyaltyInfo() {
    return loyaltyInfo;
  }

  public void setLoyaltyInfo(String loyaltyInfo) {
    this.loyaltyInfo = loyaltyInfo;
  }

  public Timestamp getTimePublished() {
    return timePublished;
  }

  public void setTimePublished(Timestamp timePublished) {
    this.timePublished = timePublished;
  }

  public SharePromo getSharePromo() {
    return sharePromo;
  }

  public void setSharePromo(SharePromo sharePromo) {
    this.sharePromo = sharePromo;
  }

  public String getFormFieldNameLabel() {
    return formFieldNameLabel;
  }

  public void setFormFieldNameLabel(String formFieldNameLabel) {
    this.formFieldNameLabel = formFieldNameLabel;
  }

  public String getFormFieldContactLabel() {
    return formFieldContactLabel;
  }

  public void setFormFieldContactLabel(String formFieldContactLabel) {
    this.formFieldContactLabel = formFieldContactLabel;
  }

  public String getFormFieldPhoneLabel() {
    return formFieldPhoneLabel;
  }

  public void setFormFieldPhoneLabel(String formFieldPhoneLabel) {
    this.formFieldPhoneLabel = formFieldPhoneLabel;
  }

  public String getFormFieldEmailLabel() {
    return formFieldEmailLabel;
  }

  public void setFormFieldEmailLabel(String formFieldEmailLabel) {
    this.formFieldEmailLabel = formFieldEmailLabel;
  }

  public String getFormFieldDetailsLabel() {
    return formFieldDetailsLabel;
  }

  public void setFormFieldDetailsLabel(String formFieldDetailsLabel) {
    this.formFieldDetailsLabel = formFieldDetailsLabel;
  }

  public String getFormErrorContactMissing() {
    return formErrorContactMissing;
  }

  public void setFormErrorContactMissing(String formErrorContactMissing) {
    this.formErrorContactMissing = formErrorContactMissing;
  }

  public String getFormErrorInvalidContact() {
    return formErrorInvalidContact;
  }

  public void setFormErrorInvalidContact(String formErrorInvalidContact) {
    this.formErrorInvalidContact = formErrorInvalidContact;
  }

  public String getFormErrorNameMissing() {
    return formErrorNameMissing;
  }

  public void setFormErrorNameMissing(String formErrorNameMissing) {
    this.formErrorNameMissing = formErrorNameMissing;
  }

  public String getFormSendButton() {
    return formSendButton;
  }

  public void setFormSendButton(String formSendButton) {
    this.formSendButton = formSendButton;
  }

  public String getFormSubmitSuccess() {
    return formSubmitSuccess;
  }

  public void setFormSubmitSuccess(String formSubmitSuccess) {
    this.formSubmitSuccess = formSubmitSuccess;
  }

  public String getFormDoneButton() {
    return formDoneButton;
  }

  public void setFormDoneButton(String formDoneButton) {
    this.formDoneButton = formDoneButton;
  }

  public String getFormErrorServer() {
    return formErrorServer;
  }

  public void setFormErrorServer(String formErrorServer) {
    this.formErrorServer = formErrorServer;
  }

  public String getFormErrorNoInternet() {
    return formErrorNoInternet;
  }

  public void setFormErrorNoInternet(String formErrorNoInternet) {
    this.formErrorNoInternet = formErrorNoInternet;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getEnquiry() {
    return enquiry;
  }

  public void setEnquiry(String enquiry) {
    this.enquiry = enquiry;
  }

  public String getFormDescription() {
    return formDescription;
  }

  public void setFormDescription(String formDescription) {
    this.formDescription = formDescription;
  }
}
