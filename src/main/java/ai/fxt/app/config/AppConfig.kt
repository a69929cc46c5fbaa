package ai.fxt.app.config

/**
 * Values of ChatMessage.messageType.
 */
object AppConfig {
    // 文本消息
    const val STATE_NORMAL = 0
    // 知识卡片
    const val LEVEL_KNOWLEDGE_CARD = 1
}
