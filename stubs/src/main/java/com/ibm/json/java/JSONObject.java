// Host stand-in: the host's JSON object, a Map. Jackson parses and writes it; nested objects and
// arrays parse to JSONObject and JSONArray.
package com.ibm.json.java;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONObject extends HashMap {
	private static final ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
			.addAbstractTypeMapping(Map.class, JSONObject.class).addAbstractTypeMapping(List.class, JSONArray.class));

	/** Throws IOException on text that isn't a JSON object. */
	public static JSONObject parse(String text) throws IOException {
		return mapper.readValue(text, JSONObject.class);
	}

	@Override
	public String toString() {
		try {
			return mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
