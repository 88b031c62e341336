/*
 * Builds a GET request for /v1/files/{folderId}/search with query parameters for text, MIME types,
 * type, paging and sorting. MIME types are collected in a list, and the whole list is written back
 * into the single mime_type parameter on every change.
 */
package api.photo.request;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoSearchRequest extends api.photo.request.ApiRequest
{

    /**
     * Null until the first add or set; holds each MIME type once, in the order first added.
     */
    private List<Integer> mimeTypes;

    private PhotoSearchRequest(String method, Uri.Builder baseUri)
    {
        super(method, baseUri);
    }

    public static PhotoSearchRequest createForProduction(String folderId)
    {
        return build("gallery.host.example", folderId);
    }
    
    private static PhotoSearchRequest build(String host, String folderId)
    {
        Uri.Builder baseUri = new Uri.Builder();
        baseUri.scheme("https");
        baseUri.authority(host);
        baseUri.path(String.format("/v1/files/%s/search", folderId));
        PhotoSearchRequest request = new PhotoSearchRequest("GET", baseUri);
        return request;
    }

    public static PhotoSearchRequest createForStaging(String folderId)
    {
        return build("gallery-test.host.example", folderId);
    }

    /**
     * MIMEタイプを追加する。
     */
    public void addMimeType(int mimeType)
    {
        if (mimeTypes == null)
        {
            mimeTypes = new ArrayList<Integer>();
        }
        // Duplicates are skipped, so adding 3, then 1, then 3 keeps [3, 1].
        if (!mimeTypes.contains(mimeType))
        {
            mimeTypes.add(mimeType);
        }
        // Rewrites the whole parameter each time; the list above gives mime_type=3,1.
        addQueryParam("mime_type", TextUtils.join(",", mimeTypes.toArray()));
    }

    /**
     * MIMEタイプを1つだけ設定する。
     */
    public void setMimeType(int mimeType)
    {
        if (mimeTypes == null)
        {
            mimeTypes = new ArrayList<Integer>();
        }
        // 設定済みのMIMEタイプをクリア
        mimeTypes.clear();
        // After the clear, addMimeType leaves just one entry, e.g. setting 5 after [3, 1] sends
        // mime_type=5.
        addMimeType(mimeType);
    }

    public void setType(int type)
    {
        // Only 1 and 2 are sent; other values are ignored.
        if (1 == type || 2 == type)
        {
            addQueryIntParam("type", type);
        }
    }

    public void setQuery(String query)
    {
        // Null or empty text is ignored, and an earlier query stays in place.
        if (!TextUtils.isEmpty(query))
        {
            addQueryParam("query", query);
        }
    }

    public void setTotalResultsAvailable(boolean bool)
    {
        addQueryParam("total_results_available", bool ? "true" : "false");
    }

    public void setResultCount(int count)
    {
        addQueryIntParam("results", count);
    }

    public void setSortOrder(boolean descendingOrder, String field)
    {
        String sort = descendingOrder ? "-" : "+";
        addQueryParam("sort", sort + field);
    }

    public void setStartIndex(int index)
    {
        addQueryIntParam("start", index);
    }

    public void setStartWith(String startWith)
    {
        addQueryParam("start_with", startWith);
    }

}
