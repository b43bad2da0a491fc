/*
 * A JSON array, the list counterpart of JsonMap.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonList extends JSONArray {
    public JsonList() {
    }

    public JsonList(String json) throws JSONException {
        super(json);
    }
}
