package app.api.response;

/**
 * A JSON response which is empty.
 */
public class EmptyResponse2 extends JsonResponse {

    public EmptyResponse2(RawResponse response) {
        super(response);
    }

    /**
     * The body is never read, so any content is accepted, even text that isn't JSON.
     */
    @Override
    protected void parseResponse() {
        // do nothing
    }
}
