package api.photo.request;

import android.net.Uri;

/**
 * Restores the item named by uniqid from the trash with a PUT. The id goes into the path as given.
 */
public class TrashRequest extends ApiRequest {

   public static TrashRequest create(String uniqId) {
      return buildRequest("photo-storage.yahooapis.jp", uniqId);
   }

   private static TrashRequest buildRequest(String host, String uniqId) {
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("https");
      builder.authority(host);
      builder.path(String.format("/v1/trash/%s", uniqId));

      TrashRequest request = new TrashRequest("PUT", builder);
      // Every trash request carries a body, set here.
      request.setBody(BytesBody.fromString(""));
      return request;
   }

   private TrashRequest(String method, Uri.Builder builder) {
      super(method, builder);
   }

   public static TrashRequest createStaging(String uniqId) {
      return buildRequest("stg-photo-storage.yahooapis.jp", uniqId);
   }
}
