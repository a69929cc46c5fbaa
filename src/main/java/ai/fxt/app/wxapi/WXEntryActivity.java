package ai.fxt.app.wxapi;

import ai.fxt.app.R;
import ai.fxt.app.data.RxBusUpdateResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.b.a.d.c_2;
import com.tencent.b.a.d.e_2;
import com.tencent.b.a.d.f;
import com.tencent.b.a.d.h;
import com.tencent.b.a.f.a_2;
import com.tencent.b.a.f.b_2;
import com.tencent.b.a.f.d_2;

import org.greenrobot.eventbus.EventBus;

/**
 * Every response finishes this activity, whatever its type.
 */
public class WXEntryActivity extends Activity implements b_2 {
	
	// IWXAPI 是第三方app和微信通信的openapi接口
    a_2 wehcatApi;

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry);

		// The same APPID is passed to both calls, and the intent is handed on only after both.
		wehcatApi = d_2.a(this, WeixinConfig.APPID, true);
        wehcatApi.a(WeixinConfig.APPID);
        wehcatApi.a(getIntent(), this);
	}
	
    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent after the activity is reused.
        setIntent(intent);
        wehcatApi.a(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(com.tencent.b.a.b.a_2 baseReq) {
        switch (baseReq.a()) {
        case 3:
            onGetMessageFromWXReq(((e_2.a_2) baseReq).c);
            break;
        case 4:
            onShowMessageFromWXReq(((e_2.a_2) baseReq).c);
            break;
        // Other request types are ignored.
        default:
            break;
        }
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(com.tencent.b.a.b.b_2 baseResp) {


        Log.d("wechat", "onResp");
        String result = "";
        if(baseResp instanceof c_2.a_2){
            c_2.a_2 sendResp = (c_2.a_2) baseResp;
            switch (baseResp.a) {
                case 0:
                    result = sendResp.e;
                    break;
                default:

                    result = sendResp.e;
                    break;
            }

        }else if(baseResp instanceof com.tencent.b.a.d.d_2.b_2){
            int resId;
            switch (baseResp.a) {
                case 0:
                    resId = R.string.share_success;

                    // Only a success code posts SHARESUCCESS. Cancel, deny and other codes only
                    // show a toast.
                    EventBus.a().c(new RxBusUpdateResult(RxBusUpdateResult.Companion.getSHARESUCCESS(), null));
                    break;
                case -2:
                    resId = R.string.share_cancel;
                    break;
                case -4:
                    resId = R.string.errcode_deny;
                    break;
                default:
                    resId = R.string.errcode_unknown;
                    break;
            }
            VdsAgent.showToast(Toast.makeText(this, resId, Toast.LENGTH_LONG));

        }
        // Runs for all responses, including types neither branch handles.
        finish();

    }

    // 微信发送的请求将回调到onReq方法
    public void onGetMessageFromWXReq(h msg) {
        // Brings up the app's launch activity. The message content is not read.
        Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(iLaunchMyself);
    }

    public void onShowMessageFromWXReq(h msg) {
        // Shows a toast only when msg.e is an f. Other payloads are ignored.
        if (msg != null && msg.e != null && msg.e instanceof f) {
            f obj = (f) msg.e;
            // 展示消息
            VdsAgent.showToast(Toast.makeText(this, obj.a, Toast.LENGTH_SHORT));
        }
    }
}
