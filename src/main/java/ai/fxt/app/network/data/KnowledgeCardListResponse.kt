package ai.fxt.app.network.data

import ai.fxt.app.data.KnowledgeCard

/**
 * 知识库列表
 */
data class KnowledgeCardListResponse(
    //知识库列表
    var knowledgeCards: List<KnowledgeCard>,
    //总数量
    var totalCount: Int = 0
)
