// Host stand-in: the host's JSON array, a List (see JSONObject).
package com.ibm.json.java;

import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList {

	public JSONArray() {
	}

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}
}
