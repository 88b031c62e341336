/*
 * Builds a body-less GET of /v1/user/member over HTTPS. create() targets the production host and
 * createStaging() the staging host, and both go through build(), where only the authority differs.
 */
package api.photo.request;

import android.net.Uri;

public class UserMemberRequest extends ApiRequest {

   public static UserMemberRequest create() {
      return build("photo-storage.yahooapis.jp");
   }

   private static UserMemberRequest build(String host) {
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("https");
      builder.authority(host);
      builder.path("/v1/user/member");
      return new UserMemberRequest("GET", builder);
   }

   private UserMemberRequest(String method, Uri.Builder builder) {
      super(method, builder);
   }

   public static UserMemberRequest createStaging() {
      return build("stg-photo-storage.yahooapis.jp");
   }
}
