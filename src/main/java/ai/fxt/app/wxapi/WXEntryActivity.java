/*
 * Receives WeChat open SDK callbacks for login and sharing. onCreate builds the API object with
 * WeixinConfig.APPID, registers the app and hands it the launching intent, and onNewIntent does
 * the same for later intents, so the SDK calls onReq or onResp on this activity. A share response
 * shows a toast chosen by error code and, on success, posts a share-success event on the default
 * EventBus. Requests from WeChat either relaunch the app or toast the extra info of an app-extend
 * message.
 */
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
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	// IWXAPI 是第三方app和微信通信的openapi接口
    IWXAPI wechatApi;

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry);

		// The third argument turns on the SDK's signature check for this API object.
		wechatApi = WXAPIFactory.createWXAPI(this, WeixinConfig.APPID, true);
        wechatApi.registerApp(WeixinConfig.APPID);
        wechatApi.handleIntent(getIntent(), this);
	}
	
    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        wechatApi.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // Request types other than get-message and show-message are ignored.
        switch (baseReq.getType()) {
        case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
            // A GetMessageFromWX.Req carries no message.
            onGetMessageFromWXReq(null);
            break;
        case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
            onShowMessageFromWXReq(((ShowMessageFromWX.Req) baseReq).message);
            break;
        default:
            break;
        }
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {


        Log.d("wechat", "onResp");
        String result = "";
        if(baseResp instanceof SendAuth.Resp){
            SendAuth.Resp sendResp = (SendAuth.Resp) baseResp;
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = sendResp.code;
                    break;
                default:

                    result = sendResp.code;
                    break;
            }

        }else if(baseResp instanceof com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp){
            int resId;
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    resId = R.string.share_success;

                    // Only a successful share posts an event; cancel, denial and other codes show
                    // a toast alone.
                    EventBus.getDefault().post(new RxBusUpdateResult(RxBusUpdateResult.Companion.getSHARESUCCESS(), null));
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    resId = R.string.share_cancel;
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    resId = R.string.errcode_deny;
                    break;
                default:
                    resId = R.string.errcode_unknown;
                    break;
            }
            // The toast is passed to VdsAgent.showToast instead of being shown directly.
            VdsAgent.showToast(Toast.makeText(this, resId, Toast.LENGTH_LONG));

        }
        // Runs for every response type, including unrecognised ones, so the activity never stays
        // open after a response.
        finish();

    }

    // 微信发送的请求将回调到onReq方法
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        // The message argument is not used; this starts the app's own launcher activity.
        Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(iLaunchMyself);
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        // Shows a toast only when the media object is a WXAppExtendObject. Other payloads are ignored.
        if (msg != null && msg.mediaObject != null && msg.mediaObject instanceof WXAppExtendObject) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            // 展示消息
            VdsAgent.showToast(Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT));
        }
    }
}
