/*
 * Holds one question-and-answer entry with its source user, text, date string, voice recording
 * link and length, a like count and a free flag.
 */
package ai.fxt.app.data

/**
 * Numeric fields default to 0 and free defaults to false rather than null, so a new entry has zero
 * likes and is not free.
 */
data class QuestionAndAnswerInfo(var id: String? = null,
                                 /**
                                  * 来源userId
                                  */
                                 var userId: String? = null,
                                 var content: String? = null,
                                 var createDate: String? = null,
                                 var avatar: String? = null,
                                 var title: String? = null,
                                 var type: Int? = 0,
                                 var answerStatus: Int? = 0,
                                 var voiceUrl: String? = null,
                                 var voiceLengt: Int? = 0,
                                 var like: Int? = 0,
                                 var free: Boolean? = false)
