/*
 * Posts a new comment or reply to the server and hands the new comment's id back to an Android
 * Handler. writeData starts a thread running WriteWorker. WriteWorker replaces "|" in the comment
 * text, joins eight values with "|", Base64-encodes the result, and enqueues a form POST. A
 * response containing "OK|" sends the sent text, the id with "OK|" removed and the toast text.
 * Other outcomes send "ERROR" under "data".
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

public class CommentWriter {

    private Handler handler;
    private String token;
    private String pageId;
    private String userName;
    private String commentText;
    private String replyTo;
    private String category;
    private String status;
    private String tag;
    private String toastMessage;

    /**
     * Only stores the ten values; the request is built later from the worker's own copies of the
     * first eight.
     */
    public CommentWriter(String token, String pageId, String userName, String commentText, String replyTo, String category, String status, String tag, Handler handler, String toastMessage) {
        this.token = token;
        this.pageId = pageId;
        this.userName = userName;
        this.commentText = commentText;
        this.replyTo = replyTo;
        this.category = category;
        this.status = status;
        this.tag = tag;
        this.handler = handler;
        this.toastMessage = toastMessage;
    }

    /**
     * Each call starts a separate thread and request, so repeated calls post the comment
     * repeatedly.
     */
    public void writeData() {

        Runnable r = new WriteWorker(token, pageId, userName, commentText, replyTo, category, status, tag);
        Thread newThread = new Thread(r);
        newThread.start();

    }

    /**
     * Holds its own copies of the payload values; the handler and toastMessage come from the
     * enclosing CommentWriter.
     */
    private class WriteWorker implements Runnable {

        private String token;
        private String pageId;
        private String userName;
        private String commentText;
        private String replyTo;
        private String category;
        private String status;
        private String tag;

        public WriteWorker(String token, String pageId, String userName, String commentText, String replyTo, String category, String status, String tag) {
            this.token = token;
            this.pageId = pageId;
            this.userName = userName;
            this.commentText = commentText;
            this.replyTo = replyTo;
            this.category = category;
            this.status = status;
            this.tag = tag;
        }

        /**
         * Changes the worker's own commentText, so the later success message carries the text with
         * "/" in place of "|".
         */
        void sendRequest(){

            // "|" separates the fields of the payload
            commentText = commentText.replace("|", "/");

            // The field order is token, pageId, userName, commentText, replyTo, category, status,
            // tag. For example the text "a|b" is sent as "a/b", which keeps the split at eight
            // fields. Only commentText is cleaned; the other values go in as they are.
            String data = this.token + "|" + pageId + "|" + userName + "|" + commentText + "|" + replyTo + "|" + category + "|" + status + "|" + tag;

            byte[] tmpBytes = new byte[0];
            try {
                tmpBytes = data.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
            // URL-safe Base64 with no wrapping turns the joined text into a single form value.
            String base64Final = Base64.encodeToString(tmpBytes, Base64.URL_SAFE | Base64.NO_WRAP);

            // Returns each response exactly as the chain produced it.
            Interceptor interceptor = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response response = chain.proceed(chain.request());
                    return response;
                }
            };

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().addInterceptor(interceptor);
            OkHttpClient client = clientBuilder.build();

            // Lenient Gson accepts loosely formed JSON when it builds postResponse from the reply.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            // The scheme and domain come from the shared configuration with ".com" appended, and
            // the path is resolved from the host root.
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .baseUrl(APPStaticContext.appConfiguration.http + "://" + APPStaticContext.appConfiguration.domain +  ".com")
                    .build();

            WriteService writeService = retrofit.create(WriteService.class);

            //ASYNC CALL
            try {
                // The asynchronous call lets this thread finish right away, and the reply is
                // handled in the callbacks below.
                writeService.writeComment(base64Final).enqueue(new Callback<postResponse>() {
                    @Override
                    public void onResponse(Call<postResponse> call, retrofit2.Response<postResponse> response) {
                        // A reply with no body is an error too, so the handler always hears back.
                        if (response.isSuccessful() && response.body() != null) {

                            String result = response.body().getResponse();

                            // A contains check, so "OK|42" matches, and so does any text with
                            // "OK|" somewhere in it; a null result goes to the error branch.
                            if (result != null && result.contains("OK|")) {

                                // SEND SUCCESS - WITH DATA (ID)
                                Message tmpMsg = new Message();
                                Bundle tmpBundle = new Bundle();

                                // Sends back the text as it was posted, after the "|" replacement.
                                tmpBundle.putString("comment", commentText);
                                // Removes every "OK|" occurrence; for example "OK|42" yields the
                                // id "42".
                                tmpBundle.putString("id", result.replace("OK|", ""));
                                tmpBundle.putString("toasty", toastMessage);

                                tmpMsg.setData(tmpBundle);
                                handler.sendMessage(tmpMsg);

                            } else {
                                //ERROR
                                Message tmpMsg = new Message();
                                Bundle tmpBundle = new Bundle();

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

                    // Runs when the request failed before a response could be used, such as a
                    // network error or a failed conversion.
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
                // Covers exceptions thrown while creating or enqueuing the call, so the handler
                // still receives "ERROR".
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
     * The eight-field payload travels as the single url-encoded form field "data".
     */
    interface WriteService {
        @FormUrlEncoded
        @POST("/comment/comment_writer.php")
        Call<postResponse> writeComment (@Field("data") String data);
    }

}
