package com.belvenix.datasource;

import com.belvenix.util.DataTools;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Field-level security declared in a DataSource definition: a field's
 * <code>viewRequiresRole</code> and <code>editRequiresRole</code> (comma-separated roles, any one
 * of which admits) decide whether the current user may see and edit it.
 */
public class DeclarativeSecurity {

    /**
     * Marks each field of the DataSource's annotated config that the request's user may not see
     * with <code>canView: false</code> (and so <code>canEdit: false</code>), and each field the
     * user may not edit with <code>canEdit: false</code>.
     */
    public static void annotateDataSourceFields(DataSource ds, ServletRequest request) throws Exception {
        Object fields = ds.getAnnotatedConfig().get("fields");
        // A config without a fields list is left unchanged.
        if (!(fields instanceof List)) return;
        for (Object f : (List) fields) {
            Map field = (Map) f;
            // Failing the view check also denies edit, and the edit role is then not checked.
            if (!hasRole(field.get("viewRequiresRole"), request)) {
                field.put("canView", Boolean.FALSE);
                field.put("canEdit", Boolean.FALSE);
            } else if (!hasRole(field.get("editRequiresRole"), request)) {
                field.put("canEdit", Boolean.FALSE);
            }
        }
    }

    /** True if no roles are required, or the request's user has one of them. */
    static boolean hasRole(Object roles, ServletRequest request) {
        // A field that names no role is open to every user.
        if (roles == null) return true;
        for (String role : DataTools.commaSeparatedStringToList(roles.toString())) {
            // A request that is not an HttpServletRequest has no roles, so any required role
            // denies it.
            if (request instanceof HttpServletRequest && ((HttpServletRequest) request).isUserInRole(role)) return true;
        }
        // An empty role list also ends here and denies access.
        return false;
    }
}
