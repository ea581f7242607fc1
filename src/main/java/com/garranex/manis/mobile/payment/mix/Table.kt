/*
 * Builds a two-block data grid inside the given FrameLayout from JSON arrays: a "fixed" block on
 * the left and a "scrollable" block filling the rest, each with one header row above a vertically
 * scrolling body. build() creates all views, tagging scroll containers and cells with strings,
 * then attaches them and installs listeners that find those views again by tag. Layout listeners
 * give header and first-row body cells a shared width once per block, and scroll listeners mirror
 * horizontal scrolling between a block's header and body and vertical scrolling between the two
 * bodies.
 */
package com.garranex.manis.mobile.payment.mix

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import com.garranex.manis.mobile.payment.v1.ActivitiesMaster

import org.json.JSONArray
import org.json.JSONException

/**
 * Maps are read by key: background needs "container", "text", "header" and "row" colour strings
 * for Color.parseColor, while header and body need "fixed" and "scrollable". Each body entry is
 * itself a JSONArray holding one row's cells.
 */
class Table(
    private val context: Context,
    private val rootViewTable: FrameLayout,
    private val background: HashMap<String, String>,
    private val header: HashMap<String, JSONArray>,
    private val body: HashMap<String, JSONArray>,
    private val textSize: Float
) {

    /**
     * Per-block flag so each layout listener resizes columns only on its first call; both keys are
     * seeded in init because the listener reads them with !!.
     */
    private val isContainerChanged = HashMap<String, Boolean>()

    init {
        isContainerChanged["fixed"] = false
        isContainerChanged["scrollable"] = false
    }

    companion object {
        /**
         * Only calls the constructor; it adds no setup of its own.
         */
        fun init(
            context: Context,
            rootViewTable: FrameLayout,
            background: HashMap<String, String>,
            header: HashMap<String, JSONArray>,
            body: HashMap<String, JSONArray>,
            textSize: Float
        ): Table {
            return Table(
                context,
                rootViewTable,
                background,
                header,
                body,
                textSize
            )
        }
    }

    /**
     * Order matters: both blocks are built and added to rootViewTrx, that is attached to
     * rootViewTable, and only then are the width and scroll listeners installed, since they look
     * views up by tag from rootViewTable. A JSONException from a short row propagates out of here.
     */
    @Throws(JSONException::class)
    fun build() {

        // Preparation - Root View
        val rootViewTrx = LinearLayout(context)
        rootViewTrx.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        rootViewTrx.orientation = LinearLayout.HORIZONTAL
        // This colour shows through every 3-pixel gap between cells and blocks, so it draws the
        // grid lines.
        rootViewTrx.setBackgroundColor(Color.parseColor(background["container"]))
        // Fixed is added first so it sits on the left of the horizontal row.
        container(rootViewTrx, "fixed")
        container(rootViewTrx, "scrollable")
        rootViewTable.addView(rootViewTrx)
        resizeColumns("fixed")
        resizeColumns("scrollable")
        scrolling()
    }

    /**
     * Container
     */
    @Throws(JSONException::class)
    private fun container(view: LinearLayout, type: String) {

        // The fixed block wraps its content width; the scrollable block, added after it, takes the
        // remaining width of the horizontal parent.
        val dims = (fun(): Array<Int> {
            return if (type == "fixed")
                arrayOf(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            else
                arrayOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })()

        // Padding [Left, Top, Right, Bottom]
        val pads = (fun(): Array<Int> {
            // The 3-pixel right padding on the fixed block leaves a vertical divider in the
            // container colour.
            return if (type == "fixed")
                arrayOf(0, 0, 3, 0)
            else
                arrayOf(0, 0, 0, 0)
        })()

        val lp = LinearLayout.LayoutParams(dims[0], dims[1])
        val tableGrid = LinearLayout(context)
        tableGrid.setPadding(pads[0], pads[1], pads[2], pads[3])
        tableGrid.layoutParams = lp
        tableGrid.orientation = LinearLayout.VERTICAL
        // Header is added before the body so it sits on top in this vertical layout.
        header(tableGrid, type)
        body(tableGrid, type)
        view.addView(tableGrid)
    }

    /**
     * Header Grid
     */
    @Throws(JSONException::class)
    private fun header(view: LinearLayout, type: String) {

        // Wrapping the header row in its own HorizontalScrollView lets scrolling() keep it aligned
        // with the body's horizontal scroll.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val hsv = HorizontalScrollView(context)
        val tabLay = TableLayout(context)
        val row = TableRow(context)

        // The header array's length sets the block's column count; row -1 marks these as header
        // cells, so their tags keep the column suffix, e.g. fixedHeader-0, fixedHeader-1.
        for (i in 0 until header[type]!!.length()) {
            row.addView(buildTextView(header[type]!!, "${type}Header", i, -1))
        }
        // Tag looked up by scrolling() to pair this header with the body of the same block.
        hsv.tag = "HSV${type}Header"
        hsv.layoutParams = lp
        tabLay.addView(row)
        hsv.addView(tabLay)
        view.addView(hsv)
    }

    /**
     * Body Rows
     */
    @Throws(JSONException::class)
    private fun body(view: LinearLayout, type: String) {

        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The 3-pixel top margin separates the body from the header, showing the container colour
        // between them.
        lp.topMargin = 3

        // Nesting is ScrollView, then HorizontalScrollView, then TableLayout, so the body scrolls
        // both ways as one unit.
        val sv = ScrollView(context)
        val hsv = HorizontalScrollView(context)
        val tabLay = TableLayout(context)

        for (i in 0 until body[type]!!.length()) {

            val trlp = TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val row = TableRow(context)
            val data = body[type]!!.getJSONArray(i)

            // Cells per row follow the header length: extra entries in a body row are ignored, and
            // a shorter row makes getString throw JSONException.
            for (j in 0 until header[type]!!.length()) {
                row.addView(buildTextView(data, "${type}Body", j, i))
            }
            // Only rows after the first get explicit params with a top margin; the first row keeps
            // the defaults TableLayout assigns.
            if (i > 0) {
                trlp.topMargin = 3
                row.layoutParams = trlp
            }
            tabLay.addView(row)
        }
        // These tags are the keys scrolling() uses to link this body with its header and with the
        // other block's body.
        hsv.tag = "HSV${type}Body"
        sv.tag = "SV${type}Body"

        sv.layoutParams = lp
        hsv.addView(tabLay)
        sv.addView(hsv)
        view.addView(sv)
    }

    /**
     * Resize equality columns
     */
    private fun resizeColumns(type: String) {
        // Attached to rootViewTable, so it fires on every layout change of it, but the flag below
        // limits the work to the first call per block.
        rootViewTable.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                if (!isContainerChanged[type]!!) { // Resize only once per container
                    isContainerChanged[type] = true
                    // Both lookups take the first match in the tree: column 0 of the header row,
                    // and a cell of body row 0 given the tagging in buildTextView, so their
                    // parents are the header row and the first body row.
                    val headerContainer =
                        (rootViewTable.findViewWithTag<TextView>("$type" + "Header-0").parent as TableRow)
                    val bodyContainer =
                        (rootViewTable.findViewWithTag<TextView>("$type" + "Body-0")?.parent as? TableRow) ?: return
                    for (i in 0 until headerContainer.childCount) {
                        val headerChild = (headerContainer.getChildAt(i) as TextView)
                        val bodyChild = (bodyContainer.getChildAt(i) as TextView)
                        // Each pair is set to the wider of the two, e.g. header 120 px and body 80
                        // px leaves both at 120. Widening a first-row cell widens its whole
                        // column, since a TableLayout sizes each column to its widest cell.
                        if (headerChild.width > bodyChild.width) {
                            bodyChild.width = headerChild.width
                        } else {
                            headerChild.width = bodyChild.width
                        }
                    }
                }
            }
        })
    }

    /**
     * Scrolling by actions
     */
    private fun scrolling() {

        (rootViewTable.findViewWithTag("HSVfixedHeader") as HorizontalScrollView).setOnScrollChangeListener(object :
            View.OnScrollChangeListener {
            // The fixed block's header scroll drives its body, and the next listener drives the
            // header back; assigning an unchanged scrollX fires no further callback, so the pair
            // does not loop.
            override fun onScrollChange(
                v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int
            ) {
                (rootViewTable.findViewWithTag("HSVfixedBody") as HorizontalScrollView).scrollX =
                    scrollX
            }
        })
        (rootViewTable.findViewWithTag("HSVfixedBody") as HorizontalScrollView).setOnScrollChangeListener(object :
            View.OnScrollChangeListener {
            // Body-to-header direction of the same fixed-block pairing.
            override fun onScrollChange(
                v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int
            ) {
                (rootViewTable.findViewWithTag("HSVfixedHeader") as HorizontalScrollView).scrollX =
                    scrollX
            }
        })
        (rootViewTable.findViewWithTag("SVfixedBody") as ScrollView).setOnScrollChangeListener(object :
            View.OnScrollChangeListener {
            // Vertical scrolling is shared across blocks, so rows of the fixed and scrollable
            // bodies stay level.
            override fun onScrollChange(
                v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int
            ) {
                (rootViewTable.findViewWithTag("SVscrollableBody") as ScrollView).scrollY =
                    scrollY
            }
        })
        (rootViewTable.findViewWithTag("HSVscrollableHeader") as HorizontalScrollView).setOnScrollChangeListener(object :
            View.OnScrollChangeListener {
            // Same header-to-body horizontal pairing for the scrollable block.
            override fun onScrollChange(
                v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int
            ) {
                (rootViewTable.findViewWithTag("HSVscrollableBody") as HorizontalScrollView).scrollX =
                    scrollX
            }
        })
        (rootViewTable.findViewWithTag("HSVscrollableBody") as HorizontalScrollView).setOnScrollChangeListener(object :
            View.OnScrollChangeListener {
            // Body-to-header direction for the scrollable block.
            override fun onScrollChange(
                v: View?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                (rootViewTable.findViewWithTag("HSVscrollableHeader") as HorizontalScrollView).scrollX =
                    scrollX
            }
        })
        (rootViewTable.findViewWithTag("SVscrollableBody") as ScrollView).setOnScrollChangeListener(object :
            View.OnScrollChangeListener {
            // Reverse of the vertical link above, so either body can lead.
            override fun onScrollChange(
                v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int
            ) {
                (rootViewTable.findViewWithTag("SVfixedBody") as ScrollView).scrollY =
                    scrollY
            }
        })
    }

    /**
     * Build each row
     */
    @Throws(JSONException::class)
    private fun buildTextView(content: JSONArray, tag: String, columnIndex: Int, row: Int): View {
        // Every column after the first gets a 3-pixel left margin, which shows as a vertical grid
        // line in the container colour.
        val tableRow = TableRow.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        if (columnIndex != 0)
            tableRow.leftMargin = 3
        val tv = TextView(context)
        // Default tag is the block and part name plus the column, e.g. scrollableBody-2;
        // resizeColumns relies on the -0 suffix.
        tv.tag = "$tag-$columnIndex"
        tv.layoutParams = tableRow
        tv.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        // Every cell starts with the text colour; headers and alternate body rows override it
        // below.
        tv.setBackgroundColor(Color.parseColor(background["text"]))
        // Padding, like the margins, is in raw pixels.
        tv.setPadding(17, 10, 17, 10)
        tv.setTextColor(Color.BLACK)
        tv.typeface = ActivitiesMaster.fontContinuum[2]
        tv.textSize = textSize
        tv.text = content.getString(columnIndex)
        // The check ignores case, matching the fixedHeader and scrollableHeader tags.
        if (tag.contains("header", true)) {
            tv.setBackgroundColor(Color.parseColor(background["header"]))
            tv.setTextColor(Color.WHITE)
        } else {
            // Odd row indexes take the row colour: row 1 gives (1 + 1) % 2 == 0, while row 0 gives
            // 1 and keeps the text colour, producing alternating stripes.
            if ((row + 1) % 2 == 0)
                tv.setBackgroundColor(Color.parseColor(background["row"]))
        }
        // In body row 0 every cell is retagged with suffix -0, so a lookup for that tag, which
        // reaches row 0 before any later row's column-0 cell, lands in the first body row.
        if (row == 0)  // Remark - row uses original row (Body)
            tv.tag = "$tag-$row"
        return tv
    }

}
