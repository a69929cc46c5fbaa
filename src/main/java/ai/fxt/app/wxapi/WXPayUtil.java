/*
 * Holds the one IWXAPI instance that WXPayEntryActivity dereferences, so it must be set before
 * that activity runs.
 */
package ai.fxt.app.wxapi;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WXPayUtil {
    public static IWXAPI wxapi;
}
