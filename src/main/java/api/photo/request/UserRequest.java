/*
 * Builds a POST request to /v1/user on one of two hosts, with no query parameters.
 */
package api.photo.request;

import android.net.Uri;

public class UserRequest extends ApiRequest {

    private UserRequest(String method, Uri.Builder baseUri) {
        super(method, baseUri);
    }

    public static UserRequest createForProduction() {
        return build("gallery.host.example");
    }

    private static UserRequest build(String host) {
        Uri.Builder baseUri = new Uri.Builder();
        baseUri.scheme("https");
        baseUri.authority(host);
        baseUri.path("/v1/user");

        UserRequest request = new UserRequest("POST", baseUri);
        // Sends an octet-stream body that is zero bytes long.
        request.setBody(ApiRequest.BytesBody.fromString(""));
        return request;
    }

    public static UserRequest createForStaging() {
        return build("gallery-test.host.example");
    }

}
