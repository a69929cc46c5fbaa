// Stand-in for Alibaba NLS (com.alibaba.idst.nls.StageListener): told when recording and recognising start and stop.
package com.alibaba.idst.nls

open class StageListener {
    open fun onStartRecording(client: NlsClient?) {}

    open fun onStopRecording(client: NlsClient?) {}

    open fun onStartRecognizing(client: NlsClient?) {}

    open fun onStopRecognizing(client: NlsClient?) {}
}
