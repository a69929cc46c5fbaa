/*
 * Holds a question with its id, text, creation date, parent id and an answer status that defaults
 * to 0.
 */
package ai.fxt.app.data

data class QuestionDetail(var id: String? = null,
                          var question: String? = null,
                          var createDate: String? = null,
                          var answerStatus: Int? =  0,
                          var parentId: String? = null)
