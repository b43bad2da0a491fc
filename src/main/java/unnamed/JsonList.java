package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array, the list counterpart of JsonMap. */
public class JsonList extends JSONArray {
    public JsonList() {
    }

    public JsonList(String json) throws JSONException {
        super(json);
    }
}
