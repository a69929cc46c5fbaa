/*
 * Receives WeChat Pay results through the shared WXPayUtil.wxapi, which must be assigned before
 * this activity is created or reopened, since onCreate and onNewIntent call it directly. Every
 * request and response is logged as JSON. A pay response shows a success or failure toast and
 * posts PAY_SUCCESS or PAY_FAILED on the default EventBus, and the activity finishes after any
 * response.
 */
package ai.fxt.app.wxapi;

import ai.fxt.app.data.RxBusUpdateResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        WXPayUtil.wxapi.handleIntent(getIntent(), this);
        Log.e("code--->","WXPayEntryActivity onCreate");
	}

	@Override
	@Instrumented
	protected void onNewIntent(Intent intent) {
		VdsAgent.onNewIntent(this, intent);
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent before the SDK parses it.
		setIntent(intent);
        WXPayUtil.wxapi.handleIntent(intent, this);
        Log.e("code--->","WXPayEntryActivity onNewIntent");
	}

	@Override
	public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq req) {
        Log.e("code--->",new Gson().toJson(req));
	}

	@Override
	public void onResp(com.tencent.mm.opensdk.modelbase.BaseResp resp) {

		Log.e("code--->",new Gson().toJson(resp));
        // Only pay responses are handled. Others just finish the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.e("code--->",resp.errCode+":"+resp.errStr);
            // Any code other than ERR_OK, a user cancel included, counts as failure and posts
            // PAY_FAILED.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                VdsAgent.showToast(Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT));
                EventBus.getDefault().post(new RxBusUpdateResult(RxBusUpdateResult.Companion.getPAY_SUCCESS(), null));
            } else {
                VdsAgent.showToast(Toast.makeText(this, "支付失败，请重试", Toast.LENGTH_SHORT));
                EventBus.getDefault().post(new RxBusUpdateResult(RxBusUpdateResult.Companion.getPAY_FAILED(), null));

            }
        }

		finish();
	}
	
}
