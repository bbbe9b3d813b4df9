package com.lanvino.common.controller.accounts.core.registration.channels.public_push;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests of the public push service, JSON posted with basic authentication. Accounts are
 * made on the service ("accountRequest": create, delete) and then subscribed for pushes
 * ("publicPushRequest": subscribe, unsubscribe, test).
 */
final class PublicPushUtils {

    private static final String TAG = "PublicPushUtils";

    /** Answer of a post: the HTTP status (-1 when none came) and the body. */
    static class PostResponse {
        int responseCode = -1;
        String response = "";
    }

    private PublicPushUtils() {
    }

    /**
     * The account's id on the push service: the one it has, or a new one.
     */
    @NonNull
    static String getAccountUUID(@NonNull AccountData data) {
        String uuid = data.getStr(EAccountSetting.PushAccountUUID);
        return TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid;
    }

    /**
     * Creates the account on the service with what it needs to register it: its SIP identity and
     * credentials and how to reach its server.
     */
    static String buildJsonCreateRequest(@NonNull AccountData data, String applicationId, @NonNull Settings settings, @NonNull Context context) {
        JSONObject request = new JSONObject();
        try {
            request.put("type", "create");
            request.put("accountUUID", data.getStr(EAccountSetting.PushAccountUUID));
            request.put("applicationId", applicationId);
            request.put("sipUser", data.getStr(EAccountSetting.UserName));
            request.put("domain", data.getStr(EAccountSetting.Domain));
            request.put("authName", data.getStr(EAccountSetting.AuthName));
            request.put("password", data.getStr(EAccountSetting.Password));
            request.put("displayName", data.getStr(EAccountSetting.DisplayName));
            request.put("outboundProxy", data.getStr(EAccountSetting.OutProxy));
            request.put("sipProxy", data.getStr(EAccountSetting.SipProxy));
            request.put("natEmulation", data.getBool(EAccountSetting.NatEmulation));
        } catch (JSONException e) {
            AccountsLog.e(TAG, "buildJsonCreateRequest", e);
        }
        return wrap("accountRequest", request);
    }

    /**
     * Deletes the account from the service: this instance of it, or (bySipUser) every instance of
     * the SIP user.
     */
    static String buildJsonDeleteRequest(@NonNull AccountData data, boolean bySipUser) {
        JSONObject request = new JSONObject();
        try {
            request.put("type", "delete");
            request.put("accountUUID", data.getStr(EAccountSetting.PushAccountUUID));
            if (bySipUser) {
                request.put("sipUser", data.getStr(EAccountSetting.UserName));
                request.put("domain", data.getStr(EAccountSetting.Domain));
            }
        } catch (JSONException e) {
            AccountsLog.e(TAG, "buildJsonDeleteRequest", e);
        }
        return wrap("accountRequest", request);
    }

    /**
     * Subscribes this device (its SIP instance id and push token) to the pushes of the account.
     * @param transport 2 UDP, 3 TCP, 4 TLS; sent only when TCP and TLS are allowed
     */
    static String buildJsonSubscribeRequest(@NonNull AccountData data, String instanceId, String applicationId, String token,
                                            boolean tcpTlsAllowed, int transport, boolean noCertCheck) {
        JSONObject request = new JSONObject();
        try {
            request.put("type", "subscribe");
            request.put("accountUUID", data.getStr(EAccountSetting.PushAccountUUID));
            request.put("applicationId", applicationId);
            request.put("token", token);
            request.put("sip.instance", "<urn:uuid:" + instanceId + ">");
            if (tcpTlsAllowed) {
                request.put("transport", transport);
            }
            request.put("noCertCheck", noCertCheck);
            EPublicPushType mode = data.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
            request.put("mode", mode == null ? "" : mode.name());
            request.put("autoSend180", data.getBool(EAccountSetting.PublicPushAutoSend180));
            request.put("disableHashToken", data.getBool(EAccountSetting.PublicPushDisableHashToken));
            request.put("disableOverrideDomain", data.getBool(EAccountSetting.PublicPushDisableOverrideDomain));
            request.put("insertRInstance", data.getBool(EAccountSetting.PublicPushInsertRInstance));
        } catch (JSONException e) {
            AccountsLog.e(TAG, "buildJsonSubscribeRequest", e);
        }
        return wrap("publicPushRequest", request);
    }

    static String buildJsonUnsubscribeRequest(@NonNull AccountData data) {
        JSONObject request = new JSONObject();
        try {
            request.put("type", "unsubscribe");
            request.put("accountUUID", data.getStr(EAccountSetting.PushAccountUUID));
        } catch (JSONException e) {
            AccountsLog.e(TAG, "buildJsonUnsubscribeRequest", e);
        }
        return wrap("publicPushRequest", request);
    }

    /**
     * A new id for a test push; the push that comes back carries it as testPushID.
     */
    @NonNull
    static String getTestPushID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Asks the service to send a test push ("tunnelTest") for the account to this device.
     */
    static String buildJsonTestObject(@NonNull AccountData data, String applicationId, String token, String testPushId) {
        JSONObject request = new JSONObject();
        try {
            request.put("type", "test");
            request.put("accountUUID", data.getStr(EAccountSetting.PushAccountUUID));
            request.put("applicationId", applicationId);
            request.put("token", token);
            request.put("testPushID", testPushId);
        } catch (JSONException e) {
            AccountsLog.e(TAG, "buildJsonTestObject", e);
        }
        return wrap("publicPushRequest", request);
    }

    /**
     * The text of a result code of a request (an HTTP status, or an error code of the service).
     */
    @NonNull
    static String getErrorString(int code) {
        switch (code) {
            case 200: return "OK";
            case -1: return "No answer from the push service";
            case 400: return "Push request failed";
            case 401:
            case 403: return "Not authorized by the push service";
            case 1005: return "Account not found on the push service";
            case 3001: return "Push service error";
            default: return "Push service error " + code;
        }
    }

    /**
     * Posts the request; the server's certificate is checked against the push service's pinned
     * keys.
     * @param auth the Base64 of "key:secret"
     */
    @NonNull
    static PostResponse post(String url, String auth, String json, @NonNull Settings settings) {
        PostResponse response = new PostResponse();
        CpcHttpConnection connection = null;
        try {
            connection = Factories.getHttpClientFactory().newHttpConnection(new URL(url));
            connection.setCustomCpcCertValidation(true, settings.getList(ESetting.PushSslPublicKeys, String.class),
                    settings.getBool(ESetting.PushStrictSslCertPinning));
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Basic " + auth);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            response.responseCode = connection.getResponseCode();
            InputStream in = response.responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                response.response = bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            AccountsLog.w(TAG, "post to " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static String wrap(String name, JSONObject request) {
        JSONObject json = new JSONObject();
        try {
            json.put(name, request);
        } catch (JSONException e) {
            AccountsLog.e(TAG, "wrap", e);
        }
        return json.toString();
    }
}
