/*
 * Contract for objects that render themselves as JSON text.
 */
package com.dalnonor.player.internal.jamendo.json;

public interface JSONString {

    public String toJSONString();
}
