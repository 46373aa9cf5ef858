/*
 * Reads the settings file named by the first argument as UTF-8 properties, converts them to the
 * engine's parameter map and prints the header for the method and URL given as the second and
 * third arguments.
 */
import java.io.FileReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import com.zenriza.connector.httprest.core.auth.AuthenticationFactory;
import com.zenriza.connector.httprest.core.auth.OAuth2Utils;

/**
 * Asks for the Authorization header the way the engine does: auth settings from a .properties
 * file, turned into the parameter map, then the header for one method and URL.
 * Usage: AuthHeader SETTINGS.properties METHOD URL
 */
public class AuthHeader {

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (Reader in = new FileReader(args[0], StandardCharsets.UTF_8)) {
			props.load(in);
		}
		Map<String, Object> authParameters = OAuth2Utils.convertPropertiesToMap(props);
		// A settings file without a type entry makes getAuthHeader return null, which println
		// prints as null.
		System.out.println(AuthenticationFactory.getAuthHeader(authParameters, args[1], new URL(args[2])));
	}

}
