/*
 * Builds an OAuth 1.0 Authorization header signed with HMAC-SHA1. generateHeader strips the query
 * from the URL and keeps its pairs. It adds a fresh nonce and timestamp to the metadata's oauth
 * parameters and merges in the caller's parameters. The sorted, encoded set is signed with the
 * consumer and token secrets. Only the oauth parameters and the signature go into the header
 * itself.
 */
package com.zenriza.connector.httprest.core.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class OAuth {

    /** Percent-encode a String according to the OAuth 1.0 spec */
    @SuppressWarnings("deprecation")
	private static String encode(String decode) throws UnsupportedEncodingException {
        // URLEncoder encodes a space as "+", keeps "*" and encodes "~", but OAuth needs "%20",
        // "%2A" and "~".
        return URLEncoder.encode(decode, "UTF-8")
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    public static String
    generateHeader(String surl, String httpMethod, OAuthMetadata metadata, Map<String, String> parameters) throws UnsupportedEncodingException {

        // TreeMap keeps keys sorted, which gives the parameter order the signature base string
        // needs.
        Map<String,String> tmpParameters = new TreeMap<String,String>();
        String signature = "";
        String encodedSignature = "";

        // URL parameters
        Map<String, String> urlParameters = new HashMap<String, String>();
        // The query is cut off the URL for the base string. A query part without '=' is a name
        // with an empty value, and an empty part, as after a trailing '&', is skipped.
        if (surl.contains("?")) {
            String surlTemp = surl.substring(surl.indexOf("?") + 1);
            surl = surl.substring(0,surl.indexOf("?"));
            boolean moreParameters = true;
            while (moreParameters) {

                if (surlTemp.contains("&")) {
                    String param = surlTemp.substring(0,surlTemp.indexOf("&"));
                    surlTemp = surlTemp.substring(surlTemp.indexOf("&") + 1);
                    if (!param.contains("="))
                        param += "=";
                    // The length check skips the "=" made from an empty part. A bare name like
                    // "flag" is stored with an empty value.
                    if (param.length() > 1)
                        urlParameters.put(param.substring(0,param.indexOf("=")), param.substring(param.indexOf("=") + 1));
                } else {
                    String param = surlTemp;
                    if (!param.contains("="))
                        param += "=";
                    if (param.length() > 1)
                        urlParameters.put(param.substring(0,param.indexOf("=")), param.substring(param.indexOf("=") + 1));
                    moreParameters = false;
                }
            }
        }

        // oauth parameters
        Map<String, String> map = new TreeMap<String, String>(metadata.getParameters());
        map.put("oauth_nonce", generateNonce());
        map.put("oauth_timestamp", timestamp());

        // A later putAll wins on a shared key, so caller parameters override the oauth ones.
        tmpParameters.putAll(map);
        tmpParameters.putAll(metadata.getParameters());
        tmpParameters.putAll(parameters);

        // encode
        Set<String> keys = tmpParameters.keySet();
        // Replacing the value of an existing key is not a structural change, so it is allowed
        // while iterating. Null values become empty strings.
        for (String key: keys) {
            String value = tmpParameters.get(key);
            if (value != null) {
                tmpParameters.put(key, encode(value));
            } else {
                tmpParameters.put(key, "");
            }

        }
        String concatParameters = "";
        // Query pairs join after the encoding pass, so they are signed exactly as written in the
        // URL. They also replace any parameter with the same name.
        tmpParameters.putAll(urlParameters);

        int i = 0;
        for(String key: tmpParameters.keySet()) {
            String value = tmpParameters.get(key);
            if (i++ > 0)
                concatParameters += "&";
            concatParameters += key + "=" + value;
        }
        // The method goes in as given, with no encoding or case change. The URL and the joined
        // pairs are each encoded once more.
        String signature_base_string = httpMethod + "&" + encode(surl) + "&" + encode(concatParameters);
        // The signing key is the encoded consumer secret and the encoded token secret joined by
        // '&'.
        String signKey = encode(metadata.consumerSecret)+"&"+encode(metadata.tokenSecret);
        byte[] result = hashHmacSHA1(signKey, signature_base_string);
        signature = DatatypeConverter.printBase64Binary(result);
        encodedSignature = encode(signature);
        String header = "OAuth ";
        // map holds only the metadata parameters, nonce and timestamp, so caller and query
        // parameters are signed but not written to the header. Apart from the signature, header
        // values are written without encoding.
        map.put("oauth_signature", encodedSignature);

        i = 0;
        Set<String> keySet = map.keySet();
        for (String paramName: keySet) {
            String paramValue = map.get(paramName);
            if (i++ > 0)
                header += ", ";
            header += paramName + "=" + "\"" + paramValue + '"';
        }

        return header;

    }

    public static String generateNonce() {
        Random gen = new SecureRandom();
        StringBuilder nonceBuilder = new StringBuilder("");
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int baseLength = base.length();
        // Draws 32 letters from the 52 upper and lower case letters.
        for (int i=32; i>0; i--) {
            int position = gen.nextInt(baseLength);
            nonceBuilder.append(base.charAt(position));
        }
        return nonceBuilder.toString();
    }
    public static String timestamp() {
        // Whole seconds since the Unix epoch.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static byte[] hashHmacSHA1(String signKey, String signature_base_string) {

        // getBytes() uses the platform's default charset, here for the key and below for the base
        // string.
        SecretKeySpec keySpec =
                new SecretKeySpec(signKey.getBytes(), "HmacSHA1");

        byte[] result = null;

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            result = mac.doFinal(signature_base_string.getBytes());

        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm or a rejected key is only printed, and the method then returns
            // null.
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return result;

    }

}
