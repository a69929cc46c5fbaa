package ai.fxt.app.network.data

import ai.fxt.app.data.QuestionDetail

/**
 * 提问详情
 *
 */
data class QuestionDetailResponse(
    //提问详情列表
    var questions: List<QuestionDetail>? = null
)
