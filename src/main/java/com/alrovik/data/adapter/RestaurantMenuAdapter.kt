/*
 * Feeds a RecyclerView with a mixed list of restaurant menu rows: main headers, category headers,
 * allergy grids, allergy caution notes and item rows, where an item is either a Menu or a
 * DineInMenu. getItemViewType maps each entry's class to a layout resource id. onCreateViewHolder
 * inflates that same id and picks the holder, and onBindViewHolder checks the type again to cast
 * both the entry and the holder. Item rows read shared state from Application (opened restaurant,
 * dine-in flag, database, currency) and fetch cart counts on a background thread, posting the
 * results back through the activity's UI thread. Row clicks and the allergy grid's more/less
 * actions go to the single listener passed in.
 */
package com.alrovik.data.adapter

import android.app.Activity
import android.graphics.Paint
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.alrovik.R
import com.alrovik.data.model.Allergy
import com.alrovik.data.model.AllergyCaution
import com.alrovik.data.model.Category
import com.alrovik.data.model.DineInMenu
import com.alrovik.data.model.Header
import com.alrovik.data.model.Menu
import com.alrovik.data.model.Variant
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.utils.Validators

/**
 * The caller's list reference is kept, not copied, so the caller must notify the adapter after
 * changing it.
 */
class RestaurantMenuAdapter(
    private val activity: Activity,
    items: ArrayList<Any>,
    var showMenuImage: Boolean,
    private val recyclerViewItemClickListener: RecyclerViewItemClickListener?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts as an empty list that init replaces at once with the caller's list.
     */
    private var menuItems = ArrayList<Any>()
    /**
     * Minimum gap in milliseconds between two accepted row taps, measured with
     * SystemClock.elapsedRealtime.
     */
    val MIN_CLICK_INTERVAL: Long = 1000 //1 Sec
    /**
     * Time of the last accepted tap, shared by every row of this adapter, so a tap on one row also
     * blocks taps on all other rows for the interval; starting at zero lets the first tap through.
     */
    var lastClickTime: Long = 0

    init{menuItems = items}

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
     * directly; any class other than the four checked here, such as Menu or DineInMenu, falls to
     * the item layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (menuItems[position] is Header)
            R.layout.restaurant_menu_header_main
        else if (menuItems[position] is Category)
            R.layout.restaurant_menu_header_category
        else if (menuItems[position] is Allergy)
            R.layout.restaurant_allergy_recyclerview
        else if (menuItems[position] is AllergyCaution)
            R.layout.allergy_caution_item
        else R.layout.restaurant_menu_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)

        return when (viewType) {
            // Both header kinds share one holder with a single title view and differ only by
            // layout.
            R.layout.restaurant_menu_header_main -> RestaurantMenuHeaderViewHolder(itemView)
            R.layout.restaurant_menu_header_category -> RestaurantMenuHeaderViewHolder(itemView)

            R.layout.restaurant_allergy_recyclerview -> AllergiesViewHolder(itemView)
            R.layout.allergy_caution_item -> AllergyCautionViewHolder(itemView)
            else -> RestaurantMenuViewHolder(itemView)
        }
    }

    /**
     * Each section below tests the view type on its own, and only one matches a given position;
     * holders are recycled, so every view a row touches has to be set again here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == R.layout.restaurant_menu_item) {
            val vHolder = holder as RestaurantMenuViewHolder
            // An item row may hold a Menu or a DineInMenu; another class in this layout gets no
            // binding and keeps whatever a previous bind left.
            if (menuItems[position] is Menu) {
                val menu = menuItems[position] as Menu

                vHolder.tvMenuItemTitle.text = menu.menu_name
                vHolder.tvMenuItemDescription.text = menu.menu_description

                // The image shows only when the adapter flag is on and the item has an image, and
                // is otherwise hidden so a recycled row drops the old picture; Glide uses the
                // placeholder while loading and on failure.
                if (showMenuImage && !Validators.isNullOrEmpty(menu.menu_image)) {
                    vHolder.ivMenuItem.visibility = View.VISIBLE
                    Glide.with(activity)
                        .load(menu.image_url)
                        .placeholder(R.drawable.menu_item_placeholder)
                        .error(R.drawable.menu_item_placeholder)
                        .into(vHolder.ivMenuItem)
                } else
                    vHolder.ivMenuItem.visibility = View.GONE

                // Add-to-cart is hidden only when the opened restaurant's online_order equals "no"
                // in any letter case; with no opened restaurant it is shown.
                if (Application.openedRestaurantDetails != null) {
                    val restaurant = Application.openedRestaurantDetails!!
                    if (restaurant.online_order.equals("no", ignoreCase = true))
                        vHolder.ivAddToCart.visibility = View.GONE
                    else vHolder.ivAddToCart.visibility = View.VISIBLE
                } else vHolder.ivAddToCart.visibility = View.VISIBLE

                // The count is hidden before the background query starts, so a recycled row does
                // not keep showing the previous item's count until the query returns. The row
                // keeps a tag of its latest query, so the late answer of an earlier bind is dropped.
                vHolder.tvMenuItemCartCount.visibility = View.GONE
                val countQuery = Any()
                vHolder.tvMenuItemCartCount.tag = countQuery
                // Runs the database count off the main thread; a new thread is started on every
                // bind.
                Thread(Runnable {
                    // Do not update UI from worker thread
                    var cartItemCount = 0
                    // The dine-in flag is read when the worker runs, choosing the dine-in cart
                    // table or the regular cart table, both keyed by the menu id.
                    cartItemCount = if (Application.isDineInOpen) {
                        Application.appDatabase!!.dineinCartItemDao()!!.getMenuItemCartCounts(menu.id)
                    } else Application.appDatabase!!.cartDao()!!.getMenuItemCartCounts(menu.id)

                    // Update UI in main thread
                    activity.runOnUiThread(Runnable {
                        // The tag is compared by identity, so if the row was rebound after this
                        // query started it holds a newer token and this result is dropped.
                        if (vHolder.tvMenuItemCartCount.tag !== countQuery) return@Runnable
                        // A count of zero hides the badge rather than showing "0".
                        if (cartItemCount > 0) {
                            vHolder.tvMenuItemCartCount.visibility = View.VISIBLE
                            vHolder.tvMenuItemCartCount.text = cartItemCount.toString()
                        } else vHolder.tvMenuItemCartCount.visibility = View.GONE
                    })
                }).start()

                // The price comes from the first variant only; with no variants the price text is
                // cleared.
                if (menu.variants != null && menu.variants!!.size > 0) {
                    val singleVariant: Variant = menu.variants!![0]

                    // Example: orginal_price 20 and productPercentage 15 give 20 - 20 * 15 / 100 =
                    // 17 as the price, with 20 shown struck through.
                    if (menu.productPercentage > 0) {
                        var discountPrice = singleVariant.orginal_price
                        discountPrice -= singleVariant.orginal_price * menu.productPercentage / 100
                        vHolder.tvMenuItemPrice.text = Application.currencySymbol + Application.format(discountPrice)

                        vHolder.tvStrikedPrice.text = Application.currencySymbol + Application.format(singleVariant.orginal_price)
                        vHolder.tvStrikedPrice.visibility = View.VISIBLE
                    } else {
                        // Hidden so a recycled row that showed a discount does not keep the struck
                        // price.
                        vHolder.tvStrikedPrice.visibility = View.GONE
                        vHolder.tvMenuItemPrice.text = Application.currencySymbol + Application.format(singleVariant.orginal_price)
                    }
                } else {
                    vHolder.tvMenuItemPrice.text = ""
                    vHolder.tvStrikedPrice.visibility = View.GONE
                }

                // The listener is set again on each bind and captures this bind's position and
                // item. Example: after a tap accepted at 5000 ms, a tap at 5800 gives 800 <= 1000
                // and is ignored, while a tap at 6001 passes; a gap of exactly 1000 is also
                // ignored.
                vHolder.rlMenuItem.setOnClickListener {
                    val currentClickTime = SystemClock.elapsedRealtime()
                    val elapsedTime = currentClickTime - lastClickTime

                    if (elapsedTime <= MIN_CLICK_INTERVAL)
                        return@setOnClickListener
                    lastClickTime = currentClickTime

                    if (recyclerViewItemClickListener != null) {
                        // The shared item object is marked with the current image setting before
                        // it reaches the listener.
                        menu.showImage = showMenuImage
                        recyclerViewItemClickListener.onItemClick(position, menu)
                    }
                }

                // Every dietary icon is hidden on each Menu bind; nothing in this adapter makes
                // them visible.
                vHolder.ivVegan.visibility = View.GONE
                vHolder.ivVegetarian.visibility = View.GONE
                vHolder.ivDairy.visibility = View.GONE
                vHolder.ivFish.visibility = View.GONE
                vHolder.ivHalal.visibility = View.GONE
                vHolder.ivNuts.visibility = View.GONE
                vHolder.ivGluten.visibility = View.GONE
                vHolder.ivEggs.visibility = View.GONE
                vHolder.ivCrab.visibility = View.GONE
                vHolder.ivShell.visibility = View.GONE
                vHolder.ivSulphites.visibility = View.GONE
                vHolder.ivSo2.visibility = View.GONE
                vHolder.ivMustard.visibility = View.GONE
                vHolder.ivKoshar.visibility = View.GONE
            } else if (menuItems[position] is DineInMenu) {
                // A DineInMenu row takes its price straight from the item, with no variants or
                // discount.
                val menu = menuItems[position] as DineInMenu

                vHolder.tvMenuItemTitle.text = menu.name
                vHolder.tvMenuItemDescription.text = menu.description
                vHolder.tvMenuItemPrice.text = Application.currencySymbol + Application.format(menu.price)

                if (showMenuImage && !Validators.isNullOrEmpty(menu.image_url)) {
                    vHolder.ivMenuItem.visibility = View.VISIBLE
                    Glide.with(activity)
                        .load(menu.image_url)
                        .placeholder(R.drawable.menu_item_placeholder)
                        .error(R.drawable.menu_item_placeholder)
                        .into(vHolder.ivMenuItem)
                } else vHolder.ivMenuItem.visibility = View.GONE

                if (Application.openedRestaurantDetails != null) {
                    val restaurant = Application.openedRestaurantDetails!!
                    if (restaurant.online_order.equals("no", ignoreCase = true))
                        vHolder.ivAddToCart.visibility = View.GONE
                    else vHolder.ivAddToCart.visibility = View.VISIBLE
                } else vHolder.ivAddToCart.visibility = View.VISIBLE

                // Same hide-then-tag pattern as for Menu rows, so a late count from an earlier
                // bind is dropped.
                vHolder.tvMenuItemCartCount.visibility = View.GONE
                val countQuery = Any()
                vHolder.tvMenuItemCartCount.tag = countQuery
                // Unlike Menu rows, the count always comes from the dine-in cart, whatever the
                // dine-in flag says.
                Thread(Runnable { // Do not update UI in worker thread because the UI thread is not synchronized with them and
                    // this can create "Only the original thread that created a view hierarchy can touch its views" exception.
                    val cartItemCount =
                        Application.appDatabase!!.dineinCartItemDao()!!.getMenuItemCartCounts(menu.id)

                    // Update UI in main thread
                    activity.runOnUiThread(Runnable {
                        if (vHolder.tvMenuItemCartCount.tag !== countQuery) return@Runnable
                        if (cartItemCount > 0) {
                            vHolder.tvMenuItemCartCount.visibility = View.VISIBLE
                            vHolder.tvMenuItemCartCount.text = cartItemCount.toString()
                        } else vHolder.tvMenuItemCartCount.visibility = View.GONE
                    })
                }).start()

                // Same one-second guard, sharing lastClickTime with Menu rows.
                vHolder.rlMenuItem.setOnClickListener {
                    val currentClickTime = SystemClock.elapsedRealtime()
                    val elapsedTime = currentClickTime - lastClickTime
                    if (elapsedTime <= MIN_CLICK_INTERVAL) return@setOnClickListener
                    lastClickTime = currentClickTime
                    if (recyclerViewItemClickListener != null) {
                        menu.showImage = showMenuImage
                        recyclerViewItemClickListener.onItemClick(position, menu)
                    }
                }
            }
        }

        // A main header shows its title, while a category uses category_name in the same holder
        // type.
        if (getItemViewType(position) == R.layout.restaurant_menu_header_main) {
            val header = menuItems[position] as Header
            (holder as RestaurantMenuHeaderViewHolder).tvTitle.text = header.title
        }
        if (getItemViewType(position) == R.layout.restaurant_menu_header_category) {
            val category = menuItems[position] as Category
            (holder as RestaurantMenuHeaderViewHolder).tvTitle.text = category.category_name
        }

        // A new seven-column grid layout manager and a new AllergiesAdapter are set on every bind
        // of this row.
        if (getItemViewType(position) == R.layout.restaurant_allergy_recyclerview) {
            val allergy = menuItems[position] as Allergy
            val aHolder = holder as AllergiesViewHolder
            if (allergy.allergies!!.size != 0) {
                allergy.allergies!!.size.coerceAtMost(7)
            }

            aHolder.rvAllergies.setLayoutManager(GridLayoutManager(holder.itemView.context, 7))
            // The two inner listeners become "more" and "less" events on the outer listener.
            aHolder.rvAllergies.adapter = AllergiesAdapter(allergy.allergies,
                object : RecyclerViewItemClickListener {
                    override fun onItemClick(position: Int, data: Any) {
                        // The position passed on is the one from the inner grid, not this
                        // adapter's position.
                        recyclerViewItemClickListener!!.onItemClick(position, "more")
                    }
                },
                object : RecyclerViewItemClickListener {
                    override fun onItemClick(position: Int, data: Any) {
                        recyclerViewItemClickListener!!.onItemClick(position, "less")
                    }
                })
        }

        if (getItemViewType(position) == R.layout.allergy_caution_item) {
            val allergyCaution = menuItems[position] as AllergyCaution
            val cautionHolder = holder as AllergyCautionViewHolder

            cautionHolder.tvText.text = allergyCaution.text

            // An icon of 0 means no info icon and black text; any other value gives dark grey
            // text.
            if (allergyCaution.icon == 0) {
                cautionHolder.ivInfo.visibility = View.GONE
                cautionHolder.tvText.setTextColor(ContextCompat.getColor(activity, R.color.black))
            } else {
                cautionHolder.tvText.setTextColor(ContextCompat.getColor(activity, R.color.dark_grey_color))
            }
        }
    }

    /**
     * Counts the caller's list as it stands now.
     */
    override fun getItemCount(): Int {
        return menuItems.size
    }

    /**
     * Holds only the title view shared by both header layouts.
     */
    protected class RestaurantMenuHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    /**
     * Looks up every child view once when the holder is created, so binding does no view lookups.
     */
    class RestaurantMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMenuItemTitle: TextView = itemView.findViewById(R.id.tvMenuTitle)
        val tvMenuItemDescription: TextView = itemView.findViewById(R.id.tvMenuItemDescription)
        val tvMenuItemPrice: TextView = itemView.findViewById(R.id.tvMenuPrice)
        val tvStrikedPrice: TextView = itemView.findViewById(R.id.tvStrikedPrice)
        val ivMenuItem: RoundedImageView = itemView.findViewById(R.id.ivMenuItem)
        val ivAddToCart: ImageView = itemView.findViewById(R.id.ivAddToCart)
        val rlMenuItem: RelativeLayout = itemView.findViewById(R.id.cvMenuItem)
        val ivVegan: ImageView = itemView.findViewById(R.id.ivVegan)
        val ivHalal: ImageView = itemView.findViewById(R.id.ivHalal)
        val ivVegetarian: ImageView = itemView.findViewById(R.id.ivVegetarian)
        val ivNuts: ImageView = itemView.findViewById(R.id.ivNuts)
        val ivGluten: ImageView = itemView.findViewById(R.id.ivGluten)
        val ivDairy: ImageView = itemView.findViewById(R.id.ivDairy)
        val ivFish: ImageView = itemView.findViewById(R.id.ivFish)
        val ivEggs: ImageView = itemView.findViewById(R.id.ivEggs)
        val ivCrab: ImageView = itemView.findViewById(R.id.ivCrab)
        val ivSo2: ImageView = itemView.findViewById(R.id.ivSo2)
        val ivSulphites: ImageView = itemView.findViewById(R.id.ivSulphites)
        val ivShell: ImageView = itemView.findViewById(R.id.ivShell)
        val ivMustard: ImageView = itemView.findViewById(R.id.ivMustard)
        val ivKoshar: ImageView = itemView.findViewById(R.id.ivKoshar)
        val tvMenuItemCartCount: TextView = itemView.findViewById(R.id.tvMenuItemCartCount)

        init {
            // Set once per holder, so the struck price keeps its line through rebinding;
            // setPaintFlags replaces the paint flags with this single flag.
            tvStrikedPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG)
        }
    }

    protected class AllergiesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rvAllergies: RecyclerView = itemView.findViewById(R.id.rvAllergies)

        init {
            // Nested scrolling is off so the inner grid does not scroll on its own inside the
            // outer list.
            rvAllergies.setNestedScrollingEnabled(false)
        }
    }

    /**
     * Holds the caution text and its info icon.
     */
    protected class AllergyCautionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvText: TextView = itemView.findViewById(R.id.tvText)
        val ivInfo: ImageView = itemView.findViewById(R.id.ivInfo)
    }
}
