/*
 * Holds one message between drivers and tells its kind from bracketed markers in the text. The
 * factory copies six string keys into final fields. The is- methods each scan content with their
 * own regex, and getNavTarget pulls coordinates out of a "[NAV|lat,lon]" marker. A message can
 * carry several markers, so more than one check can be true.
 */
package pl.dramelix.atos.dto;

import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverMessageDTO {
    
    public final String id, fromDriver, toDriver, dateCreated, dateDelivered, content;

    public static DriverMessageDTO fromJSONObject(JSONObject json) throws JSONException {
        return new DriverMessageDTO(
                json.getString("id"),
                json.getString("fromDriver"),
                json.getString("toDriver"),
                json.getString("dateCreated"),
                json.getString("dateDelivered"),
                json.getString("content")
        );
    }

    public DriverMessageDTO(String id, String fromDriver, String toDriver, String dateCreated, String dateDelivered, String content) {
        this.id = id;
        this.fromDriver = fromDriver;
        this.toDriver = toDriver;
        this.dateCreated = dateCreated;
        this.dateDelivered = dateDelivered;
        this.content = content;
    }
    
    /**
     * find succeeds when "[ALARM]" appears anywhere in content, on any line. Null content makes
     * matcher throw, which is caught, so the answer is false.
     */
    public boolean isAlarm(){
        
        try{
            
            final Pattern r = Pattern.compile(".*\\[ALARM\\].*");
            final Matcher m = r.matcher(this.content);
            
            if(m.find())
                return true;
            
        }catch(Exception e){}
            
        return false;
        
    }
    
    /**
     * Works like isAlarm, but for "[GIEŁDA]". The marker has to match exactly, including its
     * non-ASCII letter.
     */
    public boolean isNewCronOrder(){
        try{
            
            final Pattern r = Pattern.compile(".*\\[GIEŁDA\\].*");
            final Matcher m = r.matcher(this.content);
            
            if(m.find())
                return true;
            
        }catch(Exception e){}
            
        return false;
    }

    public boolean isNewAssignOrder(){
        try{

            final Pattern r = Pattern.compile(".*\\[ASSIGN\\].*");
            final Matcher m = r.matcher(this.content);

            if(m.find())
                return true;

        }catch(Exception e){}

        return false;
    }

    public boolean isUpdatePhoto(){
        try{

            final Pattern r = Pattern.compile(".*\\[FOTO\\].*");
            final Matcher m = r.matcher(this.content);

            if(m.find())
                return true;

        }catch(Exception e){}

        return false;
    }

    /**
     * Runs the full parse in getNavTarget, so a marker whose coordinates don't parse counts as no
     * target.
     */
    public boolean isNavTarget(){
        return getNavTarget() != null;
    }

    /**
     * Returns null when content is null, has no NAV marker, or holds values that aren't numbers.
     * LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so "[NAV|95,200]"
     * gives 90 and -160.
     */
    public LatLng getNavTarget(){
        try{

            // Both groups are greedy but stop at a closing bracket, so the last comma inside the
            // brackets splits the values, and a later bracketed marker is not taken in.
            // "[NAV|52.1,21.0]" gives lat "52.1" and lon "21.0". Non-numeric parts throw
            // NumberFormatException, which is caught, and null is returned.
            final Pattern r = Pattern.compile(".*\\[NAV\\|([^\\]]*),([^\\]]*)\\].*");
            final Matcher m = r.matcher(this.content);

            if(m.find() && m.groupCount() == 2){

                String lat = m.group(1), lon = m.group(2);

                if(lat != null && lon != null)
                    return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
            }

        }catch(Exception e){}

        return null;
    }
}
