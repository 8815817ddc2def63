/*
 * Shows the customer's successful finished rentals, fetched in pages of LIMIT ordered by
 * first_riding_at and grouped under sticky day headers. The initial load, pull-to-refresh and the
 * retry button fetch from offset 0 and replace the list. Scrolling near the end fetches the next
 * page at the current item count and appends it. The load flag allows one request at a time,
 * maxCount from the server's total stops the paging, and any error hides the list and shows the
 * error layout.
 */
package com.zendavio.smasbaseuserapp.activities

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.adapter.RentalCell
import com.zendavio.smascorelib.apiCalls.fetchMyRentals
import com.zendavio.smascorelib.entities.ListData
import com.zendavio.smascorelib.entities.errors.NoInternetConnectionError
import com.zendavio.smascorelib.entities.rental.FinishedRental
import com.zendavio.smascorelib.entities.rental.FinishedRentalStatus
import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.SimpleRecyclerView
import com.jaychang.srv.decoration.SimpleSectionHeaderProvider

import kotlinx.android.synthetic.main.activity_my_rentals.*

private const val LIMIT = 15
private const val LOAD_MORE_THRESHOLD = 3

class MyRentalsActivity : AbstractSMASActivity() {

    /**
     * Starting at Int.MAX_VALUE keeps shouldLoadMore true until the first response reports the
     * real total.
     */
    private var maxCount: Int = Int.MAX_VALUE
    /**
     * This stays true while a request is outstanding; both the success and the error path reset
     * it, otherwise no further load could start.
     */
    private var load: Boolean = false

    /**
     * Offline errors skip the base error handling but still swap in the error layout, whose retry
     * button calls loadRentals again.
     */
    override fun onAPIError(error: Throwable) {
        this.load = false
        this.my_rentals_swiperefreshlayout.isRefreshing = false
        if(error !is NoInternetConnectionError) {
            super.onAPIError(error)
        }
        this@MyRentalsActivity.my_rentals_swiperefreshlayout.visibility = View.GONE
        this@MyRentalsActivity.my_rentals_error_layout.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        useBackTransition()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun isDarkTheme(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_my_rentals)
        setSupportActionBar(this.my_rentals_toolbar)
        initSectionHeader()
        setOnLoadMoreListener()
        this.my_rentals_button_retry.setOnClickListener {
            loadRentals()
        }
        // The spinner is turned on before the first load, since that load is started directly and
        // not through a pull gesture.
        this.my_rentals_swiperefreshlayout.isRefreshing = true
        this.my_rentals_swiperefreshlayout.setOnRefreshListener {
            loadRentals()
        }
        this.loadRentals()
    }

    private fun setOnLoadMoreListener() {
        this.my_rentals_recyclerview.autoLoadMoreThreshold = LOAD_MORE_THRESHOLD
        this.my_rentals_recyclerview.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                this@MyRentalsActivity.my_rentals_swiperefreshlayout.isRefreshing = true
                // The offset is the number of cells already shown; for example, after one full
                // page of 15 the next request starts at 15.
                this@MyRentalsActivity.loadRentals(this@MyRentalsActivity.my_rentals_recyclerview.itemCount)
            }

            override fun shouldLoadMore(): Boolean {
                // With a total of 20, paging continues at 15 items and stops once all 20 are
                // shown.
                return this@MyRentalsActivity.my_rentals_recyclerview.itemCount < this@MyRentalsActivity.maxCount
            }
        })
    }

    override fun useHomeAsUp(): Boolean {
        return true
    }

    override fun showHelpMenu(): Boolean {
        return true
    }

    private fun initSectionHeader() {
        this.my_rentals_recyclerview.setSectionHeader(object : SimpleSectionHeaderProvider<FinishedRental>() {
            override fun getSectionHeaderView(item: FinishedRental, position: Int): View {
                val view = LayoutInflater.from(this@MyRentalsActivity).inflate(R.layout.listitem_header, null, false)
                val headerView = view as TextView
                // Each header shows the local date of the section's first ride, in the device's
                // date format.
                headerView.text = DateFormat.getDateFormat(this@MyRentalsActivity).format(item.firstRidingAt.toLocalDate().toDate() )
                return headerView
            }

            override fun isSticky(): Boolean {
                return true
            }

            override fun isSameSection(item: FinishedRental, nextItem: FinishedRental): Boolean {
                // Neighbours on the same local day share a header; this relies on the server
                // returning the rentals sorted by first_riding_at, so that each day forms one run.
                return item.firstRidingAt.toLocalDate().isEqual(nextItem.firstRidingAt.toLocalDate())
            }
        })
    }

    private fun loadRentals(offset: Int = 0) {
        // A call made while a request is running is dropped, so a load-more spinner turned on
        // meanwhile stays on until that request answers.
        if(this.load) return
        this.load = true
        fetchMyRentals(
            LIMIT,
            offset,
            "-first_riding_at",
            "",
            FinishedRentalStatus.SUCCESSFUL,
            { onMyRentalsFetched(offset, it) },
            this::onAPIError
        )
    }

    private fun onMyRentalsFetched(offset: Int, rentals: ListData<FinishedRental>) {
        this@MyRentalsActivity.my_rentals_swiperefreshlayout.visibility = View.VISIBLE
        this@MyRentalsActivity.my_rentals_error_layout.visibility = View.GONE

        this.load = false
        // A fetch from offset 0 is a full reload, so the old cells go first and a refresh replaces
        // the list instead of appending to it.
        if (offset == 0) {
            this@MyRentalsActivity.my_rentals_recyclerview.removeAllCells(false)
        }
        // Each response updates the total, so rentals added on the server extend the paging.
        this.maxCount = rentals.total
        val items: MutableList<RentalCell> = arrayListOf()
        for (rental in rentals.data) {
            items.add(RentalCell(rental))
        }
        // The new cells are inserted at the requested offset, directly after those already loaded.
        this.my_rentals_recyclerview.addCells(offset, items)
        this@MyRentalsActivity.my_rentals_swiperefreshlayout.isRefreshing = false
    }
}
