/*
 * Builds a POST request to /v1/purchase/android carrying a purchase receipt and its signature as a
 * JSON body; the two factories differ only in the host.
 */
package api.photo.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRequest extends api.photo.request.ApiRequest
{

    private PurchaseRequest(String method, Uri.Builder baseUri)
    {
        super(method, baseUri);
    }

    private static String buildReceiptBody(String receipt, String signature)
    {
        try
        {
            JSONObject jsonStruct = new JSONObject();
            // The receipt text is parsed and nested as an object, e.g.
            // {"receipt":{...},"signature":"s"}; text that is not a JSON object throws
            // JSONException.
            jsonStruct.put("receipt", new JSONObject(receipt));
            // org.json removes a key whose value is null, so a null signature leaves signature out
            // of the body.
            jsonStruct.put("signature", signature);
            String json = jsonStruct.toString();
            return json;
        }
        catch (JSONException e)
        {
            // Any JSONException leaves the request with an empty-string body.
            return "";
        }
    }

    public static PurchaseRequest createForProduction(String receipt, String signature)
    {
        return build("gallery.host.example", receipt, signature);
    }
    
    private static PurchaseRequest build(String host, String receipt, String signature)
    {
        Uri.Builder baseUri = new Uri.Builder();
        baseUri.scheme("https");
        baseUri.authority(host);
        baseUri.path("/v1/purchase/android");

        String requestBody = buildReceiptBody(receipt, signature);

        PurchaseRequest request = new PurchaseRequest("POST", baseUri);
        request.setBody(BytesBody.fromStringWithType(requestBody, "application/json"));
        return request;
    }

    public static PurchaseRequest createForStaging(String receipt, String signature)
    {
        return build("gallery-test.host.example", receipt, signature);
    }

}
