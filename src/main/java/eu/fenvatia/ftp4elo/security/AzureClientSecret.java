package eu.fenvatia.ftp4elo.security;

/**
 * A client secret of an Azure application, kept in the credential store under an id of its own.
 */
public class AzureClientSecret {

    private String id;
    private String tenantId;
    private String applicationId;
    private String clientSecret;

    public String getId() {
        return id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
