package com.ralrinex.org.users;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralrinex.org.users.RalrinexAuthNode.AuthType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores user data from different signInX calls into KSO. In case the user sends different signIn
 * methods to either login/create with different methods, data will be stored here. Otherwise, a
 * single element map is better.
 * <ul>
 *    <li>Email signIn</li>
 *    <li>Facebook signIn</li>
 *    <li>RalrinexAuthNode signIn</li>
 * </ul>
 *
 */
@SuppressWarnings("serial")
public class RalrinexAuthData extends HashMap<RalrinexAuthNode.AuthType, RalrinexAuthNode> implements Parcelable {

    /**
     * Constructor
     */
    public RalrinexAuthData() {
        super();
    }

    /**
     * Constructor
     *
     * @param in The parcel to unmarshall
     */
    public RalrinexAuthData(Parcel in) {

        if (in != null) {
            // retrieve the ordering...
            @SuppressWarnings("unchecked")
            ArrayList<RalrinexAuthNode.AuthType> keys = (ArrayList<RalrinexAuthNode.AuthType>) in.readSerializable();

            // then retrieve the bundle
            Bundle bundle = in.readBundle(RalrinexAuthNode.class.getClassLoader());

            // unpack the data
            for (RalrinexAuthNode.AuthType key : keys) {
                // Each key's toString() names its bundle entry. writeToParcel must use the same
                // naming for the nodes to be found.
                put (key, bundle.getParcelable(key.toString()));
            }
        }
    }

    /**
     * Adds the Authenticator so they can be used once the user is saved to KSO. It will replace
     * the old ones.
     *
     * @param authNode The node to add to authData
     */
    public void addAuthenticator(RalrinexAuthNode authNode) {
        // A key maps to one node, so an added authenticator replaces any earlier one of the same
        // type.
        if (containsKey(authNode.getType())) {
            remove(authNode.getType());
        }
        put(authNode.getType(), authNode);
    }

    /**
     * Adds the password for the email authentication data in the map
     *
     * @param password The password to add
     *
     * @return True if the password has been added to the map
     */
    public boolean addPassword(String password) {
        boolean result = false;
        // Only succeeds when an EMAIL node is already present. Otherwise nothing is stored and
        // false is returned.
        if (containsKey(AuthType.EMAIL)) {
            get(AuthType.EMAIL).addPassword(password);
            result = true;
        }
        return result;
    }

    /**
     * Adds the validation code for the email authentication data in the map
     *
     * @param validationCode The validation code to add
     *
     * @return True if the validation code has been added to the map
     */
    public boolean addValidationCode(String validationCode) {
        boolean result = false;
        if (containsKey(AuthType.EMAIL)) {
            get(AuthType.EMAIL).addValidationCode(validationCode);
            result = true;
        }
        return result;
    }

    /**
     * Adds the app internal token for the RalrinexAuthNode authentication data in the map
     *
     * @param accessToken The access token to add
     *
     * @return True if the internal token has been added to the map
     */
    public boolean addAppInternalToken(String accessToken) {
        boolean result = false;
        // The internal token is attached only to an existing INTERNAL_TOKEN node. Without one, the
        // call returns false and stores nothing.
        if (containsKey(AuthType.INTERNAL_TOKEN)) {
            get(AuthType.INTERNAL_TOKEN).addAppInternalToken(accessToken);
            result = true;
        }
        return result;
    }

    /**
     * Adds the app internal user id for the RalrinexAuthNode authentication data in the map
     *
     * @param userId The internal user id to add
     *
     * @return True if the userId has been added to the map
     */
    public boolean addAppInternalId(String userId) {
        boolean result = false;
        if (containsKey(AuthType.INTERNAL_TOKEN)) {
            get(AuthType.INTERNAL_TOKEN).addAppInternalId(userId);
            result = true;
        }
        return result;
    }

    /**
     * Returns the Authenticator depending of its type parameter. We can have different ralrinexNode
     *  depeding on the authentication providers to which a user can be associated:
     *
     *  * FACEBOOK
     *  * EMAIL
     *  * INTERNAL_TOKEN (Server)
     *
     * @param type The authentication provider which data is to be retrieved
     *
     * @return the authentication node associated with the type requested if exists,
     *         otherwise {@code null}
     */
    public RalrinexAuthNode getAuthenticator(AuthType type) {
        return get(type);
    }

    /**
     * Returns a JSONObject with all the Authentication Providers info.
     * @return a JSONObject with all the Authentication Providers info.
     */
    public JSONObject toJson(){
        // Stays null only if the JSONObject constructor fails. A JSONException from a put leaves
        // it partly filled.
        JSONObject aux = null;

        try {
            aux = new JSONObject();

            if (containsKey(AuthType.EMAIL)) {
                aux.put("email", get(AuthType.EMAIL).toJson());
            }

            if (containsKey(AuthType.FACEBOOK)) {
                aux.put("facebook", get(AuthType.FACEBOOK).toJson());
            }

            if (containsKey(AuthType.INTERNAL_TOKEN)) {
                aux.put("internalToken", get(AuthType.INTERNAL_TOKEN).toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aux;
    }

    /**
     * Builds a new RalrinexAuthData from API response string.
     *
     * @param response A String containing the RalrinexAuthData to create
     */
    public void parseRestResponse(String response){

        try {
            if (response != null) {
                JSONObject jsob = new JSONObject(response);

                // ==== Email
                if (jsob.has("email")){
                    try {
                        // A missing address falls back to "-". The email constructor rejects an
                        // address that is not valid, and the IOException catch then skips the
                        // EMAIL entry.
                        String email = "-";
                        if (jsob.getJSONObject("email").has("email")) {
                            email = jsob.getJSONObject("email").getString("email");
                        }
                        put(RalrinexAuthNode.AuthType.EMAIL, new RalrinexAuthNode(
                            email,
                            ((JSONObject)jsob.get("email")).getLong("createdAt"),
                            ((JSONObject)jsob.get("email")).getLong("updatedAt")));
                    } catch (IOException e) {
                        // An email entry that fails validation is dropped, while the other
                        // providers are still parsed.
                        e.printStackTrace();
                    }
                }
                // ==== Facebook
                if (jsob.has("facebook")){
                    put(RalrinexAuthNode.AuthType.FACEBOOK, new RalrinexAuthNode(
                            ((JSONObject)jsob.get("facebook")).getString("uid"),
                            "",
                            ((JSONObject)jsob.get("facebook")).getLong("createdAt"),
                            ((JSONObject)jsob.get("facebook")).getLong("updatedAt")));
                }
                // ==== App Internal Login
                if (jsob.has("internalToken")) {
                    RalrinexAuthNode node = new RalrinexAuthNode(
                            ((JSONObject) jsob.get("internalToken")).getLong("createdAt"),
                            ((JSONObject) jsob.get("internalToken")).getLong("updatedAt")
                    );
                    // Only the user id is restored from the response. The access token stays null.
                    node.addAppInternalId(((JSONObject) jsob.get("internalToken")).getString("userId"));
                    put(RalrinexAuthNode.AuthType.INTERNAL_TOKEN, node);
                }
            }
        } catch (JSONException e) {
            // A missing createdAt, updatedAt, uid or userId throws here and stops parsing the
            // remaining providers. Entries already put are kept.
            e.printStackTrace();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // `this` is never null here, so only the size check matters. Both branches write a list
        // then a bundle, keeping the format fixed for the Parcel constructor.
        if ((this != null) && (size() > 0)) {
            // Retrieve the keys, to keep the ordering
            Set<AuthType> keySet = keySet();

            // Create a bundle and put all the ralrinexNode in it
            Bundle b = new Bundle();

            for (AuthType key : keySet) {
                b.putParcelable(key.toString(), get(key));
            }

            // store the keys to keep the ordering
            ArrayList<AuthType> array = new ArrayList<>(keySet);
            // The keys are stored separately from the bundle because the reader iterates this list
            // to rebuild the map.
            dest.writeSerializable(array);

            // and store the bundle
            dest.writeBundle(b);
        } else {
            dest.writeSerializable(new ArrayList<AuthType>());
            dest.writeBundle(Bundle.EMPTY);
        }
    }

    public static final Parcelable.Creator<RalrinexAuthData> CREATOR = new Parcelable.Creator<RalrinexAuthData>() {
        public RalrinexAuthData createFromParcel(Parcel in) {
            return new RalrinexAuthData(in);
        }

        public RalrinexAuthData[] newArray(int size) {
            return new RalrinexAuthData[size];
        }
    };
}
