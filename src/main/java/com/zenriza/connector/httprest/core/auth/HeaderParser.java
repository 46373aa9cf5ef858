/*
 * Splits an authentication challenge such as Digest realm="r", nonce="n" into a scheme and a map
 * of name/value parameters. The scheme is the text before the first space, and the parameters come
 * from the comma-separated rest. Values have their surrounding quotes removed, and setData
 * discards the earlier results.
 */
package com.zenriza.connector.httprest.core.auth;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HeaderParser {
    private Map<String, String> parameters;
    private String header;
    private String authenticationScheme;

    public HeaderParser(String header) {
        parameters = new HashMap<String, String>();
        this.header = header;
        parse();
    }

    /**
     * Parses the new header alone, as the constructor does.
     */
    public void setData(String headerString) {
        parameters.clear();
        authenticationScheme = null;
        header = headerString;
        parse();
    }

    private void parse() {
        if (header == null) {
            return;
        }
        // Lookup and set the authentication scheme
        int i;
        i = header.indexOf(" ");
        if (i != -1) {
            authenticationScheme = header.substring(0, i);
        } else {
            // Without a space, the scheme stays null and the whole header is read as parameters.
            i = 0;
        }
        // Split the parameters
        String paramString = header.substring(i).trim();
        String[] paramArray = paramString.split(",");
        for (String param : paramArray) {

            // Get key and value of the parameter
            String[] pair = param.split("=", -1);
            if (pair.length > 1) {
                String key = pair[0].trim();
                String value = pair[1].trim();

                // Strip quotes from value
                if (value.startsWith("\"")) {
                    if (value.endsWith("\"")) {
                        if (value.length() > 2) {
                            value = value.substring(1, value.length() - 1);
                        } else {
                            value = "";
                        }
                    } else {
                        value = value.substring(1);
                    }
                }

                // Some values can be right or left padded with equality chars
                for (int k = 2; k < pair.length; k++) {
                    if (pair[k].endsWith("\"")) {
                        value += "=" + pair[k].substring(0, pair[k].length() - 1);
                    } else {
                        value += "=" + pair[k];
                    }
                }

                // A repeated name keeps its last value, and names are case-sensitive.
                parameters.put(key, value);
            }
        }
    }

    public String getScheme() {
        return this.authenticationScheme;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Collection<String> getParameters() {
        return parameters.keySet();
    }

}
