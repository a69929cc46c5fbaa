/*
 * Holds the detail of one lawyer order: its content, province and city, contact phone and
 * applicant list, all nullable and null by default.
 */
package ai.fxt.app.network.data

data class LawyerOrderDetailResponse(var id: String? = null,
                                     var content: String? = null,
                                     var provinceName:String? = null,
                                     var cityName:String? = null,
                                     var contactPhone:String? = null,
                                     var applicantInfos: List<ApplicantInfo>? = null)
