/*
 * Builds a body-less GET of /v1/user/basic over HTTPS. create() targets the production host and
 * createStaging() the staging host, and both go through build(), where only the authority differs.
 */
package api.photo.request;

import android.net.Uri;

public class UserBasicRequest extends ApiRequest {

   public static UserBasicRequest create() {
      return build("photo-storage.yahooapis.jp");
   }

   private static UserBasicRequest build(String host) {
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("https");
      builder.authority(host);
      builder.path("/v1/user/basic");
      return new UserBasicRequest("GET", builder);
   }

   private UserBasicRequest(String method, Uri.Builder builder) {
      super(method, builder);
   }

   public static UserBasicRequest createStaging() {
      return build("stg-photo-storage.yahooapis.jp");
   }
}
