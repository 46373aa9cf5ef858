/*
 * Turns a map of authentication settings into the value of an Authorization header, picking the
 * scheme from the map's "type" entry: "basic", "oauth2" or "oauth". Each private helper reads its
 * own keys from the map and converts string entries to numbers, booleans or enum values where
 * needed. It then builds the matching authentication object and asks it for a header, passing a
 * null server challenge. Only the "oauth" case uses the request method and URL. A missing or
 * unrecognised type yields null rather than an error.
 */
package com.zenriza.connector.httprest.core.auth;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class AuthenticationFactory {
      /**
       * The type entry must be a String, because any other value type fails the cast in the
       * switch. Matching is case-sensitive, so "Basic" matches no case and null is returned.
       */
      public static String getAuthHeader(Map<String, Object> authParameters,String method,URL url) throws Exception {
        String authorizationValue = null;
        if (authParameters.get("type") != null) {
            switch ((String) authParameters.get("type")) {

                case "basic":
                    authorizationValue = getBasicAuthHeader(authParameters);
                    break;

                case "oauth2":
                    authorizationValue = getOauth2Header(authParameters);
                    break;

                case "oauth":
                    authorizationValue = getOauthHeader(authParameters, method, url);
                    break;
            }

        }
        return authorizationValue;
    }

    @SuppressWarnings("unchecked")
    private static String getBasicAuthHeader(Map<String, Object> authParameters) throws Exception {
        String userName,password;
        userName = (String) authParameters.get("userName");
        password = (String) authParameters.get("password");
        // The user name comes from the "userName" key, and BasicAuthentication turns a missing
        // password into an empty one.
        return new BasicAuthentication(userName, password).getAuthenticationHeaderValue(null);
    }

    @SuppressWarnings("unchecked")
    private static String getOauth2Header(Map<String, Object> authParameters) throws Exception {
        String clientId,clientSecret,flowType,authorizationEndpoint,accessToken,refreshToken,tokenEndpoint;
        String userName,password,redirectionEndpoint,scope = null,tokenEndpointHttpMethod;
        Integer expiresIn=null;
        Integer numberOfAttempts = null;
        Integer connectionTimeout =null;
        boolean enableCertificate = true,enableHost = true;
        String enableCertificateVerification,enableHostnameVerification;
        boolean sendClientIdBool,sendClientSecretBool;
        OAuth2.CredentialMode sendClientCredentialsPolicy = OAuth2.CredentialMode.NONE;
        Map<String, String> authorizationParameters;
        Map<String, String> additionalHttpHeaders;
        clientId = (String) authParameters.get("clientId");
        tokenEndpointHttpMethod = (String) authParameters.get("tokenEndpointHttpMethod");
        redirectionEndpoint = (String) authParameters.get("redirectionEndpoint");
        accessToken = (String) authParameters.get("accessToken");
        authorizationEndpoint = (String) authParameters.get("authorizationEndpoint");
        // Numeric settings arrive as strings and are parsed only when present. An absent key stays
        // null, while a non-numeric value throws NumberFormatException.
        if(authParameters.get("expiresIn")!=null) {
            expiresIn = Integer.valueOf((String) authParameters.get("expiresIn"));
        }
        tokenEndpoint = (String) authParameters.get("tokenEndpoint");
        clientSecret = (String) authParameters.get("clientSecret");
        if(authParameters.get("numberOfAttempts")!=null) {
            numberOfAttempts = Integer.valueOf((String) authParameters.get("numberOfAttempts"));
        }
        if(authParameters.get("connectionTimeout")!=null) {
            connectionTimeout = Integer.valueOf((String) authParameters.get("connectionTimeout"));
        }
        flowType = (String) authParameters.get("flowType");
        refreshToken = (String) authParameters.get("refreshToken");
        // The scope list is joined with single spaces, so ["read", "write"] becomes "read write".
        // The entry must be an ArrayList of strings.
        if(authParameters.get("scope")!=null) {
            scope = String.join(" ", (ArrayList<String>) authParameters.get("scope"));
        }
        sendClientIdBool = false;
        if(authParameters.get("useClientId4TokenGeneration")!=null) {
            // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
            // count as false.
            sendClientIdBool = Boolean.valueOf( (String) authParameters.get("useClientId4TokenGeneration"));
        }

        sendClientSecretBool = false;
        if(authParameters.get("useClientSecret4TokenGeneration")!=null) {
            sendClientSecretBool = Boolean.valueOf( (String) authParameters.get("useClientSecret4TokenGeneration"));
        }
        if(authParameters.get("sendClientCredentialsPolicy")!=null) {
            sendClientCredentialsPolicy = OAuth2.CredentialMode.fromLabel((String) authParameters.get("sendClientCredentialsPolicy"));
        }

        // An explicit sendClientCredentialsPolicy always wins. The two flags are consulted only
        // when the policy is NONE and the client id flag is set. For example, no policy with
        // useClientId4TokenGeneration "true" and useClientSecret4TokenGeneration "false" gives
        // PARAMETER_CLIENT_ID, and the secret flag alone changes nothing.
        if((sendClientCredentialsPolicy == OAuth2.CredentialMode.NONE) && sendClientIdBool){
            if (sendClientSecretBool)
                sendClientCredentialsPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET;
            else
                sendClientCredentialsPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID;
        }
        enableCertificateVerification = (String) authParameters.get("enableCertificateVerification");
        // Both verification switches default to on. A missing or empty entry keeps true, while any
        // non-empty value other than "true" turns the check off.
        if((enableCertificateVerification!=null)&&(!enableCertificateVerification.isEmpty())){
            enableCertificate = Boolean.valueOf(enableCertificateVerification);
        }
        enableHostnameVerification = (String)authParameters.get("enableHostnameVerification");
        if((enableHostnameVerification!=null)&&(!enableHostnameVerification.isEmpty())){
            enableHost = Boolean.valueOf(enableHostnameVerification);
        }

        // The password-flow user name is read from "username", a different key from the "userName"
        // read for basic.
        userName = (String) authParameters.get("username");
        password = (String) authParameters.get("password");
        // These two maps are passed through unchanged and are null when their keys are absent.
        authorizationParameters = (Map<String,String>) authParameters.get("authorizationParameter");
        additionalHttpHeaders = (Map<String,String>) authParameters.get("additionalHttpHeaders");
        return new OAuth2Authentication(accessToken, refreshToken, tokenEndpoint, clientId, clientSecret,
                expiresIn, numberOfAttempts, connectionTimeout, flowType, authorizationEndpoint
                , userName, password, redirectionEndpoint, scope, sendClientCredentialsPolicy,
                tokenEndpointHttpMethod, authorizationParameters,enableHost,enableCertificate,
                additionalHttpHeaders).getAuthenticationHeaderValue(null);

    }

    @SuppressWarnings("unchecked")
    private static String getOauthHeader(Map<String, Object> authParameters,String method,URL url) throws Exception {
        String consumerKey,consumerSecret,token,tokenSecret,signatureMethod;
        signatureMethod = (String) authParameters.get("signatureMethod");
        token = (String) authParameters.get("token");
        consumerSecret = (String) authParameters.get("consumerSecret");
        consumerKey = (String) authParameters.get("consumerKey");
        tokenSecret = (String) authParameters.get("tokenSecret");
        // The request method and URL are passed along with the consumer and token credentials, and
        // any credential whose key is absent is null.
        return new OAuthAuthentication(url, method, consumerKey, consumerSecret, signatureMethod, token
                , tokenSecret).getAuthenticationHeaderValue(null);

    }
}
