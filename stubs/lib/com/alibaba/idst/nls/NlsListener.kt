// Stand-in for Alibaba NLS (com.alibaba.idst.nls.NlsListener): receives a recognition status and result.
package com.alibaba.idst.nls

open class NlsListener {

    /** asr_out is the service's JSON answer, e.g. {"result":"recognised text"}. */
    class RecognizedResult(@JvmField val asr_out: String)

    open fun onRecognizingResult(status: Int, result: RecognizedResult?) {}
}
