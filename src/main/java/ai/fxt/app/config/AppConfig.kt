package ai.fxt.app.config

/**
 * Values of ChatMessage.messageType.
 */
object AppConfig {
    // 文本消息
    const val TYPE_TEXT = 0
    // 知识卡片
    const val TYPE_KNOWLEDGE_CARD = 1
}
