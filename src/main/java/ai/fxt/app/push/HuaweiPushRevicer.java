/*
 * Handles Huawei push callbacks: a new token is sent to the server through RestClient's
 * pushIdentity with a null first argument, pass-through payloads are decoded as UTF-8 and logged,
 * push state is logged, and other events are ignored.
 */
package ai.fxt.app.push;

import ai.fxt.app.network.RestClient;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

public class HuaweiPushRevicer extends PushReceiver {

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {

    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.d("HUAWEI-pushState", "收到PUSH透传消息,消息内容为:" +pushState);
    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        RestClient.Companion.get()
                .pushIdentity(null,token)
                .subscribe(result -> {
                }, throwable -> {
                })
        ;
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        // A null payload throws inside the try and only prints a stack trace.
        try {
            //透传消息的内容
            String content = new String(msg,"UTF-8");
            Log.d("HUAWEI","收到PUSH透传消息,消息内容为:" +content );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


}
