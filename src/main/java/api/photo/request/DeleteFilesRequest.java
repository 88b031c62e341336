/*
 * Builds a DELETE request to /v1/files over https whose JSON body lists the ids of the files to
 * delete. The two public factories differ only in the host they pass to build, which turns the id
 * list into the body before the request object is created.
 */
package api.photo.request;

import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteFilesRequest extends api.photo.request.ApiRequest
{

    private DeleteFilesRequest(String method, Uri.Builder baseUri)
    {
        super(method, baseUri);
    }

    private static String buildItemsBody(List<String> list)
    {
        // A null or empty list throws IllegalArgumentException, so no request with an empty item
        // list is ever built.
        if (list == null || list.isEmpty())
        {
            throw new IllegalArgumentException("'list' must not be null or empty.");
        }
        try
        {
            JSONObject jsonStruct = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // Each id becomes its own object, e.g. ["a","b"] gives
            // {"items":[{"uniq_id":"a"},{"uniq_id":"b"}]}.
            for (String id : list)
            {
                JSONObject item = new JSONObject();
                item.put("uniq_id", id);
                jsonArray.put(item);
            }
            jsonStruct.put("items", jsonArray);
            String json = jsonStruct.toString();
            return json;
        }
        catch (JSONException e)
        {
            // On a JSONException the body becomes the empty string instead of the exception
            // propagating.
            return "";
        }
    }
    
    private static DeleteFilesRequest build(String host, List<String> list)
    {
        Uri.Builder baseUri = new Uri.Builder();
        baseUri.scheme("https");
        baseUri.authority(host);
        baseUri.path("/v1/files");

        // The body is built first, so an invalid list throws before any request object exists.
        String requestBody = buildItemsBody(list);

        DeleteFilesRequest request = new DeleteFilesRequest("DELETE", baseUri);
        request.setBody(BytesBody.fromStringWithType(requestBody, "application/json"));
        return request;
    }

    public static DeleteFilesRequest createForProduction(List<String> list)
    {
        return build("gallery.host.example", list);
    }

    public static DeleteFilesRequest createForStaging(List<String> list)
    {
        return build("gallery-test.host.example", list);
    }

}
