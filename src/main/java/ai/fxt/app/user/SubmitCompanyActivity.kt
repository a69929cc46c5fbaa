/*
 * Lets the user name their company with server typeahead, then links that company and moves on to
 * the conversation list. Each text change queries the server and rebuilds the dropdown from two
 * parallel lists, one of names and one of ids. Picking a suggestion sets companyName and
 * companyId. The start button keeps the id only if the field still shows the picked name. An empty
 * field, or any outcome of the link request, leads to the conversation list.
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import ai.fxt.app.home.FxtConversationListActivity
import ai.fxt.app.network.RestClient
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import app.info.KeyboardHelper
import org.jetbrains.anko.startActivity
import app.utils.PrefsStore

class SubmitCompanyActivity : BaseActivity() {
    /**
     * Set by picking a suggestion; companyId stays null for a name the user typed freely.
     */
    var companyId: String? = null
    var companyName: String? = null

    /**
     * Filled in step, so the same index gives a suggestion's name and its id.
     */
    val companyNames = ArrayList<String>()
    val companyIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_name)

        setupViews()
    }

    private fun setupViews() {
        val auto = findViewById<AutoCompleteTextView>(R.id.edt_company)
        // Suggestions show from the first typed character.
        auto.threshold = 1
        findViewById<AutoCompleteTextView>(R.id.edt_company).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Empty text sends no query, and the previous suggestions stay in place.
                if (isEmptyText(editable.toString())) {
                    return
                }
                RestClient.get().companyTypeAhead(editable.toString())
                        .subscribe({ o ->
                            companyNames.clear()
                            companyIds.clear()
                            // Entries missing either id or name are skipped, which keeps both
                            // lists the same length; a null response leaves them empty.
                            if (o != null) {
                                for (info in o) {
                                    val (id, name) = info
                                    if (name != null && id != null) {
                                        companyNames.add(name)
                                        companyIds.add(id)
                                    }
                                }
                            }
                            val adapter = ArrayAdapter(this@SubmitCompanyActivity, android.R.layout.simple_list_item_1, companyNames)
                            findViewById<AutoCompleteTextView>(R.id.edt_company).setAdapter(adapter)
                            adapter.notifyDataSetChanged()
                            findViewById<AutoCompleteTextView>(R.id.edt_company)
                                    .setOnItemClickListener(AdapterView.OnItemClickListener { adapterView, view, i, l ->
                                        KeyboardHelper.hideKeyboard(this@SubmitCompanyActivity, findViewById(R.id.edt_company))
                                        // i indexes the adapter's filtered rows; the picked name finds its id.
                                        companyName = adapter.getItem(i)
                                        // With duplicate names, indexOf gives the first match, so
                                        // that entry's id is taken.
                                        companyId = companyIds[companyNames.indexOf(companyName)]
                                        // Setting the text fires afterTextChanged again, so
                                        // another typeahead query runs for the picked name.
                                        findViewById<AutoCompleteTextView>(R.id.edt_company).setText(companyName)
                                        findViewById<AutoCompleteTextView>(R.id.edt_company).setSelection(companyName?.length ?: 0)
                                    })
                        }, {
                            // Typeahead failures are ignored
                        })
            }
        })
        findViewById<Button>(R.id.btn_start).setOnClickListener {
            // The picked id is kept only while the field still holds its name.
            if (findViewById<AutoCompleteTextView>(R.id.edt_company).text.trim().toString() != companyName) companyId = null
            // Example: pick Acme with id 7, then edit the field to Acme Co; the id becomes null
            // and Acme Co is sent as a name alone.
            companyName = findViewById<AutoCompleteTextView>(R.id.edt_company).text.trim().toString()
            // The flag is written before the empty check, so it is set whether or not a company is
            // given.
            PrefsStore.putBoolean(this@SubmitCompanyActivity, PrefsStore.negligibleKey, true)
            if (isEmptyText(companyName)) {
                startActivity<FxtConversationListActivity>()
                finish()
                return@setOnClickListener
            }
            // Success and failure both open the conversation list and close this screen.
            RestClient.get().relationCompany(companyId, companyName)
                    .subscribe({
                        startActivity<FxtConversationListActivity>()
                        finish()
                    }, {
                        startActivity<FxtConversationListActivity>()
                        finish()
                    })
        }
    }
}
