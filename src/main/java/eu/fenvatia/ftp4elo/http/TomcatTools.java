package eu.fenvatia.ftp4elo.http;

import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

/**
 * Helpers for Tomcat login configs and security constraints.
 */
public class TomcatTools {
    /**
     * The standard servlet name for HTTP basic authentication.
     */
    public static final String BASIC_AUTH_METHOD = "BASIC";
    /** The client-cert authentication method. */
    public static final String CLIENT_CERT_AUTH_METHOD = "CLIENT-CERT";
    /** The apitoken authentication method. */
    public static final String API_TOKEN_AUTH_METHOD = "APITOKEN";
    /** The combined BASIC/APITOKEN authentication method. */
    public static final String COMBINED_AUTH_METHOD = "COMBINED";


    /** Creates a basic authentication config. */
    public static LoginConfig createBasicLoginConfig() {
        LoginConfig config = new LoginConfig();
        config.setAuthMethod(BASIC_AUTH_METHOD);
        return config;
    }

    /** Creates a combined authentication config. */
    public static LoginConfig createCombinedLoginConfig() {
        LoginConfig config = new LoginConfig();
        config.setAuthMethod(COMBINED_AUTH_METHOD);
        return config;
    }

    /** Creates a pki authentication config. */
    public static LoginConfig createPKILoginConfig() {
        LoginConfig config = new LoginConfig();
        config.setAuthMethod(CLIENT_CERT_AUTH_METHOD);
        return config;
    }


    /** Creates a security restriction for a path, a list of required roles and a required security collection. */
    public static SecurityConstraint createSecurityConstraint(String path, String[] requiredRoles,
                                                              String displayName,
                                                              String secCollectionName) {
        // Take over pattern, append slashes if no file extension or wildcard is given.
        if (!path.contains(".") && !path.endsWith("/*")) {
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            path = path + "*";
        }

        // Fixed to false, so the CONFIDENTIAL user constraint below is never set.
        boolean requireSsl = false;
        SecurityConstraint securityConstraint = new SecurityConstraint();
        securityConstraint.setDisplayName(displayName);

        SecurityCollection securityCollection =
           new SecurityCollection(secCollectionName, "");
        securityCollection.addPattern(path);
        securityConstraint.addCollection(securityCollection);

        // requiredRoles must not be null. An empty array yields an auth constraint that names no
        // role, and under the servlet specification that admits no user.
        for (String role : requiredRoles) {
            securityConstraint.addAuthRole(role);
        }

        // Requires an authenticated user in one of the listed roles for the pattern.
        securityConstraint.setAuthConstraint(true);

        if (requireSsl) {
            securityConstraint.setUserConstraint("CONFIDENTIAL");
        }

        return securityConstraint;
    }
}
