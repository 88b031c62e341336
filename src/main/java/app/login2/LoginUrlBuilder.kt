/*
 * Builds an OpenID Connect authorization request URI with PKCE for in-app login, and can flatten
 * that URI into HttpParameters. Every public entry point ends in buildAuthorizationUriFull. That
 * method reads client settings from the login manager singleton and also writes shared state: it
 * may set appId, always resets codeVerifier, and stores a fresh nonce and state in TokenStore.
 * Each call therefore replaces the verifier and tokens left by any earlier call. Only the values
 * from the most recently built URI stay stored.
 */
package app.login2

import app.prefs.ServerUrl
import android.net.Uri
import android.text.TextUtils
import app.login.UuidUtil
import app.security.RandomTokenGenerator
import app.security.TokenStore
import auth.yconnect.AuthUrlBuilder
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.http.HttpParameters
import jp.co.weltalin.yconnect.data.util.PKCEUtil
import jp.co.weltalin.yconnect.sso.AmrValues
import jp.co.weltalin.yconnect.sso.PassportFlowType
import jp.co.weltalin.yconnect.sso.ResponseMode
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail

object LoginUrlBuilder {

    @JvmStatic
    fun buildParameters(
        prompt: String, loginTypeDetail: SSOLoginTypeDetail,
        serviceUrl: String?,
        idTokenHint: String?,
        amrValues: AmrValues?,
        responseMode: ResponseMode?,
        passportFlowType: PassportFlowType?
    ): HttpParameters {
        val httpParameters = HttpParameters()
        // Building the parameters runs the full URI build, so it has the same side effects: a new
        // verifier, nonce and state are stored.
        val getUrl = buildAuthorizationUriFull(
            prompt,
            loginTypeDetail,
            serviceUrl,
            idTokenHint,
            amrValues,
            responseMode,
            passportFlowType
        )

        // Each query parameter of the built URI is copied as a key and value pair, using the
        // decoded first value that getQueryParameter returns for that key.
        for (key in getUrl.queryParameterNames) {
            val value = getUrl.getQueryParameter(key)
            httpParameters.put(key, value)
        }

        return httpParameters
    }

    @JvmStatic
    fun buildAuthorizationUri(
        prompt: String,
        loginTypeDetail: SSOLoginTypeDetail
    ): Uri {
        // With the defaults, service_url, id_token_hint, amr_values, response_mode and
        // passport_flow_type are all left out.
        return buildAuthorizationUriFull(prompt, loginTypeDetail)
    }

    @JvmStatic
    fun buildAuthorizationUriWithServiceUrl(
        prompt: String,
        loginTypeDetail: SSOLoginTypeDetail,
        serviceUrl: String?
    ): Uri {
        // The explicit nulls act the same as the defaults, so only service_url can be added.
        return buildAuthorizationUriFull(
            prompt,
            loginTypeDetail,
            serviceUrl,
            null,
            null,
            null,
            null
        )
    }

    @JvmStatic
    fun buildAuthorizationUriFull(
        prompt: String,
        loginTypeDetail: SSOLoginTypeDetail,
        serviceUrl: String? = null,
        idTokenHint: String? = null,
        amrValues: AmrValues? = null,
        responseMode: ResponseMode? = null,
        passportFlowType: PassportFlowType? = null
    ): Uri {
        // Client ID, redirect scheme, scope, appId and the carrier flag all come from this
        // singleton, so it must be set up before any build.
        val yjLoginManager = YJLoginManager.getInstance()
        val authorizationRequest = AuthUrlBuilder(
            "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/authorization",
            yjLoginManager.clientId
        ).also {
            it.setRedirectUri(yjLoginManager.customUriScheme)
            // This asks the authorization response to return both an authorization code and an ID
            // token.
            it.setResponseType("code id_token")
        }

        // display, prompt and login_type are always sent; the optional arguments further down are
        // added only when they are non-null.
        authorizationRequest.appendParamIfAbsent("display", "inapp")
        authorizationRequest.appendParamIfAbsent("prompt", prompt)
        authorizationRequest.appendParamIfAbsent("login_type", "suggest")

        if (serviceUrl != null) {
            authorizationRequest.appendParamIfAbsent("service_url", serviceUrl)
        }

        // snonce is read from appId. When appId is empty, setAppId is given a random UUID before that read.
        if (TextUtils.isEmpty(yjLoginManager.appId)) {
            yjLoginManager.setAppId(UuidUtil.randomUuid())
        }
        authorizationRequest.appendParamIfAbsent("snonce", yjLoginManager.appId)

        // codeVerifier is set to an empty string first. It is set to codeVerifier only when both
        // codeVerifier and codeChallenge are non-empty, which keeps it paired with the
        // code_challenge parameters of this URI.
        yjLoginManager.codeVerifier = ""
        val codeVerifier = PKCEUtil.generateCodeVerifier()
        if (!TextUtils.isEmpty(codeVerifier)) {
            val codeChallenge = PKCEUtil.createCodeChallenge(codeVerifier)
            if (!TextUtils.isEmpty(codeChallenge)) {
                yjLoginManager.codeVerifier = codeVerifier
                authorizationRequest.appendParamIfAbsent("code_challenge", codeChallenge)
                // The declared method has to match how PKCEUtil.createCodeChallenge derives codeChallenge.
                authorizationRequest.appendParamIfAbsent("code_challenge_method", "S256")
            }
        }

        // The sdk value is the library version with the letter a appended, so version 1.0 is sent
        // as 1.0a.
        authorizationRequest.appendParamIfAbsent("sdk", YJLoginManager.getVersion() + "a")
        authorizationRequest.appendParamIfAbsent("login_type_detail", loginTypeDetail.value)
        authorizationRequest.appendParamIfAbsent("scope", yjLoginManager.scope)

        // When carrierLogin is false, c_auth is left out entirely rather than sent as 0.
        if (yjLoginManager.carrierLogin) {
            authorizationRequest.appendParamIfAbsent("c_auth", "1")
        }

        if (idTokenHint != null) {
            authorizationRequest.appendParamIfAbsent("id_token_hint", idTokenHint)
        }

        if (amrValues != null) {
            authorizationRequest.appendParamIfAbsent("amr_values", amrValues.value)
        }

        if (responseMode != null) {
            authorizationRequest.appendParamIfAbsent("response_mode", responseMode.value)
        }

        if (passportFlowType != null) {
            authorizationRequest.appendParamIfAbsent("passport_flow_type", passportFlowType.value)
        }

        // state and nonce are drawn separately, state from createNonce and nonce from createToken,
        // so the URI carries two independent random values.
        val tokenGenerator = RandomTokenGenerator()
        val state = tokenGenerator.createNonce()
        val nonce = tokenGenerator.createToken()

        // state is set through setState rather than appendParamIfAbsent, unlike every other
        // parameter.
        authorizationRequest.setState(state)

        authorizationRequest.appendParamIfAbsent("nonce", nonce)

        // nonce is stored with setIdToken and state with setAccessToken, so each build overwrites
        // what the previous build stored.
        TokenStore.setIdToken(nonce)
        TokenStore.setAccessToken(state)

        // The built URL string goes through ServerUrl.rewrite before parsing, so the returned URI
        // is whatever rewrite yields, not necessarily the endpoint given to AuthUrlBuilder.
        return Uri.parse(ServerUrl.rewrite(authorizationRequest.build().toString()))
    }

}
