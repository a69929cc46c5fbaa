// Stand-in for Acp (com.mylhyl.acp.AcpListener): result of a permission request.
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
