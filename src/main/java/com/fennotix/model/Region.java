package com.fennotix.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * A model holding all of the information necessary to establish a region.
 * 
 * When this is deserialized by Jackson, it is expected that this instance may be an extension circular region or beacon region.
 * 
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonSubTypes( { @JsonSubTypes.Type( name = "CircularRegion", value = CircularRegion.class ),
               @JsonSubTypes.Type( name = "BeaconRegion", value = BeaconRegion.class ) } )
@JsonTypeInfo( use = JsonTypeInfo.Id.NAME,
               defaultImpl = CircularRegion.class,
               include = JsonTypeInfo.As.PROPERTY,
               property = "typeName" )
public abstract class Region {
    // Derived from the identifier, so equal regions share a request code. A region without
    // identifier gets -1, and two identifiers with the same hash collide.
    @JsonIgnore
    public int getPendingIntentRequestCode() {
        return (identifier != null ? identifier.hashCode() : -1);
    }

    public final static String IDENTIFIER = " com.fennotix.model.Region.identifier";

    // Sentinel one millisecond before the epoch that getExpiresAt returns for an unset expiry, so
    // that getter never returns null.
    public final static Timestamp NEVER_EXPIRES = new Timestamp(-1);

    /**
     * The name of the type of region expected in the model.
     * 
     * Options are: CircularRegion, BeaconRegion
     */
    protected String            typeName;

    /**
     * Gets the name of the type of region expected in the model.
     * 
     * Options are: CircularRegion, BeaconRegion
     * 
     * @return the typeName
     */
    public String getTypeName() {
        // The stored field is ignored: the simple class name is written as typeName, so it matches
        // the JsonSubTypes names only while the subclasses keep those names. Input with no
        // typeName is read as CircularRegion.
        return this.getClass().getSimpleName();
    }

    /**
     * Sets the name of the type of region to the simple class name; the given value is ignored.
     * 
     * @param typeName ignored
     */
    public void setTypeName(String typeName) {
        // The given value is discarded and replaced by the simple class name, so input cannot
        // change the type name.
        this.typeName = this.getClass().getSimpleName();
    }

    /**
     * The message of this region.
     */
	protected String message;

    /**
     * Gets the message of this region.
     * 
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the message of this region.
     * 
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The identifier of this region.
     */
	protected String identifier;

    /**
     * Gets the identifier that this region is known by.
     * 
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Gets whether this region has an identifier.
     * 
     * @return true if the identifier is assigned
     */
    public final boolean hasIdentifier() {
        return !Strings.isNullOrEmpty(identifier);
    }

    /**
     * Sets the identifier that this region is known by.
     * 
     * @param id the identifier to set
     */
    public void setIdentifier(String id) {
        this.identifier = id;
    }

    /**
     * A field holding information about when this region expires, if it ever does.
     */
    private Timestamp             expiresAt;

    /**
     * Gets information about when this region expires, if it ever does.
     * 
     * @return the timestamp for this expiration, or {@link #NEVER_EXPIRES} if it never does
     */
    public Timestamp getExpiresAt() {
        return expiresAt == null ? NEVER_EXPIRES : expiresAt;
    }

    /**
     * Sets information about when this region expires, if it ever does.
     * 
     * If this is null, then it is considered to never expire.
     * 
     * @param timestamp the timestamp for this expiration, or if this is null, considered to never expire.
     */
    public void setExpiresAt(Timestamp timestamp) {
        this.expiresAt = timestamp;
    }

    public static class FindById implements Predicate<Region> {
        private String regionIdentifier = null;

        public FindById(String regionIdentifier) {
            // A null or empty identifier is rejected with IllegalArgumentException, so apply never
            // compares against null.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(regionIdentifier));
            this.regionIdentifier = regionIdentifier;
        }

        @Override
        public boolean apply(Region r) {
            // A null region never matches.
            return (r != null && regionIdentifier.equals(r.getIdentifier()));
        }
    }

    // Equality is by identifier alone, so a CircularRegion and a BeaconRegion with the same
    // identifier are equal, and two regions without identifier are equal too.
    @Override
    public boolean equals(Object obj) {
        boolean ret;
        if (this == obj)
            ret = true;
        else if (obj instanceof Region) {
            Region that = (Region) obj;
            ret = true;
            ret &= (identifier == null ? that.identifier == null : identifier.equals(that.identifier));
        } else
            ret = false;
        return ret;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + (identifier == null ? 0 : identifier.hashCode());
        return result;
    }

}
