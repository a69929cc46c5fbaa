/*
 * Lets the user change their real name and the company they are linked to. setupViews fills both
 * fields from UserSession, turns the toolbar text into a save button and wires up company
 * autocomplete. Each non-empty edit of the company field queries companyTypeAhead and refills the
 * parallel lists companyNames and companyIds. Picking a suggestion sets companyId and companyName.
 * On save, the company goes to relationCompany and the name goes to submitUserName, and which
 * request finishes the activity depends on which fields are filled.
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.network.RestClient
import ai.fxt.app.network.QuavoRiaThrowable
import ai.fxt.app.session.UserSession
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_update_user.*
import org.jetbrains.anko.toast
import app.info.KeyboardHelper
import app.utils.PrefsStore

class UpdateUserInfoActivity : BaseActivity() {

    override fun getPageName() = getString(R.string.pageNameUpdateUserInfo)

    /**
     * Both lists are cleared and filled together, one pair at a time, so index i of companyNames
     * belongs to index i of companyIds.
     */
    val companyNames = arrayListOf<String>()
    val companyIds = arrayListOf<String>()


    /**
     * It starts as the stored user's id, is replaced by a picked suggestion and is cleared on save
     * when the field no longer matches the pick.
     */
    var companyId: String? = null

    /**
     * It holds the picked suggestion's name until save overwrites it with the trimmed field text.
     */
    var companyName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_user)
        setupToolbar()
        title = "修改信息"
        setupViews()

    }

    private fun setupViews() {

        companyId = UserSession.loadUser()?.companyId

        txt_customer_services.visibility = View.VISIBLE
        txt_customer_services.setTextColor(ContextCompat.getColor(this, R.color.main_blue))
        txt_customer_services.text = "保存"

        val userInfo = UserSession.loadUser()
        userName.setText(userInfo?.realName)
        edtCompanyName.setText(userInfo?.companyName)
        // A threshold of 1 lets suggestions appear after a single typed character.
        edtCompanyName.threshold = 1

        edtCompanyName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Every non-empty change starts a new request, and each response discards the
                // lists built by the one before.
                if (!isEmptyText(s.toString())) {
                    /* 自动补全 */
                    RestClient.get().companyTypeAhead(s.toString())
                            .subscribe({
                                companyNames.clear()
                                companyIds.clear()
                                // component1 is read as the id and component2 as the name; a pair
                                // is skipped if either is null, which keeps the two lists aligned.
                                it?.forEach {
                                    val companyId = it.component1()
                                    val companyName = it.component2()
                                    if (companyName != null && companyId != null) {
                                        companyNames.add(companyName)
                                        companyIds.add(companyId)
                                    }

                                }
                                // A new adapter is built for each response, and the click listener
                                // below captures that adapter.
                                val adapter = ArrayAdapter<String>(this@UpdateUserInfoActivity
                                        , android.R.layout.simple_list_item_1, companyNames)
                                edtCompanyName.setAdapter(adapter)
                                adapter.notifyDataSetChanged()
                                // The position indexes the adapter's filtered rows; the picked
                                // name finds its id.
                                edtCompanyName.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                                    KeyboardHelper.hideKeyboard(this@UpdateUserInfoActivity, edtCompanyName)
                                    companyName = adapter.getItem(position)
                                    // indexOf returns the first match, so when two companies share
                                    // a name the first one's id is taken.
                                    companyId = companyIds[companyNames.indexOf(companyName)]
                                    // Setting the text fires afterTextChanged again, which sends
                                    // one more typeahead request for the picked name.
                                    edtCompanyName.setText(companyName)
                                    // The cursor moves to the end; a 6-character name puts the
                                    // selection at 6.
                                    val size = companyName?.length ?: 0
                                    edtCompanyName.setSelection(size)
                                }
                            }, {
                            })

                }
            }

        })
        txt_customer_services.setOnClickListener {
            // A picked company's id is kept only while the field still holds its name.
            if (edtCompanyName.text.toString().trim() != companyName) companyId = null
            companyName = edtCompanyName.text.toString().trim()

            // Nothing is sent when both fields are blank.
            if (isEmptyText(companyName) && isEmptyText(userName.text.trim().toString())) {
                toast("请填写公司或姓名")
                return@setOnClickListener
            }

            // A blank company field skips relationCompany, and the name may still be saved below.
            if (!isEmptyText(companyName)) {
                RestClient.get()
                        .relationCompany(companyId, companyName)
                        .subscribe({
                            // The change flag is stored whenever the company link succeeds,
                            // whether or not a name is also being saved.
                            PrefsStore.putBoolean(this, PrefsStore.userInfoChangedKey, true)
                            // When a name is also being submitted, this branch does not finish the
                            // activity and leaves that to submitUserName's success path.
                            if (isEmptyText(userName.text.trim().toString())) {
                                toast("修改信息成功")
                                finish()
                            }
                        }, {
                        })
            }

            if (!isEmptyText(userName.text.trim().toString())) {
                submitUserName(userName.text.trim().toString())
            }
        }
    }

    /**
     * Sends the trimmed name, and on success stores the returned userInfo in UserSession before
     * toasting and closing the page.
     */
    private fun submitUserName(userName: String) {
        RestClient.get().updateUserName(userName)
                .subscribe({ response ->
                    UserSession.saveUser(response.userInfo)
                    toast("修改信息成功")
                    finish()
                }, {
                    // As in the coupon list, only QuavoRiaThrowable failures produce a message.
                    if (it is QuavoRiaThrowable) {
                        toast(it.msg)
                    }
                })
    }

}
