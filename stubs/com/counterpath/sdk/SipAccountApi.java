// Stand-in for the outside SIP/XMPP SDK: the SIP account module of a phone.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipAccountApi {
    private final Map<Integer, SipAccount> accounts = new ConcurrentHashMap<>();

    private SipAccountApi() {}

    public static SipAccountApi get(SipPhone phone) {
        return phone.api(SipAccountApi.class, SipAccountApi::new);
    }

    public SipAccount newAccount(Account.AccountSettings settings) {
        SipAccount account = new SipAccount(settings);
        accounts.put(account.handle(), account);
        return account;
    }

    /** The account with this handle, or null once it was removed. */
    public SipAccount getAccount(int handle) {
        return accounts.get(handle);
    }

    public void removeAccount(SipAccount account) {
        accounts.remove(account.handle());
    }

    /**
     * Reads the accounts of a provisioning response: a JSON object (or an array of them, or an
     * object holding them under "accounts") whose keys are the AccountSettings field names.
     */
    public void decodeProvisioningResponse(String json, ArrayList<Account.AccountSettings> out) {
        for (JSONObject o : objects(json, "accounts")) {
            Account.AccountSettings s = new Account.AccountSettings();
            s.setUsername(o.optString("username"));
            s.setDomain(o.optString("domain"));
            s.setPassword(o.optString("password"));
            s.setOutboundProxy(o.optString("outboundProxy"));
            s.setSipTransportType(o.optInt("sipTransportType", Account.SipTransportType_Auto));
            JSONArray keys = o.optJSONArray("requiredCertPublicKeys");
            String[] k = new String[keys == null ? 0 : keys.length()];
            for (int i = 0; i < k.length; i++) k[i] = keys.optString(i);
            s.setRequiredCertPublicKeys(k);
            out.add(s);
        }
    }

    /** The objects of a response: the array under key, a top-level array, or the object itself; none if it is not JSON. */
    static ArrayList<JSONObject> objects(String json, String key) {
        ArrayList<JSONObject> list = new ArrayList<>();
        try {
            Object root = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
            if (root instanceof JSONObject && ((JSONObject) root).has(key)) root = ((JSONObject) root).get(key);
            if (root instanceof JSONObject) {
                list.add((JSONObject) root);
            } else {
                JSONArray a = (JSONArray) root;
                for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
            }
        } catch (JSONException | ClassCastException e) {
            list.clear();
        }
        return list;
    }
}
