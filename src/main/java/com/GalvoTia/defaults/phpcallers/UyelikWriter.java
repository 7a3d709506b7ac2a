/*
 * Posts a username and an email to a server and reports the outcome through an Android Handler.
 * writeData starts a thread that joins the two values as "username|email", Base64-encodes them and
 * queues the request with Retrofit's asynchronous enqueue. Gson parses the reply leniently into
 * postResponse. The callback then sends the handler exactly one Message, whose Bundle carries
 * either the username and toast text or the marker "ERROR". The message is processed on the
 * handler's own looper, not on the thread that sent it.
 */
package com.GalvoTia.defaults.phpcallers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class UyelikWriter {
    private String username;
    private String email;
    private Handler handler;
    private String toastMessage;
    /**
     * The parameters come as email then username, but MembershipTask's constructor takes username
     * first; writeData passes them in the right order.
     */
    public UyelikWriter(String email,String username, Handler handler,String toastMessage){
        this.email=email;
        this.username=username;
        this.handler=handler;
        this.toastMessage=toastMessage;
    }

    interface MembershipApi {
        @FormUrlEncoded
        @POST("/newspapers/news_uyelik_writer.php")
        Call<postResponse> postRegistration(@Field("data") String data);
    }
    /**
     * The task keeps its own copies of username and email, while handler and toastMessage are read
     * from the enclosing writer when the reply arrives.
     */
    private class MembershipTask  implements Runnable{
        String email;
        String username;
        void sendRegistration(){
            String mess= this.username+"|"+email;
            byte[] data=new byte[0];
            try {
                data = mess.getBytes(StandardCharsets.UTF_8);
            }catch (Exception e){

            }
            // URL-safe Base64 on a single line; for example, username "x" and email "y" give
            // "x|y", which is sent as "eHx5".
            String base64Org = Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
            // The interceptor returns the response unchanged.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            final Response response = chain.proceed(chain.request());
                            return response;
                        }
                    })
                    .build();
            // Lenient mode lets Gson accept replies that are not strict JSON, such as unquoted
            // names, where strict parsing would fail the call.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .baseUrl(APPStaticContext.appConfiguration.http+"://"+APPStaticContext.appConfiguration.domain+".com")
                    .build();
            MembershipApi service = retrofit.create(MembershipApi.class);
            try {
                Call<postResponse> call = service.postRegistration(base64Org);
                // enqueue returns at once and runs the request on OkHttp's dispatcher threads, so
                // this worker thread ends right away. The results arrive in the callbacks below,
                // which Retrofit on Android delivers on the main thread.
                call.enqueue(new Callback<postResponse>() {
                    @Override
                    public void onResponse(Call<postResponse> call, retrofit2.Response<postResponse> response) {
                        // An "OK" reply sends the username under "data" and the toast text under
                        // "toasty". Any other reply (one with no body or no status included), an
                        // HTTP error or a failure sends "data" = "ERROR" with no "toasty".
                        if (response.isSuccessful() && response.body() != null) {
                            if("OK".equals(response.body().getResponse())){
                                Message msg = new Message();
                                Bundle b = new Bundle();
                                b.putString("data", username);
                                b.putString("toasty", toastMessage);
                                msg.setData(b);
                                handler.sendMessage(msg);
                            }else {
                                Message msg = new Message();
                                Bundle b = new Bundle();
                                b.putString("data", "ERROR");
                                msg.setData(b);
                                handler.sendMessage(msg);
                            }
                        }else {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putString("data", "ERROR");
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(Call<postResponse> call, Throwable t) {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("data", "ERROR");
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                });
            }catch (Exception e){
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("data", "ERROR");
                msg.setData(b);
                handler.sendMessage(msg);
            }
        }
        public MembershipTask(String username,String email){
            this.username=username;
            this.email=email;
        }

        @Override
        public void run() {
            sendRegistration();
        }
    }
    /**
     * Each call starts a new thread, so calling it twice sends the registration twice and the
     * handler receives two messages.
     */
    public void writeData(){
        MembershipTask mt=new MembershipTask(username,email);
        Thread th=new Thread(mt);
        th.start();
    }
}
