package com.zenriza.connector.httprest.core.auth;

import com.zenriza.engine.core.ILogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class OAuth2Utils {

	/**
	 *
	 * Wrap the given logger {@link ILogger} into {@link OAuth2Metadata.Logger}
	 */
	public static void setLog4JLogger(OAuth2Metadata meta, final ILogger log4jlogger) {
		meta.setLogger(wrapLog4JLogger(log4jlogger));
	}

	/**
	 * Each method forwards its arguments unchanged to the ILogger.
	 */
	private static OAuth2Metadata.Logger wrapLog4JLogger(final ILogger log4jlogger) {
		return new OAuth2Metadata.Logger() {

			@Override
			public void debug(String message) {
				log4jlogger.debug(message);
			}

			@Override
			public void warn(String message, Exception e) {
				log4jlogger.warn(message, e);
			}

			@Override
			public void warn(String message) {
				log4jlogger.warn(message);
			}
		};
	}

	/**
	 * Groups dotted property keys. A one-part key keeps its string value. A two-part name.index
	 * key adds to a list under name. A three-part key adds to a key list under its first part. A
	 * list whose name also has a key list is replaced by a map pairing the two lists by position.
	 */
	public static Map<String, Object> convertPropertiesToMap(Properties props) {

		Map<String, Object> newMap = new HashMap<String, Object>();
		Map<String, List<String>> keysMap = new HashMap<String, List<String>>();

		// Shorter keys first, then in order, so each name's indexes are seen in ascending order
		// (a.2 before a.10) and every value lands at its index.
		Map<Object, Object> sortedProps = new TreeMap<Object, Object>(
				Comparator.comparing((Object key) -> ((String) key).length()).thenComparing(key -> (String) key));
		sortedProps.putAll(props);
		for (Map.Entry<Object, Object> entry : sortedProps.entrySet()) {

			// Non-String keys or values throw ClassCastException.
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			// Keys with more than three parts are skipped.
			String[] splitKey = key.split("\\.");

			if (splitKey.length == 1) {
				newMap.put(key, value);
				continue;
			    }

			if (splitKey.length == 2) {

				// The first entry seen for a name, its lowest index, starts its list.
				if (!newMap.containsKey(splitKey[0])) {
					List<String> strings = new ArrayList<String>();
					System.out.println(splitKey[1]);
					strings.add(value);
					newMap.put(splitKey[0], strings);
				} else {
					// A non-numeric index throws NumberFormatException. An index past the list
					// size appends instead of inserting. For example, seeing a.0=x then a.1=y
					// gives [x, y].
					int index = Integer.parseInt(splitKey[1]);

					List<String> strings = (ArrayList<String>) newMap.get(splitKey[0]);
					if (index > strings.size()) {
						strings.add(value);
					} else {
						strings.add(index, value);
					}
				}

				continue;
			}

			if (splitKey.length == 3) {

				// three-part keys collect the map keys, paired later with the two-part values
				if (!keysMap.containsKey(splitKey[0])) {
					List<String> strings = new ArrayList<String>();
					strings.add(value);
					keysMap.put(splitKey[0], strings);
				} else {
					int index = Integer.parseInt(splitKey[1]);

					List<String> strings = keysMap.get(splitKey[0]);
					if (index > strings.size()) {
						strings.add(value);
					} else {
						strings.add(index, value);
					}
				}

				continue;
			}

		}


		// now we can add the key values to the result map
		for (Map.Entry<String, List<String>> entry : keysMap.entrySet()) {
			// Pairs by position, so the key list must be at least as long as the value list.
			List<String> values = (List<String>) newMap.get(entry.getKey());
			Map<String, String> kvMap = new HashMap<String, String>();
			for (int i = 0; i < values.size(); i++) {
				kvMap.put(entry.getValue().get(i), values.get(i));
			}
			newMap.put(entry.getKey(), kvMap);
		}
		return newMap;
	}
}
