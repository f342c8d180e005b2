/*
 * Lets the user pick books in a BooksFragment and returns the picks to the caller. onCreate reads
 * cId, homeworkTime and sIds from the intent, builds the fragment with them and places it in
 * flBooks. The top bar's right button sends back getSelectBooks with RESULT_OK and closes the
 * screen.
 */
package im.lepu.babamu.view.babamu

import android.content.Intent
import android.os.Bundle

import im.lepu.babamu.R
import im.lepu.babamu.view.BaseActivity

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_select_books.*

class SelectBooksActivity : BaseActivity() {
    var cId: Int = -1
    var sIds: List<String> = arrayListOf()
    var homeworkTime = ""
    lateinit var bookFragment: BooksFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_books)

        // Stays -1 when the caller sent no class id.
        cId = intent.getIntExtra("key_cid", -1)
        homeworkTime = intent.getStringExtra(KEY_TIME)
        sIds = intent.getSerializableExtra("key_sid") as MutableList<String>
        bookFragment = BooksFragment.newInstance(cId, homeworkTime, 1)
        bookFragment.setSids(sIds)
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.flBooks, bookFragment).commit()

        sbTopBar.setOnRightClickCallback {
            val data = Intent()
            data.putExtra("key_books", bookFragment.getSelectBooks() as Serializable)
            setResult(RESULT_OK, data)
            finish()
        }
    }

}
