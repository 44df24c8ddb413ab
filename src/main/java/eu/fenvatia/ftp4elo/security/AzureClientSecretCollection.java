/*
 * Holds Azure client secrets in list order and finds one by a case-insensitive match on its
 * internal id or its application id.
 */
package eu.fenvatia.ftp4elo.security;

import eu.fenvatia.elo.easyapi.utils.StringUtils;

import java.util.ArrayList;

public class AzureClientSecretCollection extends ArrayList<AzureClientSecret> {

    private static final long serialVersionUID = -5551904868553131724L;

    /**
     * Scans in order and returns the first secret whose id matches ignoring case, or null if none
     * does. An empty id throws instead.
     */
    public AzureClientSecret getById(String id) {
        if(StringUtils.isEmpty(id))
            throw new IllegalArgumentException("Secret id (internal id) must not be empty");
        AzureClientSecret ret = null;

        for (AzureClientSecret sec : this) {
            if(id.equalsIgnoreCase(sec.getId())) {
                ret = sec;
                break;
            }
        }

        return ret;
    }
    /**
     * Same search on the application id. If several entries share one, the earliest in list order
     * wins.
     */
    public AzureClientSecret getByClientId(String id) {
        if(StringUtils.isEmpty(id))
            throw new IllegalArgumentException("ClientId/ApplicationId must not be empty");
        AzureClientSecret ret = null;

        for (AzureClientSecret sec : this) {
            if(id.equalsIgnoreCase(sec.getApplicationId())) {
                ret = sec;
                break;
            }
        }

        return ret;
    }
}
