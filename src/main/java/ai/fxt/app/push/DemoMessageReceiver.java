/*
 * Receives MiPush callbacks and only writes them to the log under the tag "MiPush", first the
 * callback name and then the message content or, for command results, the command name.
 */
package ai.fxt.app.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoMessageReceiver extends PushMessageReceiver {
	private String mRegId;
	private String mTopic;
	private String mAlias;
	private String mStartTime;
	private String mEndTime;
	private String mAccount;

	// 透传消息
	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		Log.w("MiPush", "onReceivePassThroughMessage");
		Log.w("MiPush", message.getContent() );
	}

	// 通知（通知栏）
	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		Log.w("MiPush", "onNotificationMessageClicked");
		Log.w("MiPush", message.getContent() );
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		Log.w("MiPush", "onNotificationMessageArrived");
		Log.w("MiPush", message.getContent() );
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		Log.w("MiPush", "onCommandResult");
		Log.w("MiPush", message.getCommand() );
	}

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		// Register results are logged with the same label as onCommandResult, so only the command
		// logged next tells the two apart.
		Log.w("MiPush", "onCommandResult");
		Log.w("MiPush", message.getCommand() );
	}

	/**
	 * Formats the current time as month-day and a 12-hour clock without an AM/PM marker, so
	 * 13:05:09 and 01:05:09 both print as 01:05:09.
	 */
	@SuppressLint("SimpleDateFormat")
	private static String getSimpleDate() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
		return format.format(new Date());
	}
}
