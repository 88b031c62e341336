/*
 * Carries out the HTTP side of a FIDO sign-in or registration against the authorization endpoint
 * and the passport API. fetchSession posts the FIDO authorization parameters with the caller's
 * cookie and reads a session id from the redirect. The four passport calls turn a request object
 * into JSON, post it through requestPassport and decode the reply into the matching response type.
 * continueAuthorizationFromSession takes a session string, follows the grant redirect and parses
 * the final callback. Every failure surfaces as FidoRepositoryException with a FidoRepositoryError
 * code, and each call builds its own HttpClient, so no response state is shared between calls.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.net.Uri

import jp.co.weltalin.yconnect.core.http.HttpClient
import jp.co.weltalin.yconnect.core.http.HttpHeaders
import jp.co.weltalin.yconnect.core.http.HttpParameters
import jp.co.weltalin.yconnect.sso.AmrValues
import jp.co.weltalin.yconnect.sso.PassportFlowType
import jp.co.weltalin.yconnect.sso.ResponseMode
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult
import jp.co.weltalin.yconnect.sso.fido.request.AssertionOptionsRequest
import jp.co.weltalin.yconnect.sso.fido.request.AssertionResultRequest
import jp.co.weltalin.yconnect.sso.fido.request.AttestationOptionsRequest
import jp.co.weltalin.yconnect.sso.fido.request.AttestationResultRequest
import jp.co.weltalin.yconnect.sso.fido.response.AssertionOptionsResponse
import jp.co.weltalin.yconnect.sso.fido.response.AssertionResultResponse
import jp.co.weltalin.yconnect.sso.fido.response.AttestationOptionsResponse
import jp.co.weltalin.yconnect.sso.fido.response.AttestationResultResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import app.login2.LoginFragment
import app.login2.LoginUrlBuilder

object FidoRepository {
    /**
     * Shared by all four passport calls. Unknown response fields are skipped instead of failing
     * the decode. Defaults and nulls are always written, so every request field appears in the
     * JSON even when it is unset or null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = true
    }

    /**
     * Posts the parameters built by LoginUrlBuilder and uses only the redirect header, not the
     * body. It throws REQUEST_ERROR if the post fails, NOT_FOUND_LOCATION_HEADER_ERROR if no
     * Location comes back, and NOT_FOUND_SESSION_ERROR if the redirect has no session parameter.
     */
    internal suspend fun fetchSession(
        idTokenHint: String?,
        passportFlowType: PassportFlowType?,
        serviceUrl: String?,
        cookie: String
    ): String {

        val url = "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/authorization"
        val parameters = LoginUrlBuilder.buildParameters(
            "none",
            SSOLoginTypeDetail.FIDO,
            serviceUrl,
            idTokenHint,
            AmrValues.SWK,
            ResponseMode.JSON,
            passportFlowType
        )
        val httpHeaders = HttpHeaders()

        httpHeaders.put("Cookie", cookie)

        val httpClient = HttpClient()

        // runCatching catches any exception from the post, and onFailure rethrows it as
        // REQUEST_ERROR. Only on success are the client's response headers read below.
        runCatching {
            withContext(Dispatchers.Default) {
                httpClient.requestPost(url, parameters, httpHeaders)
            }
        }.onFailure {
            throw FidoRepositoryException(FidoRepositoryError.REQUEST_ERROR)
        }

        // For example, a Location ending in ?session=abc&x=1 yields "abc", while a redirect
        // without a session query gives null and the error that follows.
        val location = httpClient.responseHeaders["Location"]
            ?: throw FidoRepositoryException(FidoRepositoryError.NOT_FOUND_LOCATION_HEADER_ERROR)

        // The session id is handed back as a query parameter of the redirect target
        return Uri.parse(location).getQueryParameter("session")
            ?: throw FidoRepositoryException(FidoRepositoryError.NOT_FOUND_SESSION_ERROR)
    }

    /**
     * Shared transport for the passport calls. It posts JSON that is already serialized, with the
     * cookie header, and returns the raw response body. Decoding and the mapping of parse errors
     * are left to the caller.
     */
    private suspend fun requestPassport(url: String, requestBody: String, cookies: String): String {
        val httpClient = HttpClient()

        val httpHeaders = HttpHeaders()

        httpHeaders.put("Cookie", cookies)

        runCatching {
            withContext(Dispatchers.Default) {
                httpClient.requestPostBody(
                    url,
                    requestBody,
                    httpHeaders
                )
            }
        }.onFailure {
            throw FidoRepositoryException(FidoRepositoryError.REQUEST_ERROR)
        }

        // The body is read from this same HttpClient instance after the request has finished.
        val body = httpClient.responseBody

        return body
    }

    /**
     * Encodes the request, posts it to the assertion options endpoint and decodes the reply.
     * Malformed JSON or a missing required field becomes PARSE_RESPONSE_ERROR, while transport
     * failures arrive from requestPassport as REQUEST_ERROR.
     */
    internal suspend fun fetchAssertionOptions(request: AssertionOptionsRequest, cookies: String): AssertionOptionsResponse {
        val url = "https://login.weltalin.co.jp/passport/v1/assertion/options"

        val requestBody = json.encodeToString(AssertionOptionsRequest.serializer(), request)

        val body = requestPassport(url, requestBody, cookies)

        return try {
            json.decodeFromString(AssertionOptionsResponse.serializer(), body)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_RESPONSE_ERROR)
        }
    }

    /**
     * Follows the same encode, post and decode path as fetchAssertionOptions, aimed at the
     * attestation options endpoint.
     */
    internal suspend fun fetchAttestationOptions(request: AttestationOptionsRequest, cookies: String): AttestationOptionsResponse {
        val url = "https://login.weltalin.co.jp/passport/v1/attestation/options"

        val requestBody = json.encodeToString(AttestationOptionsRequest.serializer(), request)

        val body = requestPassport(url, requestBody, cookies)

        return try {
            json.decodeFromString(AttestationOptionsResponse.serializer(), body)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_RESPONSE_ERROR)
        }
    }

    /**
     * Uses the same pattern to send an assertion result and decode the server's verdict.
     */
    internal suspend fun requestAssertionResult(request: AssertionResultRequest, cookies: String): AssertionResultResponse {
        val url = "https://login.weltalin.co.jp/passport/v1/assertion/result"

        val requestBody = json.encodeToString(AssertionResultRequest.serializer(), request)

        val body = requestPassport(url, requestBody, cookies)

        return try {
            json.decodeFromString(AssertionResultResponse.serializer(), body)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_RESPONSE_ERROR)
        }
    }

    /**
     * Uses the same pattern to send an attestation result.
     */
    internal suspend fun requestAttestationResult(request: AttestationResultRequest, cookies: String): AttestationResultResponse {
        val url = "https://login.weltalin.co.jp/passport/v1/attestation/result"

        val requestBody = json.encodeToString(AttestationResultRequest.serializer(), request)

        val body = requestPassport(url, requestBody, cookies)

        return try {
            json.decodeFromString(AttestationResultResponse.serializer(), body)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_RESPONSE_ERROR)
        }
    }

    /**
     * Sends the session as a GET parameter and then follows one redirect by hand. The cookie
     * headers from the first request are reused on the second.
     */
    internal suspend fun continueAuthorizationFromSession(session: String, state: String, scheme: String, cookie: String?): AuthorizationResult {
        val url = "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/authorization"
        val parameters = HttpParameters()

        parameters.put("session", session)

        val httpHeaders = HttpHeaders()

        httpHeaders.put("Cookie", cookie)

        val httpClient = HttpClient()

        runCatching {
            withContext(Dispatchers.Default) {
                httpClient.requestGet(url, parameters, httpHeaders)
            }
        }.onFailure {
            throw FidoRepositoryException(FidoRepositoryError.REQUEST_ERROR)
        }

        val redirectUrl = httpClient.responseHeaders["Location"]

        if (redirectUrl == null) {
            throw FidoRepositoryException(FidoRepositoryError.NOT_FOUND_LOCATION_HEADER_ERROR)
        }

        // This is a plain prefix match on the raw header value. An absolute URL pointing to the
        // same path fails it and yields NOT_GRANT_URL.
        if (!redirectUrl.startsWith("/yconnect/v2/grant")) {
            throw FidoRepositoryException(FidoRepositoryError.NOT_GRANT_URL)
        }

        // The same HttpClient is reused, so after this call responseHeaders reflect the grant
        // response. That is why callbackUrl is read only afterward.
        runCatching {
            withContext(Dispatchers.Default) {
                // The relative grant path is appended to the authorization host, and no extra
                // parameters are passed.
                httpClient.requestGet("https://yjapp.auth.login.weltalin.co.jp" + redirectUrl, null, httpHeaders)
            }
        }.onFailure {
            throw FidoRepositoryException(FidoRepositoryError.REQUEST_ERROR)
        }

        val callbackUrl = httpClient.responseHeaders["Location"]

        if (callbackUrl == null) {
            throw FidoRepositoryException(FidoRepositoryError.NOT_FOUND_LOCATION_HEADER_ERROR)
        }

        // Any exception thrown by parseAuthorizationResult while checking the callback against
        // scheme and state is mapped to PARSE_CALLBACK_URI_ERROR.
        return try {
            LoginFragment.parseAuthorizationResult(Uri.parse(callbackUrl), scheme, state)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_CALLBACK_URI_ERROR)
        }
    }

}
