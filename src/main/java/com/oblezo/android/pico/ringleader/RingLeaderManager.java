/*
 * Fetches the ring-leader groups and their accounts from a server, stores them in the two tables,
 * and rebuilds them as lists for callers. syncWithServer runs once per process on a background
 * thread. It reads the server address, DID and extension from CMS attributes, requests the group
 * list for that DID, and passes the JSON to parseResponse, which replaces both tables. getGroups
 * and getRows later read the tables and attach each group's accounts through initAccounts.
 */
package com.oblezo.android.pico.ringleader;

import com.ixlator.android.cmmsclient.http.AcceptAllTrustManager;
import com.google.gson.Gson;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class RingLeaderManager {

    public static final String TAG = "RingLeaderManager";
    /**
     * Set on the first syncWithServer call before any check, so later calls return at once even
     * when that first call was disabled or its request failed.
     */
    private static boolean synced = false;

    public static List<RingLeaderGroup> getGroups() {
        List<RingLeaderGroup> groups = RingLeaderGroupsTable.getInstance().getGroups();
        for (RingLeaderGroup group : groups) {
            group.initAccounts();
        }
        return groups;
    }

    /**
     * Flattens groups and accounts into one list, with each group followed by its own accounts.
     * For example, group A with a1 and a2 and group B with b1 give A, a1, a2, B, b1.
     */
    public static List<RingLeaderRow> getRows() {
        List<RingLeaderGroup> groups = RingLeaderGroupsTable.getInstance().getGroups();
        List<RingLeaderRow> ret = new ArrayList<>();

        for (RingLeaderGroup group : groups) {
            ret.add(group);
            group.initAccounts();
            ret.addAll(group.getAccounts());
        }
        return ret;
    }

    public static void syncWithServer() {
        if (synced) return;
        synced = true;

        if (!isEnabled()) {
            Log.d(TAG, "ring leader disalbed");
            return;
        }

        Log.d(TAG, "sync With Server");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.RING_LEADER_ADDRESS);
                    String did = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.RING_LEADER_DID);
                    // The DID and extension go to preferences only when the attribute is present,
                    // so a missing value keeps the one stored earlier.
                    if (did!=null) Prefs2.setString(Prefs2.PF.RING_LEADER_DID, did);
                    String extension = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.RING_LEADER_EXTENSION);
                    if (extension!=null) Prefs2.setString(Prefs2.PF.RING_LEADER_EXTENSION, extension);
                    String GetGroupListByUserId = "getGroupListByUserId";
                    // A base address X and DID 123 give X/getGroupListByUserId/123; a null DID
                    // becomes the text null in the path.
                    String compoundUrl = url + "/" + GetGroupListByUserId + "/" + did;
                    HttpURLConnection httpConnection = getConnection(compoundUrl);
                    httpConnection.setRequestMethod("GET");
                    Log.d(TAG, "connect " + compoundUrl);
                    httpConnection.connect();
                    Log.d(TAG, "connected");

                    String response;
                    try {
                        response = readStream(httpConnection.getInputStream());
                        parseResponse(response);
                    } catch (IOException e) {
                        response = readStream(httpConnection.getErrorStream());
                        Log.d(TAG, "ERROR:" + httpConnection.getResponseCode() + ", " + response);
                    }

                } catch (Throwable e) {
                    Log.e(TAG, "ring leader error", e);
                }
            }
        }).start();
    }

    private static void parseResponse(String response) {
        Log.d(TAG, "response: " + response);

        Gson gson = new Gson();
        RingLeaderGroup[] groups = gson.fromJson(response, RingLeaderGroup[].class);

        // Both tables are cleared only after Gson has parsed the response, so malformed JSON
        // leaves the old rows in place.
        RingLeaderGroupsTable.getInstance().clearAll();
        RingLeaderAccountsTable.getInstance().clearAll();

        for (RingLeaderGroup group : groups) {
            List<RingLeaderAccount> accounts = group.getAccounts();
            for (RingLeaderAccount account : accounts) {
                // Gives the account its group's name, which is the key that
                // RingLeaderAccountsTable.getAccounts(group) and initAccounts filter on later.
                account.setGroup(group.getName());
                RingLeaderAccountsTable.getInstance().insert(account);
            }
            RingLeaderGroupsTable.getInstance().insert(group);
        }

        Log.d(TAG, "parseResponse successful");
    }

    private static HttpURLConnection getConnection(String link) throws IOException {
        URL newsFeedUrl = new URL(link);
        HttpURLConnection ret = (HttpURLConnection) newsFeedUrl.openConnection();
        if (PicoUtils.getStringBoolean(R.string.cs_trust_all_certificates) && (ret instanceof HttpsURLConnection)) {

            try {
                SSLContext context = SSLContext.getInstance("SSL");
                context.init(null, new TrustManager[] {new AcceptAllTrustManager()}, null);
                ((HttpsURLConnection) ret).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) ret).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return true;
                    }
                });
                Log.d(TAG, "cs_trust_all_certificates");
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns an empty string for a null stream. Lines are joined without separators, since
     * readLine drops the line endings, and a read error returns whatever was read before it.
     */
    private static String readStream(InputStream in) {
        if (in==null) {
            Log.d(TAG, "InputStream null");
            return "";
        }
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

        } catch (IOException e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }
        }
        return response.toString();
    }

    /**
     * Reads the ring_leader_enable flag through PicoUtils.getStringBoolean; when it is false,
     * syncWithServer stops after logging.
     */
    public static boolean isEnabled() {
        return PicoUtils.getStringBoolean(R.string.ring_leader_enable);
    }

}
