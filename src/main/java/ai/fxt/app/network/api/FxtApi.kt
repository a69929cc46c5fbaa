/*
 * Declares the app's main HTTP contract as a Retrofit interface with no state of its own. Each
 * method maps to one verb and relative path, and takes its input as a query parameter, a path
 * segment or a request body. Each returns an RxJava Observable of a ReceiveEnvelope that wraps a
 * typed payload, or Any where the reply carries no typed data. Several endpoints share a path or a
 * request type and differ only in verb, defaults or response type, as noted on each.
 */
package ai.fxt.app.network.api

import ai.fxt.app.network.data.AliPayResponse
import ai.fxt.app.network.data.ChatMessageResponse
import ai.fxt.app.network.data.CompanyInfo
import ai.fxt.app.network.data.CouponListResponse
import ai.fxt.app.network.data.CustomFunctionResponse
import ai.fxt.app.network.data.DisCountRespons
import ai.fxt.app.network.data.KnowledgeCardListResponse
import ai.fxt.app.network.data.KnowledgeCardResponse
import ai.fxt.app.network.data.LawyerOrderDetailResponse
import ai.fxt.app.network.data.LawyerOrderInfo
import ai.fxt.app.network.data.QiNiuTokenResponse
import ai.fxt.app.network.data.QuestionAndAnswerDetailResponse
import ai.fxt.app.network.data.QuestionDetailResponse
import ai.fxt.app.network.data.ReceiveEnvelope
import ai.fxt.app.network.data.SendEnvelope
import ai.fxt.app.network.data.ShareCodeResponse
import ai.fxt.app.network.data.UserInfoResponse
import ai.fxt.app.network.data.WechatPayResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface FxtApi {

    /**
     * Sends the phone number as a query parameter. The payload is untyped, so the result can be
     * read only through the envelope.
     */
    @GET("user/smsCode")
    fun captcha(@Query("phoneNumber") phoneNumber: String): Observable<ReceiveEnvelope<Any>>

    /**
     * Returns the user's profile on success, while logout below takes no body and returns an
     * untyped reply.
     */
    @POST("user/login")
    fun login(@Body request: SendEnvelope.LoginRequest): Observable<ReceiveEnvelope<UserInfoResponse>>

    @POST("user/logout")
    fun logout(): Observable<ReceiveEnvelope<Any>>

    /**
     * Both profile updates send the same UpdateUserRequest type. Only the name update returns the
     * refreshed UserInfoResponse; the avatar update returns Any.
     */
    @PUT("user/name")
    fun updateUserName(@Body request: SendEnvelope.UpdateUserRequest): Observable<ReceiveEnvelope<UserInfoResponse>>

    @PUT("user/avatar")
    fun updateAvatar(@Body request: SendEnvelope.UpdateUserRequest): Observable<ReceiveEnvelope<Any>>

    @GET("user/shareCode")
    fun shareCode(): Observable<ReceiveEnvelope<ShareCodeResponse>>

    @GET("typeHead")
    fun companyTypeAhead(@Query("keyWord") keyWord: String?): Observable<ReceiveEnvelope<List<CompanyInfo>>>

    @POST("user/relationCompany")
    fun relationCompany(@Body request: SendEnvelope.CompanyInfoRequest): Observable<ReceiveEnvelope<Any>>

    @POST("user/pushIdentity")
    fun pushIdentity(@Body request: SendEnvelope.PushIdentityRequest): Observable<ReceiveEnvelope<Any>>

    @GET("user/withdrawals")
    fun withdrawals(): Observable<ReceiveEnvelope<Any>>

    /**
     * GET on findLawyer lists the user's requests, POST on the same path creates one, and adding a
     * requirementId segment fetches one request's detail.
     */
    @GET("findLawyer")
    fun getFindLawyer(): Observable<ReceiveEnvelope<List<LawyerOrderInfo>>>

    @GET("findLawyer/{requirementId}")
    fun lawyerOrderDetail(@Path("requirementId") requirementId: String): Observable<ReceiveEnvelope<LawyerOrderDetailResponse>>

    @POST("findLawyer")
    fun findLawyer(@Body request: SendEnvelope.FindLawyerRequest): Observable<ReceiveEnvelope<Any>>

    @POST("findLawyer/contact")
    fun contactLawyer(@Body contactLawyerRequest: SendEnvelope.ContactLawyerRequest): Observable<ReceiveEnvelope<Any>>

    @POST("chats/chat/voicemessage")
    fun sendVoiceMessageToFxt(@Body request: SendEnvelope.SendMessageRequest): Observable<ReceiveEnvelope<Any>>

    @POST("chats/chat/textmessage")
    fun sendTextMessageToFxt(@Body request: SendEnvelope.SendMessageRequest): Observable<ReceiveEnvelope<Any>>

    @POST("chats/chat/message/{message_id}/ack")
    fun chatAck(@Path("message_id") messageId: String?): Observable<ReceiveEnvelope<Any>>

    /**
     * Hits the same endpoint as getChatList. Here the date may be null, in which case it is
     * dropped from the query, and count defaults to 200 instead of 20. For example,
     * pullChats(null) requests chats/chat?count=200.
     */
    @GET("chats/chat")
    fun pullChats(@Query("date") date: String?, @Query("count") count: Int = 200): Observable<ReceiveEnvelope<ChatMessageResponse>>

    /**
     * A Kotlin caller that omits count sends count=20, so this suits paging older chats by date.
     */
    @GET("chats/chat")
    fun getChatList(@Query("date") date: String, @Query("count") count: Int = 20): Observable<ReceiveEnvelope<ChatMessageResponse>>

    @GET("knowledges/knowledge/{id}")
    fun getKnowledgeDetail(@Path("id") id: String): Observable<ReceiveEnvelope<KnowledgeCardResponse>>

    /**
     * Both 365-product purchases take the same request type and differ only in the
     * provider-specific payload they return.
     */
    @POST("pay/aliPayBuy365")
    fun aliPay(@Body request: SendEnvelope.Buy365ProductRequest): Observable<ReceiveEnvelope<AliPayResponse>>

    @POST("pay/wechatPayBuy365")
    fun wechatPay(@Body request: SendEnvelope.Buy365ProductRequest): Observable<ReceiveEnvelope<WechatPayResponse>>

    /**
     * A null shareCode is omitted from the query string.
     */
    @GET("pay/discount")
    fun queryDiscount(@Query("shareCode") shareCode: String?): Observable<ReceiveEnvelope<DisCountRespons>>

    /**
     * Reuses the 365 purchase request, but returns no typed payload such as an order string.
     */
    @POST("pay/inviteCodeBuy365")
    fun inviteCodeBuy365(@Body request: SendEnvelope.Buy365ProductRequest): Observable<ReceiveEnvelope<Any>>

    @GET("user/{userId}/userInfo")
    fun getUserInfo(@Path("userId") userId: String?): Observable<ReceiveEnvelope<UserInfoResponse>>


    /**
     * page is sent as a plain integer query parameter, for example knowledges/knowledge?page=2.
     */
    @GET("knowledges/knowledge")
    fun getKnowledgeCardList(@Query("page") page: Int): Observable<ReceiveEnvelope<KnowledgeCardListResponse>>

    @GET("functions/extended")
    fun extendedFunctions(): Observable<ReceiveEnvelope<CustomFunctionResponse>>

    @GET("functions/shortcuts")
    fun shortcutsFunctions(): Observable<ReceiveEnvelope<CustomFunctionResponse>>

    /**
     * Fetches chats for the given date from the notAck path. The date here is required, unlike in
     * pullChats.
     */
    @GET("chats/chat/notAck")
    fun pullNotAckChats(@Query("date") date: String): Observable<ReceiveEnvelope<ChatMessageResponse>>

    /**
     * Acknowledges all messages listed in the body with one POST, where chatAck needs one request
     * per message id.
     */
    @POST("chats/chat/message/ack")
    fun batchChatAck(@Body request: SendEnvelope.BatchAckRequest): Observable<ReceiveEnvelope<Any>>

    @GET("qiniu/token")
    fun getQiNiuToken(): Observable<ReceiveEnvelope<QiNiuTokenResponse>>

    @GET("questions")
    fun getQuestionList(@Query("page") page: Int): Observable<ReceiveEnvelope<QuestionDetailResponse>>

    @GET("questions/{questionId}")
    fun questionAndAnswerDetail(@Path("questionId") questionId: String): Observable<ReceiveEnvelope<QuestionAndAnswerDetailResponse>>

    @POST("questions/{questionId}/contact")
    fun contactExperts(@Path("questionId") questionId: String): Observable<ReceiveEnvelope<Any>>

    @GET("coupons")
    fun getCoupons(): Observable<ReceiveEnvelope<CouponListResponse>>

    /**
     * Sends the same CompanyInfoRequest as relationCompany, and its reply is untyped.
     */
    @POST("coupons/company")
    fun getCouponsByCompany(@Body request: SendEnvelope.CompanyInfoRequest): Observable<ReceiveEnvelope<Any>>

    /**
     * Mirrors the 365 purchase pair, using BuyAnswerRequest in place of Buy365ProductRequest.
     */
    @POST("pay/wechatPayBuyAnswer")
    fun wechatPayBuyAnswer(@Body request: SendEnvelope.BuyAnswerRequest): Observable<ReceiveEnvelope<WechatPayResponse>>

    @POST("pay/aliPayBuyAnswer")
    fun aliPayBuyAnswer(@Body request: SendEnvelope.BuyAnswerRequest): Observable<ReceiveEnvelope<AliPayResponse>>
}
