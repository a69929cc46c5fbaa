// Stand-in for the app's three REST services (fxt, victory, hanukkah): one local HTTP server, envelope {result, data}.
package stubs.backend

import ai.fxt.app.data.CouponInfo
import ai.fxt.app.network.data.LawyerOrderDetailResponse
import ai.fxt.app.network.data.LawyerOrderInfo
import ai.fxt.app.data.QuestionAndAnswerInfo
import ai.fxt.app.data.QuestionDetail
import ai.fxt.app.network.data.SendEnvelope
import ai.fxt.app.network.data.ShareCodeResponse
import com.avos.avoscloud.im.v2.AVIMClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object Backend {
    private const val OPEN = 0
    private const val USER = 1
    private const val MEMBER = 2
    private const val PAGE_SIZE = 10

    private var server: HttpServer? = null
    private var port = 0

    /**
     * Test classes run in another Robolectric sandbox load their own Backend; the port is shared, so the
     * server that holds it is kept in the JVM-wide properties and gives way to the one starting.
     */
    @Synchronized
    fun start(port: Int = Integer.getInteger("backend.port", 18765)) {
        val props = System.getProperties()
        if (server != null && props["backend.server"] === server) return
        (props["backend.server"] as? HttpServer)?.stop(0)
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
            start()
        }
        props["backend.server"] = server
        this.port = port
        log("listening on http://localhost:$port/")
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        System.getProperties().remove("backend.server", server)
        server = null
    }

    /** Clears every user, session, code, order and upload. */
    fun reset() = synchronized(Store) { Store.reset() }

    // Test-only calls: nothing over HTTP grants membership or pays an order.
    fun grantMembership(phone: String, days: Int = 365) = synchronized(Store) { Store.grant(Store.userFor(phone), days) }

    fun registerInviteCode(code: String) = synchronized(Store) { Store.inviteCodes.add(code) }

    fun markPaid(orderId: String): Boolean = synchronized(Store) { Store.orders[orderId]?.also { Store.markPaid(it) } != null }

    fun lastOrderId(phone: String): String? = synchronized(Store) {
        Store.orders.values.lastOrNull { it.userId == Store.userByPhone(phone)?.userId }?.id
    }

    fun lastSmsCode(phone: String): String? = synchronized(Store) { Store.smsCodes[phone] }

    fun log(line: String) = println("[backend] $line")

    fun fileUrl(name: String) = "http://localhost:$port/fxt/files/$name"

    private class Req(val groups: List<String>, val query: Map<String, String>, val body: JsonObject, val user: User?, val token: String) {
        val u get() = user!!
        fun q(name: String) = query[name]
        fun s(name: String): String? = body.get(name)?.takeIf { !it.isJsonNull }?.asString
        fun <T> bodyAs(c: Class<T>): T = Store.gson.fromJson(body, c)
    }

    private class Route(val method: String, path: String, val auth: Int, val run: (Req) -> Any?) {
        val regex = Regex(path)
    }

    private val routes = listOf(
        Route("GET", "fxt/user/smsCode", OPEN) { smsCode(it.q("phoneNumber") ?: "") },
        Route("POST", "fxt/user/login", OPEN) { login(it.bodyAs(SendEnvelope.LoginRequest::class.java)) },
        Route("PUT", "victory/ai/fxt/app/user", OPEN) { resetPassword(it.bodyAs(SendEnvelope.PutUserRequest::class.java)) },
        Route("POST", "fxt/user/logout", USER) { Store.tokens.remove(it.token); null },
        Route("GET", "fxt/user/([^/]+)/userInfo", USER) {
            if (it.groups[0] != it.u.userId) throw Fail(1, "用户不存在")
            Store.userInfoResponse(it.u, it.token)
        },
        Route("PUT", "fxt/user/name", USER) { rename(it) },
        Route("PUT", "fxt/user/avatar", USER) { avatar(it.u, it.s("avatarBase64Data")) },
        Route("GET", "fxt/user/shareCode", USER) { ShareCodeResponse(it.u.shareCode, it.u.discount().toDouble(), fileUrl("qr-${it.u.shareCode}.png")) },
        Route("GET", "fxt/typeHead", USER) { r -> val k = r.q("keyWord") ?: ""; if (k.isBlank()) emptyList() else Store.companies.filter { it.name!!.contains(k.trim()) } },
        Route("POST", "fxt/user/relationCompany", USER) { relationCompany(it.u, it.bodyAs(SendEnvelope.CompanyInfoRequest::class.java)) },
        Route("POST", "fxt/user/pushIdentity", USER) { pushIdentity(it.u, it.bodyAs(SendEnvelope.PushIdentityRequest::class.java)) },
        Route("GET", "fxt/user/withdrawals", USER) { withdraw(it.u) },
        Route("GET", "fxt/findLawyer", USER) { r -> r.u.lawyerOrders.reversed().map { orderInfo(it) } },
        Route("POST", "fxt/findLawyer", USER) { findLawyer(it.u, it.bodyAs(SendEnvelope.FindLawyerRequest::class.java)) },
        Route("POST", "fxt/findLawyer/contact", USER) { contactLawyer(it.u, it.bodyAs(SendEnvelope.ContactLawyerRequest::class.java)) },
        Route("GET", "fxt/findLawyer/([^/]+)", USER) { lawyerOrderDetail(it.u, it.groups[0]) },
        Route("POST", "fxt/chats/chat/textmessage", MEMBER) { send(it.u, it.s("content"), it.s("parentId"), null) },
        Route("POST", "fxt/chats/chat/voicemessage", MEMBER) {
            send(it.u, it.s("content"), it.s("parentId"), VoiceMsg(it.s("voice"), it.s("duration"), it.s("content")))
        },
        Route("GET", "fxt/chats/chat", USER) { Store.pull(it.u, it.q("date"), it.q("count")?.toIntOrNull() ?: 20, false) },
        Route("GET", "fxt/chats/chat/notAck", USER) { Store.pull(it.u, it.q("date"), it.q("count")?.toIntOrNull() ?: 200, true) },
        Route("POST", "fxt/chats/chat/message/ack", USER) { r ->
            r.body.getAsJsonArray("messageIds")?.forEach { id -> r.u.messages.firstOrNull { it.id == id.asString }?.acked = true }
            null
        },
        Route("POST", "fxt/chats/chat/message/([^/]+)/ack", USER) { Store.message(it.u, it.groups[0]).acked = true; null },
        Route("GET", "fxt/knowledges/knowledge", USER) { r ->
            val page = maxOf(r.q("page")?.toIntOrNull() ?: 1, 1)
            mapOf("knowledgeCards" to Store.cards.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { card(it.id!!) }, "totalCount" to Store.cards.size)
        },
        Route("GET", "fxt/knowledges/knowledge/([^/]+)", USER) {
            val member = it.u.isMember()
            mapOf("knowledgeCard" to card(it.groups[0]), "bannerUrl" to (if (member) null else fileUrl("banner.png")), "permission" to if (member) 1 else 0)
        },
        Route("POST", "fxt/pay/wechatPayBuy365", USER) { wechatPay(buy365(it)) },
        Route("POST", "fxt/pay/aliPayBuy365", USER) { aliPay(buy365(it)) },
        Route("GET", "fxt/pay/discount", USER) { mapOf("discount" to sharer(it.q("shareCode")).discount()) },
        Route("POST", "fxt/pay/inviteCodeBuy365", USER) { inviteCode(it.u, it.bodyAs(SendEnvelope.Buy365ProductRequest::class.java)) },
        Route("POST", "fxt/pay/wechatPayBuyAnswer", USER) { wechatPay(buyAnswer(it)) },
        Route("POST", "fxt/pay/aliPayBuyAnswer", USER) { aliPay(buyAnswer(it)) },
        Route("GET", "fxt/functions/shortcuts", USER) { mapOf("actions" to Store.functions["shortcuts"]) },
        Route("GET", "fxt/functions/extended", USER) { mapOf("actions" to Store.functions["extended"]) },
        Route("GET", "fxt/qiniu/token", USER) { mapOf("token" to Store.uuid().replace("-", ""), "baseUrl" to fileUrl("")) },
        Route("GET", "fxt/questions", USER) { questions(it.u, maxOf(it.q("page")?.toIntOrNull() ?: 1, 1)) },
        Route("GET", "fxt/questions/([^/]+)", USER) { questionDetail(it.u, it.groups[0]) },
        Route("POST", "fxt/questions/([^/]+)/contact", USER) { contactExperts(it.u, it.groups[0]) },
        Route("GET", "fxt/coupons", USER) { r -> mapOf("coupons" to r.u.coupons.map { couponNow(it) }) },
        Route("POST", "fxt/coupons/company", USER) { claimCoupon(it.u, it.s("companyName")) },
        Route("GET", "hanukkah/provinces", USER) { mapOf("provinces" to Store.provinces) }
    )

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trimStart('/')
        var status = 200
        var type = "application/json; charset=utf-8"
        val bytes: ByteArray = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (ex.requestMethod == "GET" && path.startsWith("fxt/files/")) {
                val name = URLDecoder.decode(path.removePrefix("fxt/files/"), "UTF-8")
                type = if (name.endsWith(".png")) "image/png" else "image/jpeg"
                synchronized(Store) { Store.files[name] } ?: image(name) ?: throw NoSuchElementException()
            } else {
                val route = routes.firstOrNull { it.method == ex.requestMethod && it.regex.matches(path) } ?: throw NoSuchElementException()
                val data = synchronized(Store) { dispatch(ex, route, path, body) }
                envelope(0, null, data)
            }
        } catch (e: NoSuchElementException) {
            log("404 ${ex.requestMethod} /$path")
            status = 404
            "not found".toByteArray()
        } catch (f: Fail) {
            envelope(f.code, f.message, null)
        } catch (e: Exception) {
            log("error ${ex.requestMethod} /$path: $e")
            envelope(1, "服务器错误", null)
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange, route: Route, path: String, body: String): Any? {
        val token = ex.requestHeaders.getFirst("token") ?: ""
        val user = Store.tokens[token]?.let { Store.users[it] }
        if (route.auth != OPEN) {
            val claimed = ex.requestHeaders.getFirst("Hanukkah-UserId") ?: ""
            if (user == null || (claimed.isNotEmpty() && claimed != user.userId)) throw Fail(3, "登录已失效，请重新登录")
            if (route.auth == MEMBER && !user.isMember()) throw Fail(4, "尚未购买365服务")
        }
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val kv = it.split("=", limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        val json = body.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it) }?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        return route.run(Req(route.regex.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }, query, json, user, token))
    }

    private fun envelope(code: Int, message: String?, data: Any?) =
        Store.gson.toJson(mapOf("result" to mapOf("code" to code, "message" to message), "data" to data)).toByteArray()

    private fun smsCode(phone: String): Any? {
        if (!Regex("1\\d{10}").matches(phone)) throw Fail(1, "手机号格式不正确")
        val code = Store.digits(6)
        Store.smsCodes[phone] = code
        log("sms $phone $code")
        return null
    }

    private fun checkCode(phone: String?, code: String?) {
        if (phone.isNullOrEmpty() || code.isNullOrEmpty() || Store.smsCodes[phone] != code) throw Fail(1, "验证码错误")
        Store.smsCodes.remove(phone)
    }

    private fun login(r: SendEnvelope.LoginRequest): Any? {
        checkCode(r.phoneNumber, r.smsCode)
        val u = Store.userFor(r.phoneNumber!!)
        val token = Store.uuid()
        Store.tokens[token] = u.userId
        log("login ${u.phone} ${u.userId}")
        return Store.userInfoResponse(u, token)
    }

    private fun resetPassword(r: SendEnvelope.PutUserRequest): Any? {
        if (r.newPassword.isNullOrBlank()) throw Fail(1, "请输入新密码")
        checkCode(r.phoneNumber, r.captcha)
        Store.passwords[r.phoneNumber!!] = r.newPassword!!
        log("password ${r.phoneNumber} reset")
        return null
    }

    private fun rename(r: Req): Any? {
        val name = r.s("name")
        if (name.isNullOrBlank()) throw Fail(1, "请输入姓名")
        r.u.realName = name.trim()
        return Store.userInfoResponse(r.u, r.token)
    }

    private fun avatar(u: User, base64: String?): Any? {
        val bytes = try { Base64.getMimeDecoder().decode(base64 ?: "") } catch (e: IllegalArgumentException) { ByteArray(0) }
        if (bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) throw Fail(1, "头像格式错误")
        val name = "avatar-${u.userId}-${System.currentTimeMillis()}.jpg"
        Store.files[name] = bytes
        u.avatarUrl = fileUrl(name)
        log("avatar ${u.phone} ${bytes.size} bytes")
        return null
    }

    private fun relationCompany(u: User, r: SendEnvelope.CompanyInfoRequest): Any? {
        if (r.companyName.isNullOrBlank()) throw Fail(1, "请输入企业名称")
        u.companyName = r.companyName!!.trim()
        u.companyId = r.companyId
        return null
    }

    private fun pushIdentity(u: User, r: SendEnvelope.PushIdentityRequest): Any? {
        r.miRegistrationId?.let { u.miRegistrationId = it }
        r.huaweiDeviceToken?.let { u.huaweiDeviceToken = it }
        log("push ${u.phone} mi=${u.miRegistrationId} huawei=${u.huaweiDeviceToken}")
        return null
    }

    private fun withdraw(u: User): Any? {
        if (u.money <= 0) throw Fail(1, "余额不足")
        Store.withdrawals.add("${u.phone} ${u.money}")
        log("withdrawal ${u.phone} ${u.money}")
        u.money = 0.0
        return null
    }

    private fun orderInfo(o: LawyerOrder) = LawyerOrderInfo(o.id, o.req.content, o.read, o.contacted.isNotEmpty(), Store.iso(o.time),
        Store.applicants(o).size, o.req.provinceName, o.req.cityName)

    private fun findLawyer(u: User, r: SendEnvelope.FindLawyerRequest): Any? {
        if (r.content.isNullOrBlank() || r.contactPhone.isNullOrBlank() || r.provinceId.isNullOrBlank()) throw Fail(1, "请填写完整的需求")
        val o = LawyerOrder(Store.uuid(), r, System.currentTimeMillis())
        u.lawyerOrders.add(o)
        log("findLawyer ${u.phone} ${o.id} ${r.provinceName} ${r.cityName}")
        deliver(u, Store.addMessage(u, FROM_ASSISTANT, TYPE_TEXT, TextMsg(Store.replies.lawyerSubmitted.replace("{id}", o.id), 0)))
        return null
    }

    private fun lawyerOrder(u: User, id: String?) = u.lawyerOrders.firstOrNull { it.id == id } ?: throw Fail(1, "需求不存在")

    private fun lawyerOrderDetail(u: User, id: String): Any? {
        val o = lawyerOrder(u, id)
        o.read = true
        return LawyerOrderDetailResponse(o.id, o.req.content, o.req.provinceName, o.req.cityName, o.req.contactPhone, Store.applicants(o))
    }

    private fun contactLawyer(u: User, r: SendEnvelope.ContactLawyerRequest): Any? {
        val o = lawyerOrder(u, r.requirementId)
        if (Store.applicants(o).none { it.id == r.applyUserId }) throw Fail(1, "律师不存在")
        o.contacted.add(r.applyUserId!!)
        Store.lawyerCalls.add("${o.id} ${r.applyUserId}")
        log("contactLawyer ${u.phone} ${o.id} ${r.applyUserId}")
        return null
    }

    private fun card(id: String) = Store.cards.firstOrNull { it.id == id }?.copy(pictureUrl = fileUrl("card-$id.png")) ?: throw Fail(1, "知识卡片不存在")

    private fun send(u: User, content: String?, parentId: String?, voice: VoiceMsg?): Any? {
        Store.send(u, content, parentId, voice).forEach { deliver(u, it) }
        return null
    }

    /** Pushes a stored message to the user's open IM client (the LeanCloud stand-in), if any. */
    private fun deliver(u: User, m: Msg) {
        AVIMClient.deliver(u.userId, Store.gson.toJson(m))
    }

    private fun sharer(code: String?) = Store.users.values.firstOrNull { it.shareCode == code?.trim()?.uppercase() } ?: throw Fail(1, "分享码无效")

    private fun buy365(r: Req): Order {
        val b = r.bodyAs(SendEnvelope.Buy365ProductRequest::class.java)
        if (b.companyName.isNullOrBlank()) throw Fail(1, "请输入企业名称")
        val discount = if (b.shareCode.isNullOrBlank()) 0 else sharer(b.shareCode).discount()
        return Store.newOrder(r.u, 365 - discount, b.shareCode?.trim()?.uppercase(), b.companyName, null)
    }

    private fun buyAnswer(r: Req): Order {
        val m = Store.message(r.u, r.s("messageId") ?: "")
        if (m.from != FROM_ASSISTANT) throw Fail(1, "消息不存在")
        return Store.newOrder(r.u, 10, null, null, m.id)
    }

    private fun wechatPay(o: Order) = mapOf("appId" to "wxfxtstandin", "partnerId" to "1000000001", "prepayId" to o.id,
        "packageInfo" to "Sign=WXPay", "nonceStr" to Store.digits(16), "timestamp" to (System.currentTimeMillis() / 1000).toString(),
        "sign" to Integer.toHexString(o.id.hashCode()).uppercase())

    private fun aliPay(o: Order) = mapOf("orderInfo" to "out_trade_no=${o.id}&total_amount=${o.amount}.00&subject=365服务")

    private fun inviteCode(u: User, b: SendEnvelope.Buy365ProductRequest): Any? {
        if (!Store.inviteCodes.remove(b.inviteCode?.trim())) throw Fail(1, "激活码无效")
        Store.grant(u, 365)
        if (!b.companyName.isNullOrBlank()) u.companyName = b.companyName!!.trim()
        log("invite ${u.phone} ${b.inviteCode}")
        return null
    }

    private fun questions(u: User, page: Int) = mapOf("questions" to u.messages
        .filter { Store.question(u, it.id) != null }.sortedByDescending { it.time }
        .drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
        .map { QuestionDetail(it.id, it.textMessage?.content, it.createDate, Store.answerStatus(u, it), null) })

    private fun questionDetail(u: User, id: String): Any? {
        val q = Store.question(u, id) ?: throw Fail(1, "问题不存在")
        val list = ArrayList<QuestionAndAnswerInfo>()
        for (m in listOf(q) + u.messages.filter { it.parentId == q.id }) {
            list.add(QuestionAndAnswerInfo(m.id, u.userId, m.textMessage?.content, m.createDate, u.avatarUrl, null, 0,
                if (Store.answered(u, m)) 1 else 0, m.voiceMessage?.voiceUrl, m.voiceMessage?.voiceLength?.toIntOrNull() ?: 0, 0, true))
            u.messages.filter { it.replyTo == m.id }.forEach {
                list.add(QuestionAndAnswerInfo(it.id, "fxt", it.textMessage?.content ?: it.knowledgeMessage?.title, it.createDate,
                    null, "法律助手", 1, 1, null, 0, 0, u.isMember() || it.paid))
            }
        }
        val call = u.callStatus[q.id] ?: 1
        return mapOf("questionAnswers" to list, "phoneCallStatus" to call, "label" to (if (call == 1) "如需进一步帮助，可直接与专家通话" else null),
            "canUseCoupon" to u.coupons.any { couponNow(it).status == 1 })
    }

    private fun contactExperts(u: User, id: String): Any? {
        Store.question(u, id) ?: throw Fail(1, "问题不存在")
        u.callStatus[id] = 2
        Store.expertCalls.add("${u.phone} $id")
        log("contactExperts ${u.phone} $id")
        return null
    }

    private fun couponNow(c: CouponInfo) =
        if (c.status == 1 && (Store.parseIso(c.deadTime) ?: Long.MAX_VALUE) < System.currentTimeMillis()) c.copy(status = 3) else c

    private fun claimCoupon(u: User, company: String?): Any? {
        if (company.isNullOrBlank()) throw Fail(1, "请输入企业名称")
        if (!Store.claimedCompanies.add(company.trim())) throw Fail(1, "该企业已领取过优惠券")
        u.coupons.add(CouponInfo(Store.uuid(), "50", "法律咨询抵用券", "限${company.trim()}使用", "付费查看专家回答时可抵扣50元",
            Store.iso(System.currentTimeMillis() + 30 * 86_400_000L), 1))
        log("coupon ${u.phone} ${company.trim()}")
        return null
    }

    /** Small PNGs: a QR-like pattern for qr-<code>.png, a solid block for cards and the banner. */
    private fun image(name: String): ByteArray? {
        if (!Regex("(qr-\\w+|card-\\w+|banner)\\.png").matches(name)) return null
        val qr = name.startsWith("qr-")
        val img = BufferedImage(if (qr) 84 else 250, if (qr) 84 else 100, BufferedImage.TYPE_INT_RGB)
        val bits = java.util.Random(name.hashCode().toLong())
        val cells = Array(21) { BooleanArray(21) { bits.nextBoolean() } }
        for (x in 0 until img.width) for (y in 0 until img.height) {
            img.setRGB(x, y, if (!qr) 0x3F7FE0 else if (cells[x / 4][y / 4]) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
