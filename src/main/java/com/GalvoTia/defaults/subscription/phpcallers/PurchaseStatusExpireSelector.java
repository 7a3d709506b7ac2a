/*
 * Asks the server for the current status of each purchase token and reports the outcome through
 * the caller's handlers. writeData starts a background thread running StatusSyncTask, which puts
 * the insert code, package name and every record's token into one JSON object, Base64-encodes it
 * and posts it synchronously as a single form field. Each returned PurchaseStatus is stored in the
 * caller-supplied statusByToken map. Only after the map is filled does resultHandler get 2 if any
 * status is active, or 1 otherwise, and notifyHandler, when present, gets 5.
 */
package com.GalvoTia.defaults.subscription.phpcallers;

import android.os.Handler;
import android.util.Base64;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.subscription.PurchaseStatus;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class PurchaseStatusExpireSelector {
    private List<PurchaseHistoryRecord> purchaseRecords;
    private Handler resultHandler;
    private Handler notifyHandler;

    /**
     * Read once when the object is built, so a later change to the configuration or stored
     * preferences does not reach an instance that already exists.
     */
    private String insertCode = APPStaticContext.appConfiguration.insertcode;
    private String userId = APPPreferenceManager.getKeyString("UID", "");
    private String packageName = APPPreferenceManager.getKeyString("packagename", "");
    /**
     * Caller-owned map keyed by getT(). A repeated key replaces the earlier entry, and nothing
     * here clears the map, so entries from earlier syncs remain.
     */
    private HashMap<String, PurchaseStatus> statusByToken = null;


    /**
     * An empty list starts no thread and sends no handler message. Otherwise this returns at once
     * and all work happens on the new thread.
     */
    public void writeData() {
        if (purchaseRecords.size() > 0) {
            StatusSyncTask syncTask = new StatusSyncTask();
            Thread syncThread = new Thread(syncTask);
            syncThread.start();
        }
    }

    /**
     * notifyHandler may be null, but resultHandler and statusByToken are used without a check once
     * the server returns statuses.
     */
    public PurchaseStatusExpireSelector(List<PurchaseHistoryRecord> purchaseRecords, Handler resultHandler, HashMap<String, PurchaseStatus> statusByToken, Handler notifyHandler) {
        this.purchaseRecords = purchaseRecords;
        this.resultHandler = resultHandler;
        this.statusByToken = statusByToken;
        this.notifyHandler = notifyHandler;
    }

    private class StatusSyncTask implements Runnable {

        public void syncStatuses() {
            if (purchaseRecords.size() > 0) {
                JsonObject jsonObjectWrapper = new JsonObject();


                try {
                    /*
                     * Static configuration fields
                     */
                    jsonObjectWrapper.addProperty("insertcode", insertCode);
                    jsonObjectWrapper.addProperty("package", packageName);

                    /*
                     * Purchases are written below
                     */
                    {
                        JsonArray jsonItemsArray = null;
                        /*
                         * Items array
                         */
                        {
                            jsonItemsArray = new JsonArray();

                            for (PurchaseHistoryRecord purchaseRecord : purchaseRecords) {
                                /*
                                 * Each item (purchase) data objects are written below
                                 */
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("token", purchaseRecord.getPurchaseToken());
                                jsonItemsArray.add(jsonObject);
                            }


                        } // items array

                        jsonObjectWrapper.add("items", jsonItemsArray);

                    } // purchases
                } catch (Exception e) {
                    // A failure while building the JSON is reported to Crashlytics and ends the
                    // sync without any handler message.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return;
                }

                /*
                 * Final request data is stated below
                 * Below, data will be encoded and send to the server
                 * in one enc string
                 */
                String jsonString = jsonObjectWrapper.toString();
                byte[] dataTmp = null;
                try {
                    dataTmp = jsonString.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    return;
                }
                // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP omits line
                // breaks, so the whole payload fits in one form value.
                String base64Data = Base64.encodeToString(dataTmp, Base64.URL_SAFE | Base64.NO_WRAP);
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(APPStaticContext.appConfiguration.http + "://" + APPStaticContext.appConfiguration.domain + ".com")
                        .build();

                ExpireSelectorApi expireSelectorApi = retrofit.create(ExpireSelectorApi.class);
                Response<ResponseBody> response = null;

                try {
                    // execute() blocks until the server answers, which is why this runs off the
                    // calling thread. A network failure returns silently, with no message sent.
                    response = expireSelectorApi.requestExpiredStatuses(base64Data).execute();
                } catch (Exception e) {
                    return;
                }

                Gson gson = new Gson();
                PurchaseStatus[] purchaseStatuses = null;



                try {
                    purchaseStatuses = gson.fromJson(response.body().string(), PurchaseStatus[].class);
                } catch (IOException e) {
                    return;
                }

                boolean subscriptionOn = false;

                Calendar cal = Calendar.getInstance();
                long now = cal.getTimeInMillis();

                // An empty array leaves the map untouched and sends no message to either handler.
                if (purchaseStatuses.length > 0) {
                    for (PurchaseStatus purchaseStatus : purchaseStatuses) {
                        // A status counts as active only when getC() and getR() are both 0 and
                        // getE() is not earlier than now. With now = 1000, getE() = 1000 counts
                        // and 999 does not. One active status is enough to send 2.
                        if (purchaseStatus.getC() == 0 && purchaseStatus.getR() == 0) {
                            if (purchaseStatus.getE() >= now) {
                                subscriptionOn = true;
                            }
                        }

                        // Every returned status is stored, whether it counted as active or not.
                        statusByToken.put(purchaseStatus.getT(), purchaseStatus);

                    }

                    if (subscriptionOn) {
                        resultHandler.sendEmptyMessage(2);
                    } else {
                        resultHandler.sendEmptyMessage(1);
                    }

                    if (notifyHandler != null) {
                        notifyHandler.sendEmptyMessage(5);
                    }
                }
            }
        }

        @Override


        public void run() {
            syncStatuses();
        }
    }

    interface ExpireSelectorApi {
        @FormUrlEncoded
        @POST("/purchase/purchase_expire_selector.php")
        Call<ResponseBody> requestExpiredStatuses(@Field("data") String postString);
    }
}
