/*
 * Wraps a nullable list of CompanyInfo under an uppercase-named property.
 */
package ai.fxt.app.network.data

data class CompanyInfosResponse (var CompanyInfos: List<CompanyInfo>? = null)
