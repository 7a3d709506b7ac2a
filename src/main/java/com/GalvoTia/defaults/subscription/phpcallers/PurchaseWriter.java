/*
 * Uploads purchase history records to the server on a background thread. writeData passes the
 * insert code, user id, package name and record list to a PurchaseWriteTask. The task builds one
 * JSON item per record with its first SKU, token, raw purchase time, signature, and readable start
 * and expiry times, then Base64-encodes the whole object and posts it as a single form field. The
 * expiry is computed on the device by adding a month count derived from the SKU to the purchase
 * time. If the post completes without throwing, the optional callback handler receives the chosen
 * message code.
 */
package com.GalvoTia.defaults.subscription.phpcallers;

import android.os.Handler;
import android.util.Base64;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class PurchaseWriter {
    private List<PurchaseHistoryRecord> purchaseRecords;
    private Handler callbackHandler;
    private int callbackMessage;

    /**
     * Captured when the writer is constructed. Later changes to the configuration or preferences
     * do not reach an existing writer.
     */
    private String insertCode = APPStaticContext.appConfiguration.insertcode;
    private String userId = APPPreferenceManager.getKeyString("UID", "");
    private String packageName = APPPreferenceManager.getKeyString("packagename", "");


    /**
     * An empty list starts no thread, so the callback is never sent.
     */
    public void writeData() {
        if (purchaseRecords.size() > 0) {
            // The list is passed by reference and iterated later on the worker thread, so changes
            // made to it before the thread reads it alter what is uploaded.
            PurchaseWriteTask writeTask = new PurchaseWriteTask(insertCode, userId, packageName, purchaseRecords);
            Thread writerThread = new Thread(writeTask);
            writerThread.start();
        }
    }

    public PurchaseWriter(List<PurchaseHistoryRecord> purchaseRecords, Handler callbackHandler, int callbackMessage) {
        this.purchaseRecords = purchaseRecords;
        this.callbackHandler = callbackHandler;
        this.callbackMessage = callbackMessage;
    }

    /**
     * Without a handler, the outcome of the upload is never reported to anyone.
     */
    public PurchaseWriter(List<PurchaseHistoryRecord> purchaseRecords) {
        this.purchaseRecords = purchaseRecords;
        this.callbackHandler = null;
        this.callbackMessage = -1;
    }

    private class PurchaseWriteTask implements Runnable {
        private String uuid;
        private String insertCode, packageName;
        private List<PurchaseHistoryRecord> purchaseRecords;

        public PurchaseWriteTask(String insertCode, String uuid, String package_name, List<PurchaseHistoryRecord> purchaseRecords) {
            this.uuid = uuid;
            this.packageName = package_name;
            this.insertCode = insertCode;
            this.purchaseRecords = purchaseRecords;
        }

        /**
         * Maps the four known subscription SKUs to their length in months. Any other SKU gives 0,
         * which makes expiretime equal starttime.
         */
        public int skuToMonths(String sku) {
            switch (sku) {
                case "subs_1_month":
                    return 1;
                case "subs_3_month":
                    return 3;
                case "subs_6_month":
                    return 6;
                case "subs_12_month":
                    return 12;
                default:
                    return 0;
            }
        }

        void writeRecords() {

            JsonObject jsonObjectWrapper = new JsonObject();

            try {
                /*
                 * Static configuration fields
                 */
                jsonObjectWrapper.addProperty("insertcode", insertCode);
                jsonObjectWrapper.addProperty("uuid", uuid);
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

                        /*
                         * Items must have at least 1 sku
                         */
                        for (PurchaseHistoryRecord purchaseRecord : purchaseRecords) {

                            // Only the first SKU of each record is used. A record with an empty
                            // SKU list throws here, and the catch below then records the exception
                            // and skips the upload for the whole batch.
                            int months = skuToMonths(purchaseRecord.getSkus().get(0));

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(purchaseRecord.getPurchaseTime());

                            /*
                             * Each item (purchase) data objects are written below
                             */
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("sku", purchaseRecord.getSkus().get(0));
                            jsonObject.addProperty("token", purchaseRecord.getPurchaseToken());
                            jsonObject.addProperty("purchasetime", purchaseRecord.getPurchaseTime());
                            jsonObject.addProperty("signature", purchaseRecord.getSignature());

                            // Calendar.add on MONTH clamps the day to the length of the target
                            // month. For example, a 3-month SKU bought 30.11 at 10:00 expires
                            // 28.02 or 29.02 at 10:00 of the next year.
                            calendar.add(Calendar.MONTH, months);


                            // Both readable times use the device's default time zone in
                            // day.month.year form with a 24-hour clock. The raw purchasetime field
                            // carries the same start instant in epoch milliseconds.
                            DateFormat readableDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

                            // A second calendar is needed because the first one has already been
                            // moved forward to the expiry.
                            Calendar purchCal = Calendar.getInstance();
                            purchCal.setTimeInMillis(purchaseRecord.getPurchaseTime());

                            String purchDateTime = readableDateFormat.format(purchCal.getTime());
                            String expireDateTime = readableDateFormat.format(calendar.getTime());


                            jsonObject.addProperty("starttime", purchDateTime);
                            jsonObject.addProperty("expiretime", expireDateTime);

                            jsonItemsArray.add(jsonObject);
                        }


                    } // items array

                    jsonObjectWrapper.add("items", jsonItemsArray);

                } // purchases
            } catch (Exception e) {
                // Any failure while building the items is recorded, and nothing is sent.
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }

            /*
             * Final request data is stated below
             * Below, data will be encoded and send to the server
             * in one enc string
             */
            String jsonString = jsonObjectWrapper.toString();
            byte[] dataTmp = new byte[0];
            try {
                dataTmp = jsonString.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ignored) {

            }
            // Same encoding as the request body elsewhere: URL-safe alphabet and no line breaks,
            // so the JSON travels as one form value.
            String base64Data = Base64.encodeToString(dataTmp, Base64.URL_SAFE | Base64.NO_WRAP);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(APPStaticContext.appConfiguration.http + "://" + APPStaticContext.appConfiguration.domain + ".com")
                    .build();

            PurchaseWriterApi purchaseWriterApi = retrofit.create(PurchaseWriterApi.class);

            try {
                // The response is never read. Any completed request triggers the callback
                // regardless of its HTTP status, while a thrown exception skips the callback
                // silently.
                purchaseWriterApi.postPurchases(base64Data).execute();

                if (callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(callbackMessage);
                }

            } catch (Exception e) {

            }

        }

        @Override


        public void run() {
            writeRecords();
        }
    }

    interface PurchaseWriterApi {
        @FormUrlEncoded
        @POST("/purchase/purchase_writer.php")
        Call<ResponseBody> postPurchases(@Field("data") String postData);
    }
}
