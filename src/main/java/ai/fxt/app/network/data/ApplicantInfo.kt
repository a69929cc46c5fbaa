/*
 * Holds one applicant's profile fields. Every field is nullable and defaults to null except
 * preference, which defaults to false, so an instance can be built from any subset of fields.
 */
package ai.fxt.app.network.data

data class ApplicantInfo(var id: String? = null,
                         var name: String? = null,
                         var lawFirmName: String? = null,
                         var score: String? = null,
                         var phoneNumber: String? = null,
                         var avatar: String? = null,
                         var preference: Boolean = false)
