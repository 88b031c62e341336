/*
 * Builds a GET request for /v1/file/{fileId}/download_url on one of two hosts, with an optional
 * thumbnail query parameter.
 */
package api.photo.request;

import android.net.Uri;

public class FileDownloadUrlRequest extends api.photo.request.ApiRequest
{

    private FileDownloadUrlRequest(String method, Uri.Builder baseUri)
    {
        super(method, baseUri);
    }

    public static FileDownloadUrlRequest createForProduction(String fileId)
    {
        return build("gallery.host.example", fileId);
    }
    
    private static FileDownloadUrlRequest build(String host, String fileId)
    {
        Uri.Builder baseUri = new Uri.Builder();
        baseUri.scheme("https");
        baseUri.authority(host);
        // fileId is inserted as one path segment, e.g. "x1" gives /v1/file/x1/download_url.
        baseUri.path(String.format("/v1/file/%s/download_url", fileId));
        FileDownloadUrlRequest request = new FileDownloadUrlRequest("GET", baseUri);
        return request;
    }

    public static FileDownloadUrlRequest createForStaging(String fileId)
    {
        return build("gallery-test.host.example", fileId);
    }

    public void setThumbnailSize(String thumbnailKey)
    {
        // Only rect480 and rect1280 are sent; any other key, null included, is ignored and leaves
        // an earlier valid choice in place.
        if ("rect480".equals(thumbnailKey) || "rect1280".equals(thumbnailKey))
        {
            addQueryParam("thumbnail", thumbnailKey);
        }
    }
}
