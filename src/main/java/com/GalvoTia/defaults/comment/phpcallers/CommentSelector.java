/*
 * Fetches a list of comments and streams status codes and the raw reply text to an Android
 * Handler. readData starts a thread running SelectWorker. SelectWorker sends "1", then makes a
 * blocking POST of the Base64-encoded "token|owner" string. On a connection error, a missing body
 * or a failed read it sends "2" followed by "0". Otherwise it sends the whole body text under the
 * same "data" key.
 */
package com.GalvoTia.defaults.comment.phpcallers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.GalvoTia.defaults.configuration.APPStaticContext;

import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CommentSelector {

    private Handler handler;
    private String token;
    private String owner;
    private String toastMessage;

    /**
     * Takes no comment id, because the request names only the token and the owner.
     */
    public CommentSelector(String token, String owner, Handler handler, String toastMessage) {
        this.token = token;
        this.owner = owner;
        this.handler = handler;
        this.toastMessage = toastMessage;
    }


    public void readData() {

        Runnable r = new SelectWorker(token, owner);
        Thread newThread = new Thread(r);
        newThread.start();

    }

    private class SelectWorker implements Runnable {

        private String token;
        private String owner;

        public SelectWorker(String token, String owner) {
            this.token = token;
            this.owner = owner;
        }

        /**
         * Wraps a status string in a fresh Message under the "data" key and posts it to the
         * handler.
         */
        private void sendStatus(String statusMsg){
            Message tmpMsg = new Message();
            Bundle tmpBundle = new Bundle();

            tmpBundle.putString("data", statusMsg);
            tmpMsg.setData(tmpBundle);

            handler.sendMessage(tmpMsg);
        }

        void fetchComments(){

            // "1" goes out before any network work, so the receiver hears it first.
            sendStatus("1");

            // No converter is added, because the ResponseBody return type is handled by Retrofit's
            // built-in converter.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(APPStaticContext.appConfiguration.http + "://" + APPStaticContext.appConfiguration.domain +  ".com")
                    .build();

            SelectService selectService = retrofit.create(SelectService.class);

            // Two fields only; for example token "t" and owner "u" give "t|u".
            String data = token + "|" + owner;

            byte[] tmpBytes = new byte[0];
            try {
                tmpBytes = data.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
            String base64Final = Base64.encodeToString(tmpBytes, Base64.URL_SAFE | Base64.NO_WRAP);

            //CALL
            Response<ResponseBody> response = null;
            String responseData = "";
            try {
                // execute blocks this worker thread until the reply arrives, which is why the
                // request runs off the caller's thread.
                response = selectService.selectComments(base64Final).execute();
            } catch (Exception ignored) {
                // CONNECTION ERROR
                sendStatus("2");
                sendStatus("0");
                return;
            }

            try {

                // Retrofit leaves body() null for non-2xx responses, so HTTP errors also end here
                // with "2" then "0".
                if (response.body() == null) {
                    //ERROR
                    sendStatus("2");
                    sendStatus("0");
                    return;

                }

                // string() reads the whole stream, and a read failure is caught below.
                responseData = response.body().string();

            } catch (Exception ignored) {
                // CONNECTION ERROR
                sendStatus("2");
                sendStatus("0");
                return;
            }

            // The success path sends the reply text but neither "2" nor "0".
            Message tmpMsg = new Message();
            Bundle tmpBundle = new Bundle();

            tmpBundle.putString("data", responseData);

            tmpMsg.setData(tmpBundle);
            handler.sendMessage(tmpMsg);

        }

        @Override
        public void run() {
            fetchComments();
        }
    }

    /**
     * The reply is returned unparsed as ResponseBody, so the receiver must interpret the text.
     */
    interface SelectService {
        @FormUrlEncoded
        @POST("/comment/comment_selector.php")
        Call<ResponseBody> selectComments (@Field("data") String data);
    }

}
