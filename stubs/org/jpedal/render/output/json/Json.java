/*
 * Stand-in for the maker's JSON factory, which is not a dependency of this library: it hands on
 * to minimal-json.
 */
package org.jpedal.render.output.json;

/**
 * Makes JSON values.
 */
public final class Json {

    private Json() {
    }

    /**
     * @return a new empty JSON object
     */
    public static JsonObject object() {
        return new JsonObject();
    }
}
