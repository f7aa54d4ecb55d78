/*
 * Sends a theme request through RequestTransport and parses the reply as a ThemeResponse, either
 * blocking on the caller's thread or asynchronously on BackgroundHandler's thread with the result
 * passed to a RequestCallback.
 */
package com.evvivio.util;

import com.melretia.pb.PBL;

public class ThemeRequestSender {

    public interface RequestCallback<T> {
        void onSuccess(T response);
        void onError();
    }

    public static void sendAsyncRequest(final PBL.ThemeRequest message, final RequestCallback<PBL.ThemeResponse> callback) {
        // The callback runs on the background thread; a null reply and a SoundException both end
        // in onError.
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PBL.ThemeResponse response = sendBlockingRequest(message);
                    if (response != null) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError();
                    }
                } catch (SoundException e) {
                    System.out.println("✖Caller✖ sendAsyncRequest Need retry 3");
                    e.printStackTrace();
                    callback.onError();
                }
            }
        });
    }


    public static PBL.ThemeResponse sendBlockingRequest(PBL.ThemeRequest message) throws SoundException {
        try {
            // A null message returns null without sending; any failure while sending or parsing is
            // printed and rethrown as SoundException.
            return message == null
                    ? null
                    : PBL.ThemeResponse.parseFrom(
                    RequestTransport.send(
                            message.toByteArray(),
                            "req", "mta")
            );
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("✖Caller✖ sendBlockingRequest exception ✖✖✖ " + e.getMessage());
            throw new SoundException();
        }
    }

}
