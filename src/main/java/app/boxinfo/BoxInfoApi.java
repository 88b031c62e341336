/*
 * Fetches BOX account state and member flags over the network, registers users and creates items,
 * then maps each response into model objects or a BoxInfoException. Each network method gets a
 * client from getClient, builds a production request (useLegacyApi returns false), sets the app
 * version, sends it and checks the status code. Only the account fetch uses the shared
 * RequestOptions from getClientConfig and sendWithRetries. The invalidate methods do nothing
 * because this class keeps no results; CachingBoxInfoSource adds caching on top of it.
 */
package app.boxinfo;

import android.content.Context;

import app.api.ApiClient;
import app.api.ErrorCode;
import app.api.response.BooleanResponse;
import app.api.response.EmptyResponse;
import app.api.response.MemberStatusResponse;
import app.api.response.UserQuotaResponse;
import app.backup.model.BackupItem;
import app.backup.settings.LoginManager;
import app.backup3.SummarySync;
import app.backup3.UploadFilter;
import app.util.Result;

import api.photo.request.ApiRequest;
import api.photo.request.PurchaseRequest;
import api.photo.request.UserBasicRequest;
import api.photo.request.UserMemberRequest;
import api.photo.request.UserRequest;

import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;
import account.Cap;
import app.model2.Quota;
import app.model2.Storage;

import app.result.BoxResult;

import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

/**
 * {@link BoxInfoSource} の実装。BOX の情報を API 経由で取得する。
 * アカウント状態、メンバー情報、アイテムリストの取得を行う。
 * シングルトンパターンで提供される。
 */
public class BoxInfoApi implements BoxInfoSource {

    /**
     * Set by the first getInstance call and returned by every later call.
     */
    private static BoxInfoApi instance;

    private final LoginManager authProvider;
    private final SummarySync itemLoader;
    private final UploadFilter paramMapper;

    private ApiClient apiClient;
    /**
     * Built lazily by getClientConfig and shared by every later account fetch.
     */
    private ApiClient.RequestOptions clientConfig;

    private BoxInfoApi(Context context, LoginManager authProvider) {
        this.authProvider = authProvider;
        this.itemLoader = new SummarySync(context);
        this.paramMapper = new UploadFilter(context);
    }

    /** BoxInfoApi のシングルトンインスタンスを返す。 */
    public static BoxInfoApi getInstance(Context context, LoginManager authProvider) {
        if (instance == null) {
            // The application context is stored rather than the caller's context, because the
            // singleton outlives callers. Later calls return this instance and ignore their
            // context and authProvider arguments.
            instance = new BoxInfoApi(context.getApplicationContext(), authProvider);
        }
        return instance;
    }

    @Override
    public void invalidateMemberInfo() {
        /* APIメンバー情報は常にAPIにアクセスする。なにもしない */
    }

    @Override
    public BoxResult<Integer> createItem(String filename, String mimeType) {
        try {
            ApiClient client = getClient();
            ApiRequest itemRequest = buildItemRequest(filename, mimeType);
            itemRequest.setAppVersion("2.8.14");

            BooleanResponse response = new BooleanResponse(client.send(itemRequest));

            int statusCode = response.getStatusCode();
            // Only 201 and 204 count as success, and the status code itself is the result value; a
            // 200 falls through to failure. Example: a 204 response yields success(204).
            if (statusCode == 201 || statusCode == 204) {
                return BoxResult.Companion.success(statusCode);
            }

            // Other statuses become a failure carrying the response. The catch blocks below also
            // return failures, so createItem reports these two exception types through its result
            // instead of throwing them.
            return BoxResult.Companion.failure(new BoxInfoException(new BoxException(response)));
        } catch (YConnectException e) {
            return BoxResult.Companion.failure(new BoxInfoException(e));
        } catch (PSApiClientException e) {
            // PSApiClientException is wrapped in a BoxException first, while YConnectException
            // goes into BoxInfoException directly; every network method in this class follows the
            // same split.
            return BoxResult.Companion.failure(new BoxInfoException(new BoxException(e)));
        }
    }

    @Override
    public void registerUser() throws BoxInfoException {
        try {
            ApiClient client = getClient();
            ApiRequest registerRequest = buildRegisterRequest();
            registerRequest.setAppVersion("2.8.14");

            EmptyResponse response = new EmptyResponse(client.send(registerRequest));
            // checkResponse lets the already-registered error through, so registering a user who
            // already uses the service returns normally.
            checkResponse(response);
        } catch (YConnectException e) {
            throw new BoxInfoException(e);
        } catch (PSApiClientException e) {
            throw new BoxInfoException(new BoxException(e));
        }
    }

    @Override
    public HashMap<String, String> convertParams(HashMap<String, String> params) {
        return paramMapper.filterRemaining(params);
    }

    /** アカウント状態のキャッシュを無効化する操作（API実装では no-op）。 */
    @Override
    public void invalidateAccountInfo() {
        /* APIユーザー情報は常にAPIにアクセスする。なにもしない */
    }

    @Override public BoxUserState getAccountInfo() throws BoxInfoException {
        UserQuotaResponse response = fetchAccountStatus();

        // Service type zero maps to NotServiceUser(false) and type three maps to
        // NotServiceUser(true). BoxInfoPreferences stores these as is_not_service_user and
        // is_agreed_not_service_user.
        if (response.isServiceTypeZero()) return new BoxUserState.NotServiceUser(false);
        if (response.isServiceTypeThree()) return new BoxUserState.NotServiceUser(true);

        // Any other type is a service user. The third argument is true only for service type two,
        // and BoxInfoPreferences saves it as is_suspend_user.
        return new BoxUserState.ServiceUser(
                toSetupInfo(response),
                toQuotaInfo(response),
                response.isServiceTypeTwo()
        );
    }

    @Override
    public BoxMemberInfo getMemberInfo() throws BoxInfoException {
        MemberStatusResponse response = fetchMemberInfo();
        // The eight flags go in BoxMemberInfo's constructor order, and BoxInfoPreferences reads
        // them back in the same order, so adding a flag means changing both.
        return new BoxMemberInfo(
                response.isPremium(),
                response.isYbbStandard(),
                response.isYbbPremium(),
                response.isTokuhodai(),
                response.isYmobile(),
                response.isSmartLogin(),
                response.isIosBackup(),
                response.isAndroidBackup()
        );
    }

    @Override
    public Result<List<BackupItem>> getItemList(boolean useCache) {
        // The cache flag is inverted: useCache true passes false as the third argument to
        // loadSummaries, and useCache false passes true.
        return itemLoader.loadSummaries(100, true, !useCache);
    }

    private PurchaseRequest buildItemRequest(String filename, String mimeType) {
        // useLegacyApi returns false, so this builder and the three below it always pick the
        // production factory method.
        return useLegacyApi()
                ? PurchaseRequest.createForStaging(filename, mimeType)
                : PurchaseRequest.createForProduction(filename, mimeType);
    }

    private UserRequest buildRegisterRequest() {
        return useLegacyApi()
                ? UserRequest.createForStaging()
                : UserRequest.createForProduction();
    }

    private UserBasicRequest buildAccountRequest() {
        return useLegacyApi()
                ? UserBasicRequest.createStaging()
                : UserBasicRequest.create();
    }

    private UserMemberRequest buildMemberRequest() {
        return useLegacyApi()
                ? UserMemberRequest.createStaging()
                : UserMemberRequest.create();
    }

    private UserQuotaResponse fetchAccountStatus() throws BoxInfoException {
        try {
            ApiClient tokenClient = getClient();
            ApiClient.RequestOptions config = getClientConfig();
            ApiRequest accountRequest = buildAccountRequest();
            accountRequest.setAppVersion("2.8.14");

            // Only this fetch goes through sendWithRetries, with the shared timeout options and 3;
            // fetchMemberInfo sends once without options.
            UserQuotaResponse response = new UserQuotaResponse(
                    tokenClient.sendWithRetries(accountRequest, config, 3)
            );

            // Anything other than 200 is an error here, including other 2xx codes that createItem
            // would accept.
            if (response.getStatusCode() != 200) {
                throw new BoxInfoException(new BoxException(response));
            }
            return response;
        } catch (PSApiClientException e) {
            throw new BoxInfoException(new BoxException(e));
        } catch (YConnectException e) {
            throw new BoxInfoException(e);
        }
    }

    private MemberStatusResponse fetchMemberInfo() throws BoxInfoException {
        try {
            ApiClient tokenClient = getClient();
            ApiRequest memberRequest = buildMemberRequest();
            memberRequest.setAppVersion("2.8.14");

            MemberStatusResponse response = new MemberStatusResponse(
                    tokenClient.send(memberRequest)
            );

            if (response.getStatusCode() != 200) {
                throw new BoxInfoException(new BoxException(response));
            }
            return response;
        } catch (YConnectException e) {
            throw new BoxInfoException(e);
        } catch (PSApiClientException e) {
            throw new BoxInfoException(new BoxException(e));
        }
    }

    // 常に本番用のリクエストを使う
    private boolean useLegacyApi() {
        return false;
    }

    private Quota toQuotaInfo(UserQuotaResponse response) {
        // The unlimited branch drops the max quota and over flag and carries the upload cap's
        // remaining bytes and TTL instead. The limited branch carries max and the over flag and
        // has no cap.
        return response.isUnlimited()
                ? new Quota.Unlimited(
                response.getUsedQuota(),
                response.getTrashQuota(),
                new Cap(
                        response.getCapRemaining(),
                        response.getCapTtl()
                )
        )
                : new Quota.Limited(
                response.getMaxQuota(),
                response.getUsedQuota(),
                response.getTrashQuota(),
                response.isOver()
        );
    }

    private Storage toSetupInfo(UserQuotaResponse response) {
        return new Storage(
                response.getSetupCount(),
                response.getRootUniqId(),
                response.getLastModifiedDate(),
                response.getFileCount(),
                response.getDirCount(),
                response.getLastAccessDate()
        );
    }

    private void checkResponse(EmptyResponse response) throws BoxInfoException {
        int statusCode = response.getStatusCode();
        // Statuses 200 and 201 pass. For any other status the error message is compared with the
        // ALREADY_SERVICE_USER code, and only a match returns normally. Example: a 400 whose
        // message equals that code is treated as success.
        if (statusCode != 200 && statusCode != 201) {
            String errorCode = response.getErrorMessage();

            if (!ErrorCode.ALREADY_SERVICE_USER.code.equals(errorCode)) {
                // 既にBOXサービス利用済みのユーザー以外はエラー
                throw new BoxInfoException(new BoxException(response));
            }
        }
    }

    private ApiClient getClient() throws PSApiClientException, YConnectException {
        // A non-null apiClient is returned as is; otherwise a fresh access token is requested and
        // a new client is built from it.
        if (apiClient != null) return apiClient;

        String accessToken = authProvider.getFreshAccessToken();
        // Without an access token no request is built. PSApiClientException(12) is thrown, and
        // callers wrap it in BoxInfoException.
        if (accessToken == null) {
            throw new PSApiClientException(12);
        }
        ApiClient client = new ApiClient(accessToken);
        client.setTokenProvider(authProvider.getTokenProvider(), 1);
        // The new client is returned without being stored in apiClient, so the next call requests
        // a token again.
        return client;
    }

    private ApiClient.RequestOptions getClientConfig() {
        // Created on the first call and reused afterwards. Each of the three timeouts is set to 30
        // * 1000 = 30000.
        if (clientConfig == null) {
            clientConfig = new ApiClient.RequestOptions();
            clientConfig.setConnectTimeout(30 * 1000);
            clientConfig.setReadTimeout(30 * 1000);
            clientConfig.setWriteTimeout(30 * 1000);
        }
        return clientConfig;
    }
}
