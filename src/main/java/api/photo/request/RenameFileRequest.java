/*
 * Builds a POST request to /v1/file/{fileId} whose JSON body holds the new name, plus an optional
 * rename query flag; the two factories differ only in the host.
 */
package api.photo.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class RenameFileRequest extends api.photo.request.ApiRequest
{

    private RenameFileRequest(String method, Uri.Builder baseUri)
    {
        super(method, baseUri);
    }

    private static String buildNameBody(String newName)
    {
        try
        {
            JSONObject itemStruct = new JSONObject();
            JSONObject jsonStruct = new JSONObject();
            // accumulate on a fresh object stores a single value, so "a.jpg" yields
            // {"item":{"name":"a.jpg"}}.
            itemStruct.accumulate("name", newName);
            jsonStruct.accumulate("item", itemStruct);
            String json = jsonStruct.toString();
            return json;
        }
        catch (JSONException e)
        {
            // On JSONException the body is the empty string.
            return "";
        }
    }

    public static RenameFileRequest createForProduction(String fileId, String newName)
    {
        return build("gallery.host.example", fileId, newName);
    }
    
    private static RenameFileRequest build(String host, String fileId, String newName)
    {
        Uri.Builder baseUri = new Uri.Builder();
        baseUri.scheme("https");
        baseUri.authority(host);
        baseUri.path(String.format("/v1/file/%s", fileId));

        // The body is built before the request object, then attached as JSON.
        String requestBody = buildNameBody(newName);

        RenameFileRequest request = new RenameFileRequest("POST", baseUri);
        request.setBody(BytesBody.fromStringWithType(requestBody, "application/json"));
        return request;
    }

    public static RenameFileRequest createForStaging(String fileId, String newName)
    {
        return build("gallery-test.host.example", fileId, newName);
    }

    public void setRename(boolean rename)
    {
        // Sent as literal true or false text; a second call overwrites the first.
        addQueryParam("rename", rename ? "true" : "false");
    }

}
