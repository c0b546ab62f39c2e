/*
 * Reads a Jamendo API reply as UTF-8 text once the inherited run method hands over the opened
 * stream. It keeps the full body and also a copy without its first and last characters. Callers
 * can then take the reply as comma-split strings, as a JSON object or as a JSON array.
 */
package com.dalnonor.player.jamendo.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class JamendoReader extends URLReader {
	
	private String fResult;
	private String fResultSet;
	
	public JamendoReader(URL url) {
		super(url);
	}
	
	@Override
	protected String getTaskName() {
		return "Connecting to Jamendo";
	}

	protected void readStream(InputStream in) throws IOException {
		StringBuilder builder = new StringBuilder();
		// The API answers in UTF-8; the reader keeps a character that spans two reads whole.
		Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		char[] buffer = new char[1024];
		int charsRead;
		do {
			charsRead = reader.read(buffer);
			if (charsRead > 0) {
				builder.append(buffer, 0, charsRead);
			}
		} while (charsRead != -1);
		fResultSet = builder.toString();
		// Drops the outer brackets, so "[{...}]" becomes "{...}". A body shorter than two
		// characters makes substring throw.
		fResult = builder.substring(1, builder.length() - 1);
	}
	
	public String[] getResult() {
		return fResult.split(",");
	}
	
	public JSONObject getJSONResult() throws JSONException {
		return new JSONObject(fResult);
	}
	
	public JSONArray getJSONArrayResult() throws JSONException {
		return new JSONArray(fResultSet);
	}
	
	public String getText() {
		return fResultSet;
	}

}
