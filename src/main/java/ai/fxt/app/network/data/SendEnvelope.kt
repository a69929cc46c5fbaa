/*
 * Pairs a request body of any type with a header of common parameters, so each outgoing request
 * carries the same header fields next to its own payload. The nested request classes are payload
 * types to use as that body. The header is created together with the envelope, and both remain
 * mutable after construction.
 */
package ai.fxt.app.network.data

/*
* 发送参数的封装对象
* */
class SendEnvelope<T>(body: T) {
    /**
     * The header is set up during construction, with version, deviceId and ua set to empty strings
     * rather than null; verifyInfo stays null until assigned.
     */
    var head: Head = Head().apply {
        //公共参数
        version = ""
        deviceId = ""
        ua = ""
    }
    var body: T = body

    /**
     * As an inner class, a Head can only be created through an envelope instance, which is how the
     * head initializer above gets one.
     */
    inner class Head {
        //公共参数
        var version: String? = null

        /**
         * platform is the only non-nullable header field, and it defaults to "Android".
         */
        var platform: String = "Android"
        var deviceId: String? = null
        var ua: String? = null
        var verifyInfo: String? = null
    }


    /**
     * This is a plain class rather than a data class, so it has no generated equals or copy; type
     * starts at 0 instead of null.
     */
    class PutUserRequest {
        var originalAvatarUrl: String? = null
        var thumbnailAvatarUrl: String? = null
        var nickname: String? = null
        var company: String? = null
        var description: String? = null
        var userId: String? = null
        var oldPassword: String? = null
        var newPassword: String? = null
        var type = 0
        var phoneNumber: String? = null
        var captcha: String? = null
        var email: String? = null
    }

    data class LoginRequest(
        var phoneNumber: String? = null,
        var smsCode: String? = null
    )

    data class PushIdentityRequest(
        var miRegistrationId: String? = null,
        var huaweiDeviceToken: String? = null
    )

    /**
     * Every field is nullable and defaults to null, so a caller can fill in any subset.
     */
    data class SendMessageRequest(
        var content: String? = null,
        var voice: String? = null,
        var parentId: String? = null,
        var duration: Int? = null,
        var fileName: String? = null
    )

    /**
     * messageIds defaults to null, which differs from an empty list.
     */
    data class BatchAckRequest(
        var messageIds: List<String>? = null
    )

    data class BuyAnswerRequest(
        var messageId: String? = null
    )

    data class UpdateUserRequest(
        var avatarBase64Data: String? = null,
        var name: String? = null
    )

    data class Buy365ProductRequest(
        var inviteCode: String? = null,
        var companyId: String? = null,
        var companyName: String? = null,
        var shareCode: String? = null
    )

    data class FindLawyerRequest(
        var content: String? = null,
        var contactPhone: String? = null,
        var contactName: String? = null,
        var provinceId: String? = null,
        var cityId: String? = null,
        var provinceName: String? = null,
        var cityName: String? = null
    )

    data class CompanyInfoRequest(
        var companyId: String? = null,
        var companyName: String? = null
    )

    data class ContactLawyerRequest(
        var requirementId: String? = null,
        var applyUserId: String? = null
    )
}
