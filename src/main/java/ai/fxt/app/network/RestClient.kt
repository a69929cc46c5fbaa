/*
 * Wraps three Retrofit service interfaces, each bound to a base URL read from string resources,
 * behind one OkHttp client that adds app, device, user and token headers to every request. Each
 * public call builds a request envelope where needed and passes the service's Observable of
 * ReceiveEnvelope to process(). process() runs the HTTP work on a fixed pool of four threads,
 * delivers results through ThreadUtils.runOnUiThread, and unwraps the envelope with
 * filterWebServiceErrors. Callers get RxJava 1 Observables, often mapped to a payload field or to
 * true, or RxJava 2 Single or Completable values converted by single() and completable().
 */
package ai.fxt.app.network

import ai.fxt.app.R
import ai.fxt.app.base.App
import ai.fxt.app.session.UserSession
import ai.fxt.app.data.CouponInfo
import ai.fxt.app.data.ItemAction
import ai.fxt.app.data.Province
import ai.fxt.app.data.QuestionDetail
import ai.fxt.app.network.api.FxtApi
import ai.fxt.app.network.api.HanukkahApi
import ai.fxt.app.network.api.VictoryApi
import ai.fxt.app.network.data.AliPayResponse
import ai.fxt.app.network.data.ChatMessageResponse
import ai.fxt.app.network.data.CompanyInfo
import ai.fxt.app.network.data.KnowledgeCardListResponse
import ai.fxt.app.network.data.KnowledgeCardResponse
import ai.fxt.app.network.data.LawyerOrderDetailResponse
import ai.fxt.app.network.data.LawyerOrderInfo
import ai.fxt.app.network.data.QiNiuTokenResponse
import ai.fxt.app.network.data.QuestionAndAnswerDetailResponse
import ai.fxt.app.network.data.ReceiveEnvelope
import ai.fxt.app.network.data.SendEnvelope
import ai.fxt.app.network.data.ShareCodeResponse
import ai.fxt.app.network.data.UserInfoResponse
import ai.fxt.app.network.data.WechatPayResponse
import app.info.AppInfo
import app.utils.PrefsStore
import com.growingio.android.sdk.utils.ThreadUtils
import android.content.Context
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.schedulers.Schedulers
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * ctx is read in init and is also captured by the header interceptor, which reads it again on
 * every request.
 */
class RestClient(ctx: Context = App.instance()) {

    companion object {
        /**
         * Built the first time the companion is used, so App.instance() must be ready before the
         * first get(). A separate RestClient(...) builds its own client, pool and services.
         */
        private val restClient = RestClient()

        fun get(): RestClient {
            return restClient
        }
    }

    /**
     * These start empty and are replaced in init before any Retrofit is built. Assigning them
     * later does not move the services, because each Retrofit copied its base URL during init.
     */
    var VICTORY_URL = ""
    var HANUKKAH_URL = ""
    var FXT_URL = ""

    /**
     * Runs on every request, so the headers reflect the session and stored token at send time.
     * With no loaded user, Hanukkah-UserId is sent as an empty string.
     */
    private val addHeaderInterceptor = Interceptor {
        val requestBuilder = it.request().newBuilder()
        requestBuilder.addHeader("App-Version", AppInfo.getAppVersion(ctx))
        requestBuilder.addHeader("UA", AppInfo.getUserAgent(ctx))
        requestBuilder.addHeader("DeviceId", AppInfo.getDeviceId(ctx))
        val userInfo = UserSession.loadUser()
        requestBuilder.addHeader("Hanukkah-UserId", userInfo?.userId ?: "")
        requestBuilder.addHeader("token", PrefsStore.getString(ctx, PrefsStore.tokenKey))
        it.proceed(requestBuilder.build())
    }
    /**
     * Receives each line of the BODY-level log from the second interceptor; its body does nothing
     * with them.
     */
    private val logger = HttpLoggingInterceptor.Logger { }
    private val okHttpClient: OkHttpClient
    /**
     * Shared by every call through process(). With four threads, at most four calls run their
     * blocking HTTP work at once, and later ones wait in the executor's queue.
     */
    private val pool: ExecutorService

    private val fxtApi: FxtApi
    private val victoryApi: VictoryApi
    private val hanukkahApi: HanukkahApi

    init {
        // The URLs must be read before the Retrofit builders below use them. Retrofit's baseUrl
        // rejects a URL it cannot parse or one whose path does not end in a slash.
        VICTORY_URL = ctx.getString(R.string.victory_base_url)
        HANUKKAH_URL = ctx.getString(R.string.hanukkah_base_url)
        FXT_URL = ctx.getString(R.string.fxt_base_url)
        // Interceptors run in the order they were added, so the logging interceptor sees requests
        // that already carry the added headers. Connecting may take up to 120 seconds; reads and
        // writes may take up to 60 seconds each.
        okHttpClient = OkHttpClient.Builder().addInterceptor(addHeaderInterceptor).addInterceptor(
            HttpLoggingInterceptor(logger)
                .setLevel(HttpLoggingInterceptor.Level.BODY)
        ).connectTimeout(120, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()
        pool = Executors.newFixedThreadPool(4)
        // All three Retrofits share one OkHttpClient, so headers, timeouts and connections are
        // common to them. Only the base URL differs.
        val fxtRetrofit = Retrofit.Builder().baseUrl(FXT_URL).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build()
        val victoryRetrofit = Retrofit.Builder().baseUrl(VICTORY_URL).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build()
        val hanukkahRetrofit = Retrofit.Builder().baseUrl(HANUKKAH_URL).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build()
        // Each service proxy sends requests to the base URL of the Retrofit that created it.
        fxtApi = fxtRetrofit.create(FxtApi::class.java)
        victoryApi = victoryRetrofit.create(VictoryApi::class.java)
        hanukkahApi = hanukkahRetrofit.create(HanukkahApi::class.java)
    }


    /**
     * subscribeOn puts the subscription, and with it the HTTP call, on a pool thread. observeOn
     * passes each signal to the executor, which hands it to ThreadUtils.runOnUiThread. Because
     * flatMap comes after observeOn, filterWebServiceErrors runs there too. Each envelope is
     * replaced by whatever Observable filterWebServiceErrors returns for it.
     */
    private fun <T> process(observable: Observable<ReceiveEnvelope<T>>): Observable<T> {
        return observable.subscribeOn(Schedulers.from(pool)).observeOn(Schedulers.from(Executor {
            ThreadUtils.runOnUiThread(it) })).flatMap { v -> v.filterWebServiceErrors() }
    }

    /**
     * Goes to the victory service, not fxt. map { true } drops the payload, so callers only learn
     * success or error; the methods below that use the same pattern behave this way too.
     */
    fun resetPassWord(phone: String, newPassword: String, captcha: String): Observable<Any> {
        val request = SendEnvelope.PutUserRequest()
        request.type = 1
        request.phoneNumber = phone
        request.newPassword = newPassword
        request.captcha = captcha
        return process(victoryApi.resetPassWord(request)).map { true }
    }

    fun captcha(phoneNumber: String): Observable<Any> {
        return process(fxtApi.captcha(phoneNumber)).map { true }
    }

    /**
     * map { v -> v } passes the unwrapped payload through unchanged; the methods below that use it
     * do the same.
     */
    fun login(phoneNumber: String?, smsCode: String?): Observable<UserInfoResponse> {
        val loginRequest = SendEnvelope.LoginRequest()
        loginRequest.phoneNumber = phoneNumber
        loginRequest.smsCode = smsCode
        return process(fxtApi.login(loginRequest)).map { v -> v }
    }

    fun logout(): Observable<Any> {
        return process(fxtApi.logout()).map { true }
    }

    /**
     * Either id may be null; both travel together in one request.
     */
    fun pushIdentity(miRegistrationId: String?, huaweiDeviceToken: String?): Observable<Any> {
        val pushIdentityRequest = SendEnvelope.PushIdentityRequest()
        pushIdentityRequest.miRegistrationId = miRegistrationId
        pushIdentityRequest.huaweiDeviceToken = huaweiDeviceToken
        return process(fxtApi.pushIdentity(pushIdentityRequest)).map { true }
    }

    /**
     * userId may be null and is passed to the service unchanged.
     */
    fun getUserInfo(userId: String?): Observable<UserInfoResponse> {
        return process(fxtApi.getUserInfo(userId)).map { v -> v }
    }

    fun sendTextMessageToFxt(content: String): Observable<Any> {
        val sendMessageRequest = SendEnvelope.SendMessageRequest()
        sendMessageRequest.content = content
        return process(fxtApi.sendTextMessageToFxt(sendMessageRequest)).map { true }
    }

    /**
     * Answers to a question carry its id as parentId.
     */
    fun sendTextMessageToFxt(content: String, parentId: String?): Completable {
        // Unlike the one-argument overload, nothing from the response reaches the caller. The
        // Completable ends when the processed stream completes, or fails with its error.
        val sendMessageRequest = SendEnvelope.SendMessageRequest()
        sendMessageRequest.content = content
        sendMessageRequest.parentId = parentId
        return completable(process(fxtApi.sendTextMessageToFxt(sendMessageRequest)))
    }

    /**
     * Sends the voice URL together with its duration and file name.
     */
    fun sendVoiceMessageToFxt(content: String, voiceUrl: String, duration: Int, fileName: String): Observable<Any> {
        val sendMessageRequest = SendEnvelope.SendMessageRequest()
        sendMessageRequest.content = content
        sendMessageRequest.voice = voiceUrl
        sendMessageRequest.duration = duration
        sendMessageRequest.fileName = fileName
        return process(fxtApi.sendVoiceMessageToFxt(sendMessageRequest)).map { true }
    }

    /**
     * Sets only content and voice; duration and fileName keep whatever SendMessageRequest holds by
     * default.
     */
    fun sendVoiceMessageToFxt(content: String?, voice: String?): Observable<Any> {
        val sendMessageRequest = SendEnvelope.SendMessageRequest()
        sendMessageRequest.content = content
        sendMessageRequest.voice = voice
        return process(fxtApi.sendVoiceMessageToFxt(sendMessageRequest)).map { true }
    }

    /**
     * buy365ali builds the same body; only the endpoint and the response type differ.
     */
    fun buy365wechat(
        companyId: String?,
        companyName: String?,
        shareCode: String?
    ): Observable<WechatPayResponse> {
        val buy365ProductRequest = SendEnvelope.Buy365ProductRequest()
        buy365ProductRequest.companyId = companyId
        buy365ProductRequest.companyName = companyName
        buy365ProductRequest.shareCode = shareCode
        return process(fxtApi.wechatPay(buy365ProductRequest)).map { v -> v }
    }

    fun buy365ali(
        companyId: String?,
        companyName: String?,
        shareCode: String?
    ): Observable<AliPayResponse> {
        val buy365ProductRequest = SendEnvelope.Buy365ProductRequest()
        buy365ProductRequest.companyId = companyId
        buy365ProductRequest.companyName = companyName
        buy365ProductRequest.shareCode = shareCode
        return process(fxtApi.aliPay(buy365ProductRequest)).map { v -> v }
    }

    /**
     * The avatar travels as a base64 string inside the request body.
     */
    fun updateAvatar(avatarBase64Data: String?): Observable<Any> {
        val updateUserRequest = SendEnvelope.UpdateUserRequest()
        updateUserRequest.avatarBase64Data = avatarBase64Data
        return process(fxtApi.updateAvatar(updateUserRequest)).map { true }
    }

    fun companyTypeAhead(keyword: String?): Observable<List<CompanyInfo>> {
        return process(fxtApi.companyTypeAhead(keyword)).map { v -> v }
    }

    /**
     * Reuses Buy365ProductRequest but fills inviteCode instead of shareCode.
     */
    fun inviteCodeBuy365(
        inviteCode: String,
        companyId: String?,
        companyName: String?
    ): Observable<Any> {
        val inviteCodeBuy365Request = SendEnvelope.Buy365ProductRequest()
        inviteCodeBuy365Request.inviteCode = inviteCode
        inviteCodeBuy365Request.companyId = companyId
        inviteCodeBuy365Request.companyName = companyName
        return process(fxtApi.inviteCodeBuy365(inviteCodeBuy365Request)).map { true }
    }

    fun pullChats(date: String?): Observable<ChatMessageResponse> {
        return process(fxtApi.pullChats(date)).map { v -> v }
    }

    /**
     * Acks one message; batchChatAck sends several ids in one request.
     */
    fun chatAck(messageId: String?): Observable<Any> {
        return process(fxtApi.chatAck(messageId)).map { true }
    }

    /**
     * The payload is reduced to its discount field.
     */
    fun queryDiscount(shareCode: String?): Observable<Int> {
        return process(fxtApi.queryDiscount(shareCode)).map { v -> v.discount }
    }

    /**
     * Returns the user info from the response, not a Boolean.
     */
    fun updateUserName(name: String?): Observable<UserInfoResponse> {
        val updateUserRequest = SendEnvelope.UpdateUserRequest()
        updateUserRequest.name = name
        return process(fxtApi.updateUserName(updateUserRequest)).map { v -> v }
    }


    // 提现
    fun withdrawals(): Observable<Any> {
        return process(fxtApi.withdrawals()).map { true }
    }

    /**
     * Uses the hanukkah service and returns only the provinces field of the payload.
     */
    fun provinces(): Observable<List<Province>> {
        return process(hanukkahApi.provinces()).map { v -> v.provinces }
    }

    fun findLawyer(
        content: String,
        contactPhone: String,
        contactName: String,
        provinceId: String,
        cityId: String,
        provinceName: String,
        cityName: String
    ): Observable<Any> {
        // Province and city are each sent by both id and name, and every field must be a non-null
        // String.
        val findLawyerRequest = SendEnvelope.FindLawyerRequest()
        findLawyerRequest.content = content
        findLawyerRequest.contactPhone = contactPhone
        findLawyerRequest.contactName = contactName
        findLawyerRequest.provinceId = provinceId
        findLawyerRequest.cityId = cityId
        findLawyerRequest.provinceName = provinceName
        findLawyerRequest.cityName = cityName

        return process(fxtApi.findLawyer(findLawyerRequest)).map { true }
    }

    fun getShareCode(): Observable<ShareCodeResponse> {
        return process(fxtApi.shareCode()).map { v -> v }
    }

    /**
     * Backed by the getFindLawyer endpoint; the payload is already a list and passes through
     * unchanged.
     */
    fun getLawyerOrder(): Observable<List<LawyerOrderInfo>> {
        return process(fxtApi.getFindLawyer()).map { v -> v }
    }

    fun lawyerOrderDetail(requirementId: String): Observable<LawyerOrderDetailResponse> {
        return process(fxtApi.lawyerOrderDetail(requirementId)).map { v -> v }
    }

    /**
     * Only the company fields are set on the request.
     */
    fun relationCompany(companyId: String?, companyName: String?): Observable<Any> {
        val request = SendEnvelope.CompanyInfoRequest()
        request.companyId = companyId
        request.companyName = companyName
        return process(fxtApi.relationCompany(request)).map { true }
    }

    fun getKnowledgeDetail(cardId: String): Observable<KnowledgeCardResponse> {
        return process(fxtApi.getKnowledgeDetail(cardId)).map { v -> v }
    }

    fun contactLawyer(requirementId: String?, applyUserId: String?): Observable<Any> {
        val request = SendEnvelope.ContactLawyerRequest()
        request.requirementId = requirementId
        request.applyUserId = applyUserId
        return process(fxtApi.contactLawyer(request)).map { true }
    }

    /**
     * single() turns the processed stream into a Single that carries its first value.
     */
    fun getKnowledgeCardList(page: Int): Single<KnowledgeCardListResponse> {
        return single(process(fxtApi.getKnowledgeCardList(page)))
    }

    /**
     * A missing action list arrives as an empty one.
     */
    fun extendedFunctions(): Observable<List<ItemAction>> {
        return process(fxtApi.extendedFunctions()).map { v -> v.actions ?: listOf() }
    }

    fun shortcutsFunctions(): Observable<List<ItemAction>> {
        // Same null-to-empty rule as extendedFunctions, on a different endpoint.
        return process(fxtApi.shortcutsFunctions()).map { v -> v.actions ?: listOf() }
    }

    /**
     * The user's messages after date that have not been acked yet.
     */
    fun pullNotAckChats(date: String): Observable<ChatMessageResponse> {
        return process(fxtApi.pullNotAckChats(date)).map { v -> v }
    }

    /**
     * The whole list goes in one request; an empty list is still sent.
     */
    fun batchChatAck(messageIds: List<String>): Observable<Any> {
        val request = SendEnvelope.BatchAckRequest()
        request.messageIds = messageIds
        return process(fxtApi.batchChatAck(request)).map { true }
    }

    fun getQiNiuToken(): Observable<QiNiuTokenResponse> {
        return process(fxtApi.getQiNiuToken()).map { v -> v }
    }

    fun getQuestionList(page: Int): Observable<List<QuestionDetail>> {
        // A missing questions list becomes an empty list; page is passed through unchanged.
        return process(fxtApi.getQuestionList(page)).map { v -> v.questions ?: listOf() }
    }

    fun questionAndAnswerDetail(questionId: String): Single<QuestionAndAnswerDetailResponse> {
        return single(process(fxtApi.questionAndAnswerDetail(questionId)))
    }

    fun contactExperts(questionId: String): Completable {
        // Any payload is ignored; only completion or error reaches the caller.
        return completable(process(fxtApi.contactExperts(questionId)))
    }

    fun getCoupons(): Observable<List<CouponInfo>> {
        // A missing coupons list becomes an empty list.
        return process(fxtApi.getCoupons()).map { v -> v.coupons ?: listOf() }
    }

    /**
     * Sets only companyName; companyId keeps its default. The caller gets true, not the coupons.
     */
    fun getCouponsByCompany(companyName: String): Observable<Any> {
        val request = SendEnvelope.CompanyInfoRequest()
        request.companyName = companyName
        return process(fxtApi.getCouponsByCompany(request)).map { true }
    }

    fun wechatPayBuyAnswer(messageId: String): Single<WechatPayResponse> {
        // The message id goes through the BuyAnswerRequest constructor; aliPayBuyAnswer sends the
        // same body to the Alipay endpoint.
        return single(process(fxtApi.wechatPayBuyAnswer(SendEnvelope.BuyAnswerRequest(messageId))))
    }

    fun aliPayBuyAnswer(messageId: String): Single<AliPayResponse> {
        return single(process(fxtApi.aliPayBuyAnswer(SendEnvelope.BuyAnswerRequest(messageId))))
    }

    /**
     * For callers that subscribe with RxJava 2: the first value of the call, delivered on the same
     * thread as process() delivers it.
     */
    private fun <T> single(observable: Observable<T>): Single<T> {
        // Subscribes to the RxJava 1 stream only when the Single is subscribed. The first onNext
        // calls onSuccess, and the RxJava 2 emitter ignores any later signals.
        return Single.create { emitter ->
            val subscription = observable.subscribe({ emitter.onSuccess(it) }, { emitter.onError(it) })
            // Disposing the Single unsubscribes from the RxJava 1 chain built by process().
            emitter.setCancellable { subscription.unsubscribe() }
        }
    }

    private fun completable(observable: Observable<Any>): Completable {
        return Completable.create { emitter ->
            val subscription = observable.subscribe({ }, { emitter.onError(it) }, { emitter.onComplete() })
            emitter.setCancellable { subscription.unsubscribe() }
        }
    }

}
