/*
 * Builds a GET request for /v1/files/{folderId} on one of two hosts. Its setters add query
 * parameters for filtering, paging and sorting, and each setter overwrites its own parameter when
 * called again.
 */
package api.photo.request;

import android.net.Uri;

public class FileListRequest extends api.photo.request.ApiRequest
{

    private FileListRequest(String method, Uri.Builder baseUri)
    {
        super(method, baseUri);
    }

    public static FileListRequest createForProduction(String folderId)
    {
        return build("gallery.host.example", folderId);
    }
    
    private static FileListRequest build(String host, String folderId)
    {
        Uri.Builder baseUri = new Uri.Builder();
        baseUri.scheme("https");
        baseUri.authority(host);
        baseUri.path(String.format("/v1/files/%s", folderId));
        FileListRequest request = new FileListRequest("GET", baseUri);
        return request;
    }

    public static FileListRequest createForStaging(String folderId)
    {
        return build("gallery-test.host.example", folderId);
    }

    public void setIncludeAll(boolean all)
    {
        // Sends the flag as literal true or false text.
        addQueryParam("all", all ? "true" : "false");
    }

    public void setType(String type)
    {
        // Only "1" and "2" are sent; other values, null included, leave the parameter unchanged.
        if ("1".equals(type) || "2".equals(type))
        {
            addQueryParam("type", type);
        }
    }

    public void setResultCount(int count)
    {
        addQueryIntParam("results", count);
    }

    public void setSortOrder(boolean descendingOrder, String field)
    {
        // A sign prefix marks the direction: (true, "name") gives sort=-name, (false, "name")
        // gives sort=+name.
        String sort = descendingOrder ? "-" : "+";
        addQueryParam("sort", sort + field);
    }

    public void setStartIndex(int index)
    {
        addQueryIntParam("start", index);
    }

}
