/*
 * Reports an install to a server on a background thread and stores the server's verdict as two
 * boolean preferences. writeData starts a new thread for each call. That thread joins the id, app
 * name, device info, app version and OS version with "|", Base64-encodes the result and posts it
 * synchronously as the form field "data". The reply's "response" and "b" fields set the
 * FORCEADSREMOVAL and B preferences, and Settings.showAds reads FORCEADSREMOVAL before it places
 * any banner.
 */
package com.GalvoTia.defaults.phpcallers;

import android.util.Base64;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class UniqueIdWriter {
    private String uniqueId;
    private String deviceInfo;
    private String appName;
    private String appVersion;
    private String osVersion;
    public UniqueIdWriter(String appName,String uniqueId,String deviceInfo,String appVersion,String osVersion){
        this.appName=appName;
        this.uniqueId=uniqueId;
        this.deviceInfo=deviceInfo;
        this.appVersion=appVersion;
        this.osVersion=osVersion;
    }
    /**
     * appVersion and osVersion are not copied into the task; sendData reads them from the
     * enclosing writer.
     */
    private class UniqueIdTask  implements Runnable{
        String appName;
        String uniqueId;
        String deviceInfo;
        public UniqueIdTask(String appName,String uniqueId,String deviceInfo){
            this.appName=appName;
            this.uniqueId=uniqueId;
            this.deviceInfo=deviceInfo;
        }
        void sendData(){
            String mess= uniqueId+"|"+appName+"|"+deviceInfo+"|"+appVersion+"|"+osVersion;
            byte[] data=new byte[0];
            try {
                 data = mess.getBytes(StandardCharsets.UTF_8);
            }catch (Exception e){

            }
            // The URL-safe alphabet uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps
            // the output on one line; for example "a|b" encodes to "YXxi".
            String base64Org = Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(APPStaticContext.appConfiguration.http + "://" + APPStaticContext.appConfiguration.domain + ".com")
                    .build();
            UniqueIdApi service = retrofit.create(UniqueIdApi.class);
            try{
                // execute() blocks until the reply arrives, which is why sendData runs on its own
                // worker thread and not on the caller's.
                Response<ResponseBody> res = service.postData(base64Org).execute();
                Gson gson = new Gson();
                // Each flag becomes true only when its field equals "OK" and false for any other
                // text. A null body or a missing "response" field ends in the catch below, and
                // then neither preference is written.
                ServerResponse serverResponse = gson.fromJson(res.body().string(), ServerResponse.class);
                if(serverResponse != null) {
                    if (serverResponse.getResponse().equals("OK")) {
                        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", true);
                    } else {
                        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", false);
                    }
                    if (serverResponse.getB().equals("OK")) {
                        APPPreferenceManager.setKeyBoolean("B", true);
                    } else {
                        APPPreferenceManager.setKeyBoolean("B", false);
                    }
                }
            }catch (Exception e){

            }
        }

        @Override
        public void run() {
            sendData();
        }
    }
    /**
     * Returns at once after starting a fresh thread; nothing tells the caller when the post
     * finishes or whether it succeeded.
     */
    public void writeData(){
        UniqueIdTask uit=new UniqueIdTask(appName,uniqueId,deviceInfo);
        Thread th=new Thread(uit);
        th.start();
    }

    interface UniqueIdApi {
        @FormUrlEncoded
        @POST("/deprem/idwriterbver.php")
        Call<ResponseBody> postData(@Field("data") String data);
    }
}
