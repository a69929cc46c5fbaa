/*
 * A knowledge card with a banner URL and a permission value that defaults to 1.
 */
package ai.fxt.app.network.data

import ai.fxt.app.data.KnowledgeCard

data class KnowledgeCardResponse(var knowledgeCard: KnowledgeCard? = null,
                                 var bannerUrl: String? = null,
                                 var permission: Int = 1)
