/*
 * Stand-in for the maker's JSON object, which is not a dependency of this library: minimal-json's
 * object, whose add and toString give the members and their JSON text.
 */
package org.jpedal.render.output.json;

/**
 * A JSON object that keeps its members in the order they are added.
 */
public class JsonObject extends com.eclipsesource.json.JsonObject {
}
