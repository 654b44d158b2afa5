package com.ralrinex.org;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents all possible permissions in Ralrinex.
 *
 */
public class RalrinexPermissions implements Parcelable{

	public static enum PermissionType {ALL, NONE, LIST, ANONYMOUS};
	public static enum AccessType {ADMIN, READ, RW};
	private static String TAG = "RalrinexPermissions";
	
	/* Admin Permission access */
	private PermissionType adminPermissionType;
    private ArrayList<String> adminUsers;
    /* Read Permission access */
    private PermissionType readPermissionType;
    private ArrayList<String> readUsers;
	/* RW Permission access */
    private PermissionType rwPermissionType;
    private ArrayList<String> rwUsers;
    /* ACL version (if no -> null) */
    private Integer version;

	
	/**
	 * Creates a default Permission: only the current user (session opened) administers the object, read and rw are set to NONE.
	 */
	public RalrinexPermissions() {
		// The default admin list holds the user id at construction time, which is "" if no user is
		// set yet.
		adminPermissionType = PermissionType.LIST;

        adminUsers = new ArrayList<String>();
        adminUsers.add(Ralrinex.getUserId());
        
        readPermissionType = PermissionType.NONE;
        readUsers = new ArrayList<String>();
        
        rwPermissionType = PermissionType.NONE;
        rwUsers = new ArrayList<String>();
	}

	/**
	 * Internal constructor for parcels
	 */
	public RalrinexPermissions(Parcel in) {
		// Must read in the same order writeToParcel writes; version is not parcelled, so it comes
		// back null.
		adminPermissionType = (PermissionType) in.readSerializable();
        adminUsers = (ArrayList<String>) in.readSerializable();
        readPermissionType = (PermissionType) in.readSerializable();
        readUsers = (ArrayList<String>) in.readSerializable();
        rwPermissionType = (PermissionType) in.readSerializable();
        rwUsers = (ArrayList<String>) in.readSerializable();
	}

	/**
	 * Getter for admin type
	 * @return
	 */
	public PermissionType getAdminPermissionType() {
		return adminPermissionType;
	}

	/**
	 * Getter for read type
	 * @return
	 */	
	public PermissionType getReadPermissionType() {
		return readPermissionType;
	}

	/**
	 * Getter for rw type
	 * @return
	 */	
	public PermissionType getRwPermissionType() {
		return rwPermissionType;
	}

	/**
	 * Getter for the users with admin permission
	 * @return
	 */
	public ArrayList<String> getAdminUsers() {
		return adminUsers;
	}

	/**
	 * Getter for the users with read permission
	 * @return
	 */
	public ArrayList<String> getReadUsers() {
		return readUsers;
	}

	/**
	 * Getter for the users with rw permission
	 * @return
	 */
	public ArrayList<String> getRwUsers() {
		return rwUsers;
	}

	public Integer getVersion() {
		// Null when the server sent no version.
		return version;
	}
	
	/**
	 * Changes permission for a specific access type, PermissionType and list of users
	 * @param type type of access (ADMIN,READ,RW)
	 * @param pType type of permission (LIST -> users associated, [ALL, NONE, ANONYMOUS] -> no list attached)
	 * @param users list of users (LIST -> list of users, [ALL, NONE, ANONYMOUS] -> [null])
	 */
	public void setUserPermissions(AccessType type, PermissionType pType, List<String> users){
		String typeName;
		
		// A LIST with null users falls to the else branch, where calling name() on pType would be
		// reached; a null pType throws there.
		if (pType == PermissionType.LIST && users != null){
			
			switch (type){
		        case ADMIN:
		        	adminPermissionType = PermissionType.LIST;
		        	// The caller's list is copied, so any List type works and later changes here
		        	// leave it alone.
		        	adminUsers = new ArrayList<String>(users);
		        	break;
		        case READ:
		        	readPermissionType = PermissionType.LIST;
		        	readUsers = new ArrayList<String>(users);
		        	break;
		        case RW:
		        	rwPermissionType = PermissionType.LIST;
		        	rwUsers = new ArrayList<String>(users);
		        	break;
		        default:
		        	break;
			}
		}else{
		
			// ANONYMOUS is turned into the "?" marker so the branches below can test for it.
			typeName = pType.name();
			if (typeName.equals("ANONYMOUS")) {
	            typeName = "?";
	        } else {
	            typeName = pType.name();
	        }

			switch (type){
		        case ADMIN:
		        	adminUsers.clear();
		        	if (typeName.equals("?")){
		        		adminPermissionType = PermissionType.ALL;
		                Log.w(TAG, "ANONYMOUS value is not allowed. Set to ALL");
		            }else{
		            	adminPermissionType = pType;
		            }
		        	break;
		        case READ:
		        	readUsers.clear();
		        	// READ keeps ANONYMOUS as is; ADMIN and RW turn it into ALL.
		        	readPermissionType = pType;
		        
		        	break;
		        case RW:
		        	rwUsers.clear();
		        	if (typeName.equals("?")){
		        		rwPermissionType = PermissionType.ALL;
		                 Log.w(TAG, "ANONYMOUS value is not allowed. Set to ALL");
		            }else{
		            	rwPermissionType = pType;
		            }
		            break;
		        default:
		        	break;
			}
		}
	
	}
	
	/**
	 * Method for parsing the permssions received from Ralrinex REST server.
	 * @param jsonPermission Permission received from Ralrinex server
	 * @return A Permission object with all permissions configured
	 */
	public static RalrinexPermissions parseRestResponse(String jsonPermission){
		// Starts from the default ACL, so any section missing from the JSON keeps its default,
		// including the current user as admin.
		RalrinexPermissions acl = new RalrinexPermissions();
		
		try {
			if (jsonPermission != null){
				JSONObject jsob = new JSONObject(jsonPermission);
				
				if (jsob.has("read") && jsob.getJSONObject("read").has("user")){
					ArrayList<String> usr = new ArrayList<String>();
					// The "user" value is read as a string and parsed again as an array; an empty
					// array makes getString(0) throw, which ends parsing and returns the ACL as
					// built so far.
					JSONArray array = new JSONArray(jsob.getJSONObject("read").getString("user"));

					// Only the first entry is checked for a keyword; for example ["NONE","u1"]
					// becomes NONE and u1 is dropped.
					if (array.getString(0).equals("NONE")){
						acl.setUserPermissions(AccessType.READ, PermissionType.NONE, null);
					}else if (array.getString(0).equals("ALL")){
						acl.setUserPermissions(AccessType.READ, PermissionType.ALL, null);
					}else if (!array.getString(0).equals("?")){
		
						for (int i=0; i<array.length();i++){
							 usr.add(array.getString(i));		
						}

						acl.setUserPermissions(AccessType.READ, PermissionType.LIST, usr);
						
					}else{
						acl.setUserPermissions(AccessType.READ, PermissionType.ANONYMOUS, null);
					}
				}

				if (jsob.has("rw") && jsob.getJSONObject("rw").has("user")){

					ArrayList<String> usr = new ArrayList<String>();
					JSONArray array = new JSONArray(jsob.getJSONObject("rw").getString("user"));


					
					if (array.getString(0).equals("NONE")){
						
						acl.setUserPermissions(AccessType.RW, PermissionType.NONE, null);
					}else if (!array.getString(0).equals("ALL")){
		
						for (int i=0; i<array.length();i++){
							usr.add(array.getString(i));
			
						}

						acl.setUserPermissions(AccessType.RW, PermissionType.LIST, usr);
			
					}else{
						acl.setUserPermissions(AccessType.RW, PermissionType.ALL, null);
					}
				}
				
				
				if (jsob.has("admin") && jsob.getJSONObject("admin").has("user")){

					ArrayList<String> usr = new ArrayList<String>();
					JSONArray array = new JSONArray(jsob.getJSONObject("admin").getString("user"));
	

					if (array.getString(0).equals("NONE")){
						acl.setUserPermissions(AccessType.ADMIN, PermissionType.NONE, null);
					}else if (!array.getString(0).equals("ALL")){
		
						for (int i=0; i<array.length();i++){
							usr.add(array.getString(i));
		
						}

						acl.setUserPermissions(AccessType.ADMIN, PermissionType.LIST, usr);
			
					}else{
						acl.setUserPermissions(AccessType.ADMIN, PermissionType.ALL, null);
					}
				}
				
				// JSONObject.NULL equals null, so an explicit JSON null leaves version unset.
				if (jsob.has("version") && jsob.get("version").equals(null)==false){
					acl.version = jsob.getInt("version");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return acl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes a RalrinexPermission in a parcel structure.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reading order in the Parcel constructor.
		dest.writeSerializable(adminPermissionType);
		dest.writeSerializable(adminUsers);
		dest.writeSerializable(readPermissionType);
		dest.writeSerializable(readUsers);
		dest.writeSerializable(rwPermissionType);
		dest.writeSerializable(rwUsers);
	}

	/**
	 * Generates an instance of the Parcel.Creator interface with all the objects of this class.
	 */
	public static final Parcelable.Creator<RalrinexPermissions> CREATOR = new Creator<RalrinexPermissions>() {

		@Override
		public RalrinexPermissions createFromParcel(Parcel in) {
			return new RalrinexPermissions(in);
		}

		@Override
		public RalrinexPermissions[] newArray(int size) {
			return new RalrinexPermissions[size];
		}
	};
	
	public JSONObject toJSON() {
        JSONObject acl = new JSONObject();

        try {
            JSONArray userContent = new JSONArray();

            JSONObject readPermissions = new JSONObject();

            if (this.getReadPermissionType() != PermissionType.LIST){

            	// Only read permissions write ANONYMOUS as "?", the same marker parseRestResponse
            	// reads back.
            	if (this.getReadPermissionType() == PermissionType.ANONYMOUS){
            		userContent.put("?");
            	}else{
            		userContent.put(this.getReadPermissionType().name());
            	}
            }else{
            	
	            for (String user: this.getReadUsers()) {
	                userContent.put(user);
	            }
            }
            readPermissions.put("user", userContent);
            // Groups are always sent empty; parseRestResponse does not read them.
            readPermissions.put("groups", new JSONArray());

            userContent = new JSONArray();
            JSONObject rwPermissions = new JSONObject();

            if (this.getRwPermissionType() != PermissionType.LIST){
            	userContent.put(this.getRwPermissionType().name());
            }else{
	            for (String user: this.getRwUsers()) {
	                userContent.put(user);
	            }
            }
            rwPermissions.put("user", userContent);
            rwPermissions.put("groups", new JSONArray());

            userContent = new JSONArray();
            JSONObject adminPermissions = new JSONObject();

            if (this.getAdminPermissionType() != PermissionType.LIST){
            	userContent.put(this.getAdminPermissionType().name());
            }else{
	            for (String user: this.getAdminUsers()) {
	                userContent.put(user);
	            }
            }
            adminPermissions.put("user", userContent);
            adminPermissions.put("groups", new JSONArray());

            
            acl.put("read", readPermissions);
            acl.put("rw", rwPermissions);
            acl.put("admin", adminPermissions);
            if (version != null){ acl.put("version", version); }
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return acl;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
	
}
