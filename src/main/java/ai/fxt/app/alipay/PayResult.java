/*
 * Copies the resultStatus, result and memo entries of a payment result map into fields with
 * getters. A null map leaves all three null.
 */
package ai.fxt.app.alipay;

import java.util.Map;

/**
 * The result map returned by Alipay's PayTask.payV2.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        // A missing key also gives null, as Map.get does.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
