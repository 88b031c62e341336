/*
 * JsonResponse whose success body is ignored, so only the status code, request id and error
 * message are left.
 */
package app.api.response;

public class EmptyResponse extends JsonResponse {
    public EmptyResponse(RawResponse rawResponse) {
        super(rawResponse);
    }

    @Override // app.api.response.JsonResponse
    protected void parseResponse() {
    }
}
