/*
 * Builds an AppState from a JSON tree read through the parser's codec. Each of six keys (id,
 * blocked, cancelled, install_url, version, apk_size) is copied only when present, so an absent
 * key leaves that field as a fresh AppState holds it. The two flag fields go through a lenient
 * text-to-boolean mapping rather than requiring JSON booleans.
 */
package com.fennotix.model;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * 
 * Deserializes AppState JSON into AppState object. 
 *
 */
public final class AppStateDeserializer extends JsonDeserializer<AppState>
{
	@Override
	public AppState deserialize(JsonParser jsonParser,
			DeserializationContext deserializationContext) throws IOException,
			JsonProcessingException
	{
        ObjectCodec oc = jsonParser.getCodec();
        JsonNode node = oc.readTree(jsonParser);
        
        AppState appState = new AppState();
        // When the codec yields no tree, a default AppState is returned rather than null.
        if(node != null)
        {
           JsonNode jsonNodeId = node.get("id");
           if(jsonNodeId != null)
           {
        	   String id = jsonNodeId.asText();
        	   appState.setId(id);
           }

           JsonNode jsonNodeBlocked = node.get("blocked");
           if(jsonNodeBlocked != null)
           {
        	   // asText gives "true" for both a JSON boolean true and the string "true", so
        	   // parseBoolean accepts either form.
        	   String blockedString = jsonNodeBlocked.asText();
        	   boolean blocked = parseBoolean(blockedString);
        	   appState.setBlocked(blocked);
           }
           
           JsonNode jsonNodeCancelled = node.get("cancelled");
           if(jsonNodeCancelled != null)
           {
        	   String cancelledString = jsonNodeCancelled.asText();
        	   boolean cancelled = parseBoolean(cancelledString);
        	   appState.setCancelled(cancelled);
           }
           
           JsonNode jsonNodeInstallUrl = node.get("install_url");
           if(jsonNodeInstallUrl != null)
           {
        	   String installUrl = jsonNodeInstallUrl.asText();
        	   appState.setInstallUrl(installUrl);
           }
           
           JsonNode jsonNodeVersion = node.get("version");
           if(jsonNodeVersion != null)
           {
        	   String version = jsonNodeVersion.asText();
        	   appState.setVersion(version);
           }
           
           JsonNode jsonNodeApkSize = node.get("apk_size");
           if(jsonNodeApkSize != null)
           {
        	   // Jackson's asInt yields 0 for values it cannot read as a number, so a non-numeric
        	   // apk_size sets the size to 0 rather than failing.
        	   int apkSize = jsonNodeApkSize.asInt();
        	   appState.setApkSize(apkSize);
           }
           
        } 
        
		return appState;
	}
	
	/**
	 * Only "1" and any casing of "true" give true. Everything else gives false: null, empty, "0",
	 * "false", and also unrecognised text such as "yes", "2" or " true" with a space. For example,
	 * "TRUE" maps to true and "2" maps to false.
	 */
	private boolean parseBoolean(String booleanString)
	{
		boolean result = false;
		
		if(booleanString == null)
		{
			result = false;
		}
		else if(booleanString.length() < 1)
		{
			result = false;
		}
		else if(booleanString.equals("0"))
		{
			result = false;
		}
		else if(booleanString.equalsIgnoreCase("false"))
		{
			result = false;
		}
		else if(booleanString.equals("1"))
		{
			result = true;
		}
		else if(booleanString.equalsIgnoreCase("true"))
		{
			result = true;
		}
		
		return result;
	}

}
