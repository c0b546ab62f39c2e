/*
 * Collects JSON writer output in memory as one string.
 */
package com.dalnonor.player.internal.jamendo.json;

import java.io.StringWriter;

import org.json.JSONWriter;

public class JSONStringer extends JSONWriter {

    public JSONStringer() {
	super(new StringWriter());
    }

    /**
     * Gives null until the writer has finished a top-level value.
     */
    public String toString() {
	return mode == 'd' ? writer.toString() : null;
    }
}
