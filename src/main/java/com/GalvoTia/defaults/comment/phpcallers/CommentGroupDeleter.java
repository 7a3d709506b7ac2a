/*
 * Asks the server to delete a group comment and reports the result to an Android Handler. The flow
 * matches CommentDeleter, except that the payload is posted to the group endpoint. writeData
 * starts a thread running GroupDeleteWorker, which encodes token, owner and comment id as one
 * Base64 string and enqueues an asynchronous POST. An "OK" reply sends the toast text under
 * "toasty". An HTTP error, any other reply, a transport failure or an exception during setup sends
 * "ERROR" under "data".
 */
package com.GalvoTia.defaults.comment.phpcallers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.phpcallers.postResponse;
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

public class CommentGroupDeleter {

    private Handler handler;
    private String token;
    private String commentId;
    private String owner;
    private String toastMessage;

    /**
     * Stores the request values and the reply target; no network work happens until writeData.
     */
    public CommentGroupDeleter(String token, String commentId, String owner, Handler handler, String toastMessage) {
        this.token = token;
        this.commentId = commentId;
        this.owner = owner;
        this.handler = handler;
        this.toastMessage = toastMessage;
    }

    /**
     * Starts a new thread for each call; the thread only builds the client and enqueues the
     * request.
     */
    public void writeData() {

        Runnable r = new GroupDeleteWorker(token, commentId, owner);
        Thread newThread = new Thread(r);
        newThread.start();

    }

    /**
     * Holds the three payload values, while the outer handler and toastMessage are used for the
     * reply.
     */
    private class GroupDeleteWorker implements Runnable {

        private String token;
        private String commentId;
        private String owner;

        public GroupDeleteWorker(String token, String commentId, String owner) {
            this.token = token;
            this.commentId = commentId;
            this.owner = owner;
        }

        void sendRequest(){

            // The server receives token, owner and comment id in that order, separated by "|"; for
            // example "t", "u", "9" become "t|u|9".
            String data = this.token + "|" + owner + "|" + commentId;

            byte[] tmpBytes = new byte[0];
            try {
                tmpBytes = data.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
            // URL-safe Base64 without line wrapping keeps the whole payload in one form field.
            String base64Final = Base64.encodeToString(tmpBytes, Base64.URL_SAFE | Base64.NO_WRAP);

            // Passes every request through unchanged.
            Interceptor interceptor = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response response = chain.proceed(chain.request());
                    return response;
                }
            };

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().addInterceptor(interceptor);
            OkHttpClient client = clientBuilder.build();

            // Lenient Gson tolerates loosely formed JSON when it converts the reply into
            // postResponse.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            // The base URL is built from the configured scheme and domain plus ".com", and it is
            // read anew on every request.
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .baseUrl(APPStaticContext.appConfiguration.http + "://" + APPStaticContext.appConfiguration.domain +  ".com")
                    .build();

            GroupDeleteService groupDeleteService = retrofit.create(GroupDeleteService.class);

            //ASYNC CALL
            try {
                // The POST runs asynchronously, so sendRequest returns before any reply arrives.
                groupDeleteService.deleteGroupComment(base64Final).enqueue(new Callback<postResponse>() {
                    @Override
                    public void onResponse(Call<postResponse> call, retrofit2.Response<postResponse> response) {
                        // A reply with no body is an error too, so the handler always hears back.
                        if (response.isSuccessful() && response.body() != null) {

                            String result = response.body().getResponse();

                            // Success needs the response field to equal "OK" exactly; a null field
                            // compares false without throwing.
                            if ("OK".equals(result)) {

                                // SEND SUCCESS
                                Message tmpMsg = new Message();
                                Bundle tmpBundle = new Bundle();

                                // The success bundle carries only the toast text and no "data"
                                // key.
                                tmpBundle.putString("toasty", toastMessage);

                                tmpMsg.setData(tmpBundle);
                                handler.sendMessage(tmpMsg);

                            } else {
                                //ERROR
                                Message tmpMsg = new Message();
                                Bundle tmpBundle = new Bundle();

                                // Every failure path sends the same "ERROR" value, so the receiver
                                // cannot tell them apart.
                                tmpBundle.putString("data", "ERROR");

                                tmpMsg.setData(tmpBundle);
                                handler.sendMessage(tmpMsg);

                            }

                        } else {

                            // HTTP ERROR

                            Message tmpMsg = new Message();
                            Bundle tmpBundle = new Bundle();

                            tmpBundle.putString("data", "ERROR");

                            tmpMsg.setData(tmpBundle);
                            handler.sendMessage(tmpMsg);

                        }
                    }

                    // Called for transport failures or a conversion failure, when no usable
                    // response was produced.
                    @Override
                    public void onFailure(Call<postResponse> call, Throwable t) {

                        //ERROR
                        Message tmpMsg = new Message();
                        Bundle tmpBundle = new Bundle();

                        tmpBundle.putString("data", "ERROR");

                        tmpMsg.setData(tmpBundle);
                        handler.sendMessage(tmpMsg);

                    }
                });
            }catch(Exception ignored){

                //ERROR
                Message tmpMsg = new Message();
                // Reached if building or enqueuing the call throws; it reports the same error as
                // the callback paths.
                Bundle tmpBundle = new Bundle();

                tmpBundle.putString("data", "ERROR");

                tmpMsg.setData(tmpBundle);
                handler.sendMessage(tmpMsg);
            }
        }

        @Override
        public void run() {
            sendRequest();
        }
    }

    /**
     * The group variant posts the same single "data" field to its own endpoint.
     */
    interface GroupDeleteService {
        @FormUrlEncoded
        @POST("/comment/comment_group_deleter.php")
        Call<postResponse> deleteGroupComment (@Field("data") String data);
    }

}
