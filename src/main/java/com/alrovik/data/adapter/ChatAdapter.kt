/*
 * Backs a RecyclerView chat screen in which one list holds text, image and voice messages,
 * canned-response headers, question menus, order summaries and date separators. getItemViewType
 * maps each entry to a layout resource id, and that id is both the view type passed to
 * onCreateViewHolder to pick a holder and the key onBindViewHolder uses to choose a binding
 * branch. Question menus and order summaries host nested adapters, and their item clicks go to the
 * single listener given to the constructor. Voice rows keep a MediaPlayer on their holder, which
 * onAttachedToRecyclerView releases when the list leaves the window. The date-group rows also
 * serve as sticky headers through the StickyHeaderInterface methods.
 */
package com.alrovik.data.adapter

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.StickHeaderItemDecoration
import com.alrovik.data.model.ChatMainQuestion
import com.alrovik.data.model.ChatMiniOrderSnippet
import com.alrovik.data.model.ChatSubQuestion
import com.alrovik.data.model.Dategroup
import com.alrovik.data.model.Header
import com.alrovik.data.model.Message
import com.alrovik.data.model.UserDetails
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.utils.Validators.isNullOrEmpty

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>, StickHeaderItemDecoration.StickyHeaderInterface {

    /**
     * Read once, when the adapter is built, so a profile image changed later is not seen by this
     * instance.
     */
    private val loggedInUser: UserDetails? = Application.myPreferences?.loggedInUserDetails
    var image_path: String = ""
    /**
     * The constructors store the caller's list itself rather than a copy, so entries the caller
     * adds or removes appear here only after the caller notifies the adapter.
     */
    private var objects: ArrayList<Any>? = null
    private var alrovikChat: Boolean = false
    private var recyclerViewItemClickListener: RecyclerViewItemClickListener? = null
    /**
     * Loaded into the sender image of restaurant-side rows (admin 1) and default-response rows
     * whenever it is not null or empty.
     */
    private var restaurantLogo: String? = null

    /**
     * Used for the AlroVik chat. It sets alrovikChat, so default-response rows are shown
     * without a sender image.
     */
    constructor(objects: ArrayList<Any>, recyclerViewItemClickListener: RecyclerViewItemClickListener?) {
        this.objects = objects
        this.alrovikChat = true
        this.recyclerViewItemClickListener = recyclerViewItemClickListener
    }

    /**
     * Leaves alrovikChat false, so default-response rows show the restaurant logo or its
     * placeholder as the sender image.
     */
    constructor(objects: ArrayList<Any>, recyclerViewItemClickListener: RecyclerViewItemClickListener?, restaurantLogo: String?) {
        this.objects = objects
        this.recyclerViewItemClickListener = recyclerViewItemClickListener
        this.restaurantLogo = restaurantLogo
    }


    /**
     * The view type is already a layout id, so it is inflated directly, and each layout that
     * shares a holder class must contain every view id that holder looks up.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.item_chat_message_nonowner, R.layout.item_chat_message_owner, R.layout.item_default_response -> MessageViewHolder(itemView)
            R.layout.item_chat_response_options -> DefaultOptionsViewHolder(itemView)
            R.layout.item_chat_orders_snippet -> ChatOrdersSnippetViewHolder(itemView)
            R.layout.item_chat_date_group -> ChatDateGroupViewHolder(itemView)
            R.layout.item_chat_image_message_nonowner, R.layout.item_chat_image_message_owner -> ChatImageMessageViewHolder(itemView)
            R.layout.item_chat_audio_message_nonowner, R.layout.item_chat_audio_message_owner -> ChatAudioViewHolder(itemView)
            else -> EmptyViewHolder(itemView)
        }
    }

    /**
     * Message rows are split by is_attach (1 image, 2 audio, anything else text) and by admin (0
     * gives the owner layout, any other value the non-owner one); e.g. is_attach 2 with admin 1
     * gives the non-owner audio layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (getItemCount() > 0 && objects!![position] is Message) {
            val message = objects!![position] as Message

            return if (message.is_attach == 1) {
                //chat image message
                if (message.admin == 0) R.layout.item_chat_image_message_owner else R.layout.item_chat_image_message_nonowner
            } else if (message.is_attach == 2) {
                //audio message
                if (message.admin == 0) R.layout.item_chat_audio_message_owner else R.layout.item_chat_audio_message_nonowner
            } else {
                //chat text message
                if (message.admin == 0) R.layout.item_chat_message_owner else R.layout.item_chat_message_nonowner
            }

        }
        // Header rows share item_default_response, which is bound through MessageViewHolder like a
        // text message.
        if (objects!![position] is Header) {

            return R.layout.item_default_response

        }
        if (objects!![position] is ChatMainQuestion) {
            return R.layout.item_chat_response_options
        }
        if (objects!![position] is ChatMiniOrderSnippet) {
            return R.layout.item_chat_orders_snippet
        }
        if (objects!![position] is Dategroup) {
            return R.layout.item_chat_date_group
        }
        // Entries of any other class fall through to the base adapter's default view type.
        return super.getItemViewType(position)
    }

    /**
     * Each branch recomputes the view type and casts both the holder and the entry, relying on
     * getItemViewType and onCreateViewHolder pairing the same classes for the same layout id.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {


        if (getItemViewType(position) == R.layout.item_chat_message_nonowner || getItemViewType(position) == R.layout.item_chat_message_owner) {
            val holder: MessageViewHolder = viewHolder as MessageViewHolder
            val item = objects!![position] as Message
            holder.tvMessage.text = (item.message)
            holder.ivSenderImage.visibility=View.VISIBLE
            var image_url: String? = ""
            var placeholder_drawable: Int = 0
            // Restaurant rows use the logo with the square placeholder, and owner rows use the
            // user's image with the profile placeholder; for any other admin value neither branch
            // runs, so image_url stays empty and the placeholder id stays 0.
            if (item.admin === 1) {
                if(!isNullOrEmpty(restaurantLogo)) {
                    image_url = restaurantLogo
                }
                placeholder_drawable = R.drawable.ic_tiffin_square
            } else if(item.admin==0) {
                    if (!isNullOrEmpty(loggedInUser?.image_url))
                        image_url = loggedInUser?.image_url
                    placeholder_drawable = R.drawable.user_profile_image_placeholder
            }
            // With no URL the placeholder is set directly instead of starting a Glide load.
            if(!isNullOrEmpty(image_url)) {
                Glide.with(holder.itemView.context)
                        .load(image_url)
                        .placeholder(placeholder_drawable)
                        .error(placeholder_drawable)
                        .into(holder.ivSenderImage)
            } else {
                holder.ivSenderImage.setImageResource(placeholder_drawable)
            }
            // Timestamps are formatted as 12-hour time with AM/PM, e.g. an afternoon time shows as
            // 03:05 PM; a null or empty created value leaves the time blank.
            if(!isNullOrEmpty(item.created))
                holder.tvMessageTime.text = CommonFunctions.formatTimestampZulu(item.created, "hh:mm a")
            else
                holder.tvMessageTime.text=""
        }

        // Default responses show only the header title, and only the sender image changes with the
        // chosen constructor.
        if (getItemViewType(position) == R.layout.item_default_response) {
            val holder: MessageViewHolder = viewHolder as MessageViewHolder
            val item = objects!![position] as Header
            holder.tvMessage.text=item.title
            // alrovikChat is true only when the two-argument constructor was used.
            if (alrovikChat) {
                holder.ivSenderImage.visibility=View.GONE
            } else {
                holder.ivSenderImage.visibility=View.VISIBLE
                if(!isNullOrEmpty(restaurantLogo))
                    Glide.with(holder.itemView.context)
                            .load(restaurantLogo)
                            .placeholder(R.drawable.ic_tiffin_square)
                            .error(R.drawable.ic_tiffin_square)
                            .into(holder.ivSenderImage)
                else
                    holder.ivSenderImage.setImageResource(R.drawable.ic_tiffin_square)
            }
        }
        if (getItemViewType(position) == R.layout.item_chat_response_options) {
            val context: Context = viewHolder.itemView.context
            val holder: DefaultOptionsViewHolder = viewHolder as DefaultOptionsViewHolder
            val item: ChatMainQuestion = objects!![position] as ChatMainQuestion
            var questionSubList : ArrayList<ChatSubQuestion>
            // For an ordinary menu the first question is the title and the rest are options, e.g.
            // questions [A, B, C] show title A with options B and C; subList(1, size) needs at
            // least one question to be present.
            if (!item.forOrder) {
                holder.tvTitle.text = (item.questions!![0].question)
                questionSubList = ArrayList(item.questions!!.subList(1, item.questions!!.size))
            } else {
                // Order menus take their title from the parent question and offer every
                // sub-question as an option.
                holder.tvTitle.text = (item.question)
                questionSubList = ArrayList(item.questions!!)
            }

            // Inside this lambda, position is the tapped option's position in the nested list, and
            // it is forwarded unchanged to the outer listener.
            val chatQuestionsAdapter = ChatDefaultQuestionsAdapter(questionSubList!!, RecyclerViewItemClickListener {

                position, data -> recyclerViewItemClickListener?.onItemClick(position,data)
            })
            // A new adapter and layout manager are created on every bind, so a recycled holder
            // always shows the current entry's options.
            holder.rvOptions.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            holder.rvOptions.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            holder.rvOptions.adapter = chatQuestionsAdapter
        }
        if (getItemViewType(position) == R.layout.item_chat_orders_snippet) {
            val context: Context = viewHolder.itemView.context
            val item: ChatMiniOrderSnippet = objects!![position] as ChatMiniOrderSnippet
            val holder: ChatOrdersSnippetViewHolder = viewHolder as ChatOrdersSnippetViewHolder
            holder.tvTitle.text = item.title
            // Order taps are forwarded the same way, with the position taken from the nested
            // orders list.
            val chatOrdersAdapter = ChatOrdersAdapter(item.orders, RecyclerViewItemClickListener { position, data -> recyclerViewItemClickListener?.onItemClick(position,data)})
            holder.rvOrders.adapter = chatOrdersAdapter
            holder.rvOrders.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            holder.rvOrders.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
        // Image rows bind the attached picture plus the same sender-image and timestamp logic used
        // for text rows.
        if (getItemViewType(position) == R.layout.item_chat_image_message_owner || getItemViewType(position) == R.layout.item_chat_image_message_nonowner) {
            val context: Context = viewHolder.itemView.context
            val item: Message = objects!![position] as Message
            val holder: ChatImageMessageViewHolder = viewHolder as ChatImageMessageViewHolder
            // Only is_attach 1 reaches this branch through getItemViewType, so the picture is
            // shown from the message's image_url, with the banner placeholder used while loading
            // and on failure.
            if(item.is_attach==1) {
                holder.ivMessage.visibility=View.VISIBLE
                Glide.with(context)
                        .load(item.image_url)
                        .placeholder(R.drawable.banner_placeholder)
                        .error(R.drawable.banner_placeholder)
                        .into(holder.ivMessage)
            } else
                holder.ivMessage.visibility=View.GONE
            var image_url: String? = ""
            var placeholder_drawable: Int = 0
            if (item.admin === 1) {
                if(!isNullOrEmpty(restaurantLogo)) {
                    image_url = restaurantLogo
                }
                placeholder_drawable = R.drawable.ic_tiffin_square
            } else if(item.admin==0) {
                if (!isNullOrEmpty(loggedInUser?.image_url))
                    image_url = loggedInUser?.image_url
                placeholder_drawable = R.drawable.user_profile_image_placeholder
            }
            if(!isNullOrEmpty(image_url)) {
                Glide.with(holder.itemView.context)
                        .load(image_url)
                        .placeholder(placeholder_drawable)
                        .error(placeholder_drawable)
                        .into(holder.ivSenderImage)
            } else {
                holder.ivSenderImage.setImageResource(placeholder_drawable)
            }
            if(!isNullOrEmpty(item.created))
                holder.tvMessageTime.text = CommonFunctions.formatTimestampZulu(item.created, "hh:mm a")
            else
                holder.tvMessageTime.text=""
        }
        // Voice rows wire Play and Stop to a player kept on the holder, with the audio URL read
        // from the message's image_url.
        if (getItemViewType(position) == R.layout.item_chat_audio_message_owner || getItemViewType(position) == R.layout.item_chat_audio_message_nonowner) {
            val context: Context = viewHolder.itemView.context
            val item: Message = objects!![position] as Message

            val holder: ChatAudioViewHolder = viewHolder as ChatAudioViewHolder

            // Created with no argument, so it posts to the looper of the thread running the bind,
            // which is the UI thread here.
            val handler = Handler()
            // Keeps the seek bar in step with the playback position while playing
            val runnable = object : Runnable {
                // Reposts itself every 500 ms while mPlayer is set, so it ends once the player is
                // released and cleared.
                override fun run() {
                    if (holder.mPlayer != null) {
                        holder.seekBar.progress = holder.mPlayer!!.currentPosition
                        handler.postDelayed(this, 500)
                    }
                }
            }

            // Each tap builds a new player and hides both buttons behind the loading spinner until
            // preparation finishes or fails.
            holder.ivPlay.setOnClickListener {
                holder.mPlayer = MediaPlayer()

                holder.mPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                // A source that cannot be loaded or played releases the player and shows Play
                // again, so the row can be tried again.
                val onError = MediaPlayer.OnErrorListener { mp, _, _ ->
                    mp.release()
                    holder.mPlayer = null
                    holder.pbLoading.visibility = View.GONE
                    holder.ivStop.visibility = View.GONE
                    holder.ivPlay.visibility = View.VISIBLE
                    true
                }

                try {
                    holder.pbLoading.visibility = View.VISIBLE
                    holder.ivPlay.visibility = View.GONE
                    holder.ivStop.visibility = View.GONE
                    // The audio source is the message's image_url.
                    holder.mPlayer!!.setDataSource(item.image_url)
                    // prepareAsync() buffers off the UI thread; playback starts in the prepared
                    // listener below.
                    holder.mPlayer!!.prepareAsync()

                } catch (e: IOException) {
                    e.printStackTrace()
                    // A failed setDataSource goes through the same error path as a playback error,
                    // so the player is released and Play shows again before the click handler
                    // returns.
                    onError.onError(holder.mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
                    return@setOnClickListener
                }
                // On natural completion the polling is cancelled, the player is released and the
                // seek bar returns to 0, unlike Stop, which leaves the bar where playback ended.
                holder.mPlayer!!.setOnCompletionListener {
                    handler.removeCallbacks(runnable)
                    holder.mPlayer!!.stop()
                    holder.mPlayer!!.release()
                    holder.mPlayer = null
                    holder.ivPlay.visibility = View.VISIBLE
                    holder.seekBar.setProgress(0)
                    holder.ivStop.visibility = View.GONE
                }
                holder.mPlayer!!.setOnPreparedListener {
                    // Duration and currentPosition are both in milliseconds, so the bar fills in
                    // proportion; e.g. a 30000 ms clip 10 s in shows progress 10000, one third of
                    // the bar.
                    holder.seekBar.max = it.duration
                    it.start()
                    // The first seek bar update runs 500 ms after playback starts, and the
                    // runnable then keeps reposting itself.
                    handler.postDelayed(runnable, 500)
                    holder.pbLoading.visibility = View.GONE
                    holder.ivPlay.visibility = View.GONE
                    holder.ivStop.visibility = View.VISIBLE
                }
                holder.mPlayer!!.setOnErrorListener(onError)

            }
            // Returning true consumes every touch, so the bar only shows progress and cannot be
            // dragged to seek.
            holder.seekBar.setOnTouchListener { v, event -> true }
            // Stop releases and clears the player, which also ends the seek bar updates.
            holder.ivStop.setOnClickListener {
                if (holder.mPlayer != null) {
                    holder.mPlayer!!.stop()
                    holder.mPlayer!!.release()
                    holder.mPlayer = null
                }
                holder.ivPlay.visibility = View.VISIBLE
                holder.ivStop.visibility = View.GONE
            }

            // Same sender-image choice as text and image rows.
            var image_url: String? = ""
            var placeholder_drawable: Int = 0
            if (item.admin === 1) {
                if(!isNullOrEmpty(restaurantLogo)) {
                    image_url = restaurantLogo
                }
                placeholder_drawable = R.drawable.ic_tiffin_square
            } else if(item.admin==0) {
                if (!isNullOrEmpty(loggedInUser?.image_url))
                    image_url = loggedInUser?.image_url
                placeholder_drawable = R.drawable.user_profile_image_placeholder
            }
            if(!isNullOrEmpty(image_url)) {
                Glide.with(holder.itemView.context)
                        .load(image_url)
                        .placeholder(placeholder_drawable)
                        .error(placeholder_drawable)
                        .into(holder.ivSenderImage)
            } else {
                holder.ivSenderImage.setImageResource(placeholder_drawable)
            }

            // Only this row type guards the timestamp formatting, so a failure here is logged and
            // the time text keeps its previous value.
            try {
                if(!isNullOrEmpty(item.created))
                    holder.tvMessageTime.text = CommonFunctions.formatTimestampZulu(item.created, "hh:mm a")
                else
                    holder.tvMessageTime.text=""
            } catch ( e: Exception) {
                e.printStackTrace()
            }
        }
        // Date separators show only their title; bindHeaderData fills the sticky copy.
        if (getItemViewType(position) == R.layout.item_chat_date_group) {
            val item: Dategroup = objects!![position] as Dategroup
            val holder: ChatDateGroupViewHolder = viewHolder as ChatDateGroupViewHolder
            holder.tvChatGroupDate.text = item.title
        }
    }

    override fun getItemCount(): Int {
        // objects is set by both constructors, so the non-null assertion holds once the adapter
        // exists.
        return objects!!.size
    }

    /**
     * Voice notes play only while the chat is shown: once the list leaves the window, each shown
     * row's player is released and cleared, which also ends its seek bar updates.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The listener is added to the RecyclerView itself, and attaching the same adapter to a
        // RecyclerView again adds another listener.
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                // Only holders currently shown as children are reached; a holder already detached
                // or recycled keeps its player.
                for (i in 0 until recyclerView.childCount) {
                    val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
                    if (holder is ChatAudioViewHolder && holder.mPlayer != null) {
                        holder.mPlayer!!.release()
                        holder.mPlayer = null
                    }
                }
            }
        })
    }

    /**
     * Walks back from the given position to the nearest date group, e.g. with [date, msg, msg,
     * date, msg], position 4 gives 3 and position 2 gives 0.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var itemPosition = itemPosition
        // If no date group lies at or above the position, 0 is returned even when entry 0 is not a
        // date group.
        var headerPosition = 0
        do {
            if (this.isHeader(itemPosition)) {
                headerPosition = itemPosition
                break
            }
            itemPosition -= 1
        } while (itemPosition >= 0)
        return headerPosition
    }

    /**
     * The header view is the inflated item_chat_date_group layout and must contain
     * tvChatGroupDate.
     */
    override fun bindHeaderData(header: View?, headerPosition: Int) {
        val tvChatGroupDate = header!!.findViewById<TextView>(R.id.tvChatGroupDate)

        // Only entries that are date groups get a title; for the fallback position 0 holding any
        // other entry the date text is hidden.
        if (objects!![headerPosition] is Dategroup) {
            val item: Dategroup = objects!![headerPosition] as Dategroup
            tvChatGroupDate.text = item.title
            tvChatGroupDate.visibility = View.VISIBLE
        } else
            tvChatGroupDate.visibility = View.GONE
    }

    /**
     * Decides headers by view type, so only Dategroup entries count.
     */
    override fun isHeader(itemPosition: Int): Boolean {
        return getItemViewType(itemPosition) === R.layout.item_chat_date_group
    }

    /**
     * Every sticky header uses the date-group layout, whatever its position.
     */
    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.item_chat_date_group
    }

    /**
     * Shared by the owner, non-owner and default-response layouts, so each of them must define all
     * five ids looked up here.
     */
    protected class MessageViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMessageTime: TextView = itemView.findViewById(R.id.tvMessageTime)
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        val cvMessage: CardView = itemView.findViewById(R.id.cvMessage)
        val llMessage: LinearLayout = itemView.findViewById(R.id.llMessage)
        val ivSenderImage: CircleImageView = itemView.findViewById(R.id.ivSenderImage)
    }

    /**
     * Holds the question title and the nested list that shows the answer options.
     */
    protected class DefaultOptionsViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val rvOptions: RecyclerView = itemView.findViewById(R.id.rvQuestions)
    }

    /**
     * Holds the snippet title and the nested list of orders.
     */
    protected class ChatOrdersSnippetViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val rvOrders: RecyclerView = itemView.findViewById(R.id.rvOrders)
    }
    /**
     * Shared by the owner and non-owner image layouts, which must both define these three ids.
     */
    protected class ChatImageMessageViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivMessage: ImageView = itemView.findViewById(R.id.ivMessage)
        val ivSenderImage: CircleImageView=itemView.findViewById(R.id.ivSenderImage)
        val tvMessageTime: TextView = itemView.findViewById(R.id.tvMessageTime)


    }

    /**
     * Shared by the owner and non-owner audio layouts, which must both define every id looked up
     * here.
     */
    protected class ChatAudioViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPlay: ImageView = itemView.findViewById(R.id.ivPlay)
        val ivStop: ImageView = itemView.findViewById(R.id.ivStop)
        /**
         * Non-null only between a Play tap and completion, an error, a Stop tap or the list
         * leaving the window; the seek bar runnable keeps running only while it is set.
         */
        var mPlayer: MediaPlayer? = null
        var totalDuration: Int = 0
        val seekBar: AppCompatSeekBar = itemView.findViewById(R.id.seekbar)
        val pbLoading: ProgressBar =itemView.findViewById(R.id.pbLoading)
        val ivSenderImage:CircleImageView=itemView.findViewById(R.id.ivSenderImage)
        val tvMessageTime: TextView = itemView.findViewById(R.id.tvMessageTime)
    }

    /**
     * Used both for date rows in the list and, through bindHeaderData, for the sticky header copy.
     */
    protected class ChatDateGroupViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvChatGroupDate: TextView = itemView.findViewById(R.id.tvChatGroupDate)
    }

    /**
     * Returned for any view type that onCreateViewHolder does not match, and onBindViewHolder
     * binds nothing into it.
     */
    protected class EmptyViewHolder (view: View) : RecyclerView.ViewHolder(view)

}
