package ai.fxt.app.wxapi;

import com.tencent.b.a.f.a_2;

public class WXPayUtil {
    /**
     * Must be assigned before WXPayEntryActivity receives an intent, since it calls this without a
     * null check.
     */
    public static a_2 wxapi;
}
