/*
 * Holds one downloadable asset: its URL, its file name and the time it was last updated. These map
 * to the JSON keys url, file_name and time_last_updated, and unknown keys are ignored. equals and
 * hashCode both use all three fields null-safely, so two assets match only when URL, name and
 * timestamp all agree.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DynamicAsset implements Serializable
{
	private static final long serialVersionUID = 268047879242626455L;

	@Override
    public boolean equals(Object o)
    {
    	if(this == o)
    	{
    		return true;
    	}
    	else if(!(o instanceof DynamicAsset))
    	{
    		return false;
    	}
    	
    	DynamicAsset lhs = (DynamicAsset) o;
    	boolean equals = true;
    	// Two null fields count as equal; a null on only one side makes the assets unequal.
    	equals &= timeLastUpdated == null ? lhs.getTimeLastUpdated() == null : timeLastUpdated.equals(lhs.getTimeLastUpdated());
    	equals &= fileName == null ? lhs.getFileName() == null : fileName.equals(lhs.getFileName());
    	equals &= url == null ? lhs.getUrl() == null : url.equals(lhs.getUrl());
    	return equals;
    }
    
    @Override
    public int hashCode()
    {
    	// Hashes the same three fields equals compares, so equal assets always share a hash code.
    	int result = 17;
    	result = result * 31 + ((url == null) ? 0 : url.hashCode());
    	result = result * 31 + ((fileName == null) ? 0 : fileName.hashCode());
    	result = result * 31 + ((timeLastUpdated == null) ? 0 : timeLastUpdated.hashCode());
    	return result;
    }
	
    @Override
    public String toString()
    {
    	StringBuilder builder = new StringBuilder();
    	builder.append("DynamicAsset [");
    	// Null fields are left out, so an asset with no timestamp ends in ", ]", e.g.
    	// "DynamicAsset [url=u, ]".
    	if(url != null)	
    	{
    		builder.append("url=").append(url).append(", ");
    	}
    	if(fileName != null)	
    	{
    		builder.append("fileName=").append(fileName).append(", ");
    	}
    	if(timeLastUpdated != null)
    	{
    		builder.append("timeLastUpdated=").append(timeLastUpdated);
    	}
    	builder.append("]");
    	return builder.toString();
    }

	@JsonProperty("time_last_updated")
	private Timestamp timeLastUpdated;
	@JsonProperty("file_name")
	private String fileName;
	/**
	 * Without an annotation this field binds to the JSON key url.
	 */
	private String url;
	
	public Timestamp getTimeLastUpdated()
	{
		return timeLastUpdated;
	}
	public void setTimeLastUpdated(Timestamp timeLastUpdated)
	{
		this.timeLastUpdated = timeLastUpdated;
	}
	public String getFileName()
	{
		return fileName;
	}
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}

	
}
