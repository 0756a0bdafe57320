package com.belvenix.auth;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticatedUser extends DataTypeMap implements Principal,
        Serializable, IToJSON {
    // LOGGING
    // --------------------------------------------------------------------------------------------
    private static Logger log = new Logger(AuthenticatedUser.class.getName());

    // CONSTANTS
    // --------------------------------------------------------------------------------------------
    private static final String userNameField = "isc_username";

    // FIELDS
    // --------------------------------------------------------------------------------------------
    // virtual field holding the real user name, which differs from the user name while masquerading
    private static final String realUserNameField = "isc_real_username";

    // Fields allowed to be included in the toJS() representation of
    // this AuthenticatedUser object. The constructors add the user name fields to this list
    private List<String> clientSafeFields;
    private List<String> roles = new ArrayList<String>();
    private String superUserRole;

    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------
    public AuthenticatedUser() {
        // Leaves clientSafeFields and superUserRole unset; only the other constructors fill them.
        super();
    }

    public AuthenticatedUser(String username, IAuthenticator authenticator) {
        this(username, new HashMap(), authenticator);
    }

    public AuthenticatedUser(String username, Map userData, IAuthenticator authenticator) {
        super(userData);

        // copy authenticator info
        if (authenticator == null) {
            this.clientSafeFields = new ArrayList<String>();
        } else {
            this.clientSafeFields = authenticator.getClientSafeFields();
            this.superUserRole = authenticator.getSuperUserRole();

            // obtain and cache roles for user
            try {
                // If this throws, roles keeps its empty initial list, so the user is treated as
                // having no roles.
                this.roles = authenticator.getUserRoles(userData);
            } catch (Exception e) {
                // treat the user as though they have no roles
                log.error("Failed to obtain user roles", e);
            }
        }

        this.put(userNameField, username);
        // Adding the name fields only when absent keeps them from being listed twice, even if the
        // authenticator already names them.
        if (!clientSafeFields.contains(userNameField)) clientSafeFields.add(userNameField);

        // The real name starts equal to the user name, so a new user is not masquerading until
        // setRealUserName gives a different value.
        this.put(realUserNameField, username);
        if (!clientSafeFields.contains(realUserNameField)) clientSafeFields.add(realUserNameField);
    }

    // CONVENIENCE METHODS
    // --------------------------------------------------------------------------------------------
    /**
     * Convenience method to get the user name.
     *
     * @return the user name
     */
    public String getUserName() {
        return getString(userNameField);
    }

    /**
     * Convenience method to get the real user name.
     *
     * @return the user name of the real user, ignoring any masquerade
     */
    public String getRealUserName() {
        // Falls back to the user name when the real name field is absent.
        return getString(realUserNameField, getUserName());
    }

    /**
     * Sets the real user name field to the given value
     *
     * @param realName the real user name
     */
    public void setRealUserName(String realName) {
        this.put(realUserNameField, realName);
    }

    /**
     * Checks if this object is being used to represent masquerading, that is, if the
     * real user name does not match the standard user name
     *
     * @return true if this object is representing a masqueraded user, false otherwise
     */
    public boolean isMasquerading() {
        // The real name never falls back to null while a user name is set, so this is true only
        // when the two names differ.
        return getRealUserName() != null && !getUserName().equals(getRealUserName());
    }

    // INSTANCE NEEDS
    // --------------------------------------------------------------------------------------------
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof AuthenticatedUser)) return false;
        if (o == this) return true;
        // Equality and hashCode use only the user name, so two users with the same name are equal
        // whatever their roles or data.
        return this.getName()
                .equals(((AuthenticatedUser)o).getName());
    }

    /**
     * If this class overrides equals(), it should override hashCode()
     *
     * @return a hash code obtained via the getName() method
     */
    public int hashCode() {
        return this.getName().hashCode();
    }

    public String toString() {
        return this.getClass().getName() + " (" + this.getName() + ")";
    }

    // SERIALIZATION
    // --------------------------------------------------------------------------------------------
    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
        // Only the client safe fields are written, so other entries from userData stay out of the
        // JSON.
        jsTrans.toJS(this.clientSafeMap(), out);
    }

    public DataTypeMap clientSafeMap() {
        // copy of this map restricted to the client safe fields
        HashMap clientSafeMap = new HashMap(this);
        DataTools.divideMap(clientSafeMap, clientSafeFields);
        return new DataTypeMap(clientSafeMap);
    }

    // ROLES
    // --------------------------------------------------------------------------------------------
    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public boolean inRole(String role) {
        if (role == null) return false;
        return roles.contains(role);
    }

    public boolean isSuper() {
        return isSuperUser();
    }

    public boolean isSuperUser() {
        // With no authenticator superUserRole stays null, and inRole(null) is false, so no user
        // counts as super.
        return inRole(superUserRole);
    }

    public boolean canMasquerade() {
        // A user who is already masquerading keeps this right even when the current identity lacks
        // the super user role.
        return isSuper() || isMasquerading();
    }

    // Callbacks
    // --------------------------------------------------------------------------------------------
    // Implementation for Principal interface
    public String getName() {
        return getUserName();
    }
}
