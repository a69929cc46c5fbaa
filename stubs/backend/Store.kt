// Stand-in for the app's three REST services: the in-memory state and rules behind Backend's HTTP routes.
package stubs.backend

import ai.fxt.app.data.CouponInfo
import ai.fxt.app.data.ItemAction
import ai.fxt.app.data.KnowledgeCard
import ai.fxt.app.data.Province
import ai.fxt.app.data.SalesPromotion
import ai.fxt.app.network.data.ApplicantInfo
import ai.fxt.app.network.data.CompanyInfo
import ai.fxt.app.network.data.SendEnvelope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID

/** ChatMessage.messageType values: the same as AppConfig.TYPE_TEXT (text) and AppConfig.TYPE_KNOWLEDGE_CARD. */
const val TYPE_TEXT = 0
const val TYPE_KNOWLEDGE_CARD = 1
/** ChatMessage.from values: ChatAdapter draws from == 1 (its selfFrom) as the user's own bubble. */
const val FROM_USER = 1
const val FROM_ASSISTANT = 2

private const val DAY = 86_400_000L

/** An error answered in the envelope: code 1 plain error, 3 unknown session, 4 member-only. */
class Fail(val code: Int, message: String) : Exception(message)

class TextMsg(val content: String?, val countDown: Int?)
class CardMsg(val id: String?, val title: String?, val content: String?, val pictureUrl: String?)
class VoiceMsg(val voiceUrl: String?, val voiceLength: String?, val content: String?)

/** Serialized as the app's ChatMessage JSON; transient fields stay on the server. */
class Msg(val id: String, val from: Int, val messageType: Int, val createDate: String, val showDate: Boolean,
          val textMessage: TextMsg? = null, val knowledgeMessage: CardMsg? = null, val voiceMessage: VoiceMsg? = null) {
    @Transient var time = 0L
    @Transient var parentId: String? = null
    @Transient var replyTo: String? = null
    @Transient var acked = false
    @Transient var paid = false
}

class User(val userId: String, val phone: String, val shareCode: String) {
    var realName: String? = null
    var avatarUrl: String? = null
    var companyId: String? = null
    var companyName = ""
    var openId: String? = null
    var money = 0.0
    var memberStart = 0L
    var memberEnd = 0L
    var miRegistrationId: String? = null
    var huaweiDeviceToken: String? = null
    var lastTime = 0L
    val messages = ArrayList<Msg>()
    val lawyerOrders = ArrayList<LawyerOrder>()
    val coupons = ArrayList<CouponInfo>()
    val callStatus = HashMap<String, Int>()
    fun isMember() = System.currentTimeMillis() in memberStart..memberEnd
    fun discount() = if (isMember()) 20 else 0
}

class LawyerOrder(val id: String, val req: SendEnvelope.FindLawyerRequest, val time: Long) {
    var read = false
    val contacted = ArrayList<String>()
}

class Order(val id: String, val userId: String, val amount: Int, val shareCode: String?, val companyName: String?,
            val messageId: String?) {
    var paid = false
}

class Rule(val keywords: List<String> = emptyList(), val reply: String? = null, val countDown: Int? = null, val card: String? = null)
class Replies(val greeting: String = "", val default: String = "", val lawyerSubmitted: String = "",
              val promotion: SalesPromotion? = null, val rules: List<Rule> = emptyList())

object Store {
    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = Random()

    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, String>()
    val smsCodes = HashMap<String, String>()
    val passwords = HashMap<String, String>()
    val inviteCodes = HashSet<String>()
    val orders = LinkedHashMap<String, Order>()
    val claimedCompanies = HashSet<String>()
    val files = HashMap<String, ByteArray>()
    val lawyerCalls = ArrayList<String>()
    val expertCalls = ArrayList<String>()
    val withdrawals = ArrayList<String>()

    fun reset() {
        listOf(users, tokens, smsCodes, passwords, orders, files).forEach { it.clear() }
        listOf(inviteCodes, claimedCompanies).forEach { it.clear() }
        listOf(lawyerCalls, expertCalls, withdrawals).forEach { it.clear() }
    }

    private inline fun <reified T> data(name: String): T =
        Store::class.java.getResourceAsStream("/data/$name.json")!!.reader(Charsets.UTF_8)
            .use { gson.fromJson(it, object : TypeToken<T>() {}.type) }

    val companies: List<CompanyInfo> by lazy { data<List<CompanyInfo>>("companies") }
    val provinces: List<Province> by lazy { data<List<Province>>("provinces") }
    val lawyers: List<Pair<String, ApplicantInfo>> by lazy {
        data<List<JsonObject>>("lawyers").map { it.get("provinceId").asString to gson.fromJson(it, ApplicantInfo::class.java) }
    }
    val cards: List<KnowledgeCard> by lazy { data<List<KnowledgeCard>>("cards") }
    val replies: Replies by lazy { data<Replies>("replies") }
    val functions: Map<String, List<ItemAction>> by lazy { data<Map<String, List<ItemAction>>>("shortcuts") }

    fun uuid() = UUID.randomUUID().toString()
    fun digits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")

    fun iso(t: Long): String = isoFormat().format(Date(t))
    fun parseIso(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        return try { isoFormat().parse(s.trim().replace(' ', '+')).time } catch (e: Exception) { throw Fail(1, "日期格式错误") }
    }
    private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun userByPhone(phone: String) = users.values.firstOrNull { it.phone == phone }

    /** Creates the user on first login (or a test's first call): empty company, no name, money 0, greeting. */
    fun userFor(phone: String): User = userByPhone(phone) ?: run {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do { code = (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") } while (users.values.any { it.shareCode == code })
        val u = User(uuid(), phone, code)
        users[u.userId] = u
        addMessage(u, FROM_ASSISTANT, TYPE_TEXT, TextMsg(replies.greeting, 0))
        u
    }

    fun grant(u: User, days: Int) {
        val now = System.currentTimeMillis()
        if (!u.isMember()) u.memberStart = now
        u.memberEnd = maxOf(u.memberEnd, now) + days * DAY
    }

    /** Stores a message with a createDate strictly after the user's previous one, so date cursors never skip. */
    fun addMessage(u: User, from: Int, type: Int, text: TextMsg? = null, card: CardMsg? = null, voice: VoiceMsg? = null): Msg {
        val prev = u.lastTime
        val t = maxOf(System.currentTimeMillis(), prev + 1)
        u.lastTime = t
        return Msg(uuid(), from, type, iso(t), prev == 0L || t - prev > 5 * 60_000, text, card, voice).also {
            it.time = t
            u.messages.add(it)
        }
    }

    fun cardMessage(u: User, card: KnowledgeCard) =
        addMessage(u, FROM_ASSISTANT, TYPE_KNOWLEDGE_CARD, card = CardMsg(card.id, card.title, card.content, Backend.fileUrl("card-${card.id}.png")))

    /** The user's message, then the reply rules' answer (first rule with a keyword in the text, else the default). */
    fun send(u: User, content: String?, parentId: String?, voice: VoiceMsg?): List<Msg> {
        if (content.isNullOrBlank() && voice?.voiceUrl.isNullOrBlank()) throw Fail(1, "请输入你的问题")
        if (parentId != null && question(u, parentId) == null) throw Fail(1, "问题不存在")
        val own = addMessage(u, FROM_USER, TYPE_TEXT, TextMsg(content ?: "", 0), voice = voice)
        own.parentId = parentId
        val text = content ?: ""
        val rule = replies.rules.firstOrNull { r -> r.keywords.any { text.contains(it) } }
        val out = arrayListOf(own)
        if (rule == null) out.add(addMessage(u, FROM_ASSISTANT, TYPE_TEXT, TextMsg(replies.default, 0)))
        rule?.reply?.let { out.add(addMessage(u, FROM_ASSISTANT, TYPE_TEXT, TextMsg(it, rule.countDown ?: 0))) }
        rule?.card?.let { id -> cards.firstOrNull { it.id == id }?.let { out.add(cardMessage(u, it)) } }
        out.drop(1).forEach { it.replyTo = own.id }
        return out
    }

    fun pull(u: User, date: String?, count: Int, notAcked: Boolean): Map<String, Any?> {
        val after = parseIso(date) ?: Long.MIN_VALUE
        return mapOf("chatMessages" to u.messages.filter { it.time > after && !(notAcked && it.acked) }.take(maxOf(count, 1)))
    }

    fun message(u: User, id: String) = u.messages.firstOrNull { it.id == id } ?: throw Fail(1, "消息不存在")

    /** A question is a text message of the user's own with no parent. */
    fun question(u: User, id: String) = u.messages.firstOrNull { it.id == id && it.from == FROM_USER && it.parentId == null && it.voiceMessage == null }

    fun answered(u: User, m: Msg) = u.messages.any { it.replyTo == m.id }

    /** 0 待回答, 1 已回答, 2 追问待回答, 3 追问已回答. */
    fun answerStatus(u: User, q: Msg): Int {
        val last = u.messages.lastOrNull { it.parentId == q.id } ?: return if (answered(u, q)) 1 else 0
        return if (answered(u, last)) 3 else 2
    }

    fun userInfo(u: User): Map<String, Any?> = linkedMapOf(
        "userId" to u.userId, "avatarUrl" to u.avatarUrl, "realName" to u.realName, "phoneNumber" to u.phone,
        "membershipStartDate" to (if (u.memberEnd > 0) iso(u.memberStart) else null),
        "membershipEndDate" to (if (u.memberEnd > 0) iso(u.memberEnd) else null),
        "companyName" to u.companyName, "companyId" to u.companyId, "shareCode" to u.shareCode,
        "discount" to u.discount(), "money" to String.format(Locale.US, "%.2f", u.money),
        "openId" to u.openId, "qrcodeUrl" to Backend.fileUrl("qr-${u.shareCode}.png"), "coupon" to u.coupons.isEmpty())

    fun userInfoResponse(u: User, token: String) = linkedMapOf(
        "userInfo" to userInfo(u), "token" to token, "isMember" to u.isMember(),
        "promotion" to (if (u.isMember()) null else replies.promotion))

    fun applicants(o: LawyerOrder) = lawyers.filter { it.first == o.req.provinceId }.map { it.second }

    fun newOrder(u: User, amount: Int, shareCode: String?, companyName: String?, messageId: String?): Order {
        val o = Order("o" + System.currentTimeMillis() + digits(4), u.userId, amount, shareCode, companyName, messageId)
        orders[o.id] = o
        Backend.log("order ${o.id} ${u.phone} $amount (unpaid)")
        return o
    }

    /** Test-only: a paid 365 order makes the buyer a member and pays the share-code owner their discount. */
    fun markPaid(o: Order) {
        if (o.paid) return
        o.paid = true
        val u = users[o.userId] ?: return
        if (o.messageId != null) {
            u.messages.firstOrNull { it.id == o.messageId }?.paid = true
            return
        }
        grant(u, 365)
        if (u.companyName.isEmpty() && !o.companyName.isNullOrBlank()) u.companyName = o.companyName
        users.values.firstOrNull { it.shareCode == o.shareCode && it !== u }?.let { it.money += it.discount() }
    }
}
