package ai.fxt.app.network.data

import ai.fxt.app.data.QuestionAndAnswerInfo

/**
 * 提问和回答详情
 *
 */
data class QuestionAndAnswerDetailResponse(
    //提问和回答列表
    var questionAnswers: List<QuestionAndAnswerInfo>? = null,

    //电话拨打状态
    var phoneCallStatus: Int? = 0,

    //提问引导标签 【T：提问引导标签】
    var label: String? = null,

    // 是否可以使用优惠券  true可以使用  false不可以使用
    var canUseCoupon: Boolean? = false
)
