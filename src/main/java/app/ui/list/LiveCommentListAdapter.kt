/*
 * Shows a live room's feed of user events (text comments, chip gifts, room joins and system
 * messages) in a RecyclerView, newest first. Callers fill `items` through `prependItem`/`addChip`
 * or by sorting with `CommentTimeComparator`. `getItemViewType` maps each event to one of three
 * row kinds, `onCreateViewHolder` inflates the matching layout, and `onBindViewHolder` sends each
 * holder to a per-kind bind method. Shared state covers the hidden-user list, the chip comments
 * waiting to animate, and the chip catalogues (`chipItems`, `chipImages`), which must be assigned
 * before chip rows are bound. The add, remove and hide methods do not notify the RecyclerView, so
 * callers must do that themselves.
 */
package app.ui.list

import android.content.Context
import android.content.res.Resources
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.live.BroadcastState
import app.log.AndroidUtils
import app.model.ChatData
import app.model.RoomEvent
import app.model.SystemMessage
import app.model.user.ChipNotice
import app.model.user.CommentNotice
import app.model.user.EmotionNotice
import app.model.user.TextNotice
import app.model.user.User
import app.model.user.UserEvent
import app.model.user.UserMessageNotice
import app.model2.ShopItem
import app.util.ApiClient
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import yudo.work.saitosan.R

@Suppress("MemberVisibilityCanBePrivate", "unused")
class LiveCommentListAdapter(
        val context: Context,
        val canDeleteComments: Boolean,
        val myUser: User
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Orders events newest first: for lhs 100 and rhs 250 it returns 150, so lhs sorts after rhs.
     */
    object CommentTimeComparator : Comparator<UserEvent> {
        override fun compare(
                lhs: UserEvent,
                rhs: UserEvent
        ): Int = (rhs.timestamp - lhs.timestamp).toInt()
    }

    /**
     * Both getItemViewType and onCreateViewHolder use these ordinals as the view type integers, so
     * the two must stay in step.
     */
    enum class ItemType {
        COMMENT,
        SYS_MSG,
        ROOM_INFO
    }

    /**
     * Rows call into this through notifyRowClick and notifyDeleteClick; with no listener set,
     * clicks are ignored.
     */
    interface CommentActionListener {
        fun onRowClick(item: UserEvent)
        fun onDeleteClick(item: UserEvent)
    }

    /**
     * Uses the same row layout and text view id as InfoViewHolder; only the bind method differs.
     */
    class SysMsgViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val rootView: View = v
        val messageText: TextView = itemView.findViewById(R.id.Text_System_Message)
    }

    class InfoViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val rootView: View = v
        val messageText: TextView = itemView.findViewById(R.id.Text_System_Message)
    }

    /**
     * Holder for every event that is not a SystemMessage or RoomEvent; each bind resets its chip
     * overlay and delete button because holders are recycled.
     */
    class CommentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val rootView: View = v
        val avatarImage: ImageView = itemView.findViewById(R.id.Image_Avatar)
        val nameText: TextView = itemView.findViewById(R.id.Text_Name)
        val commentText: TextView = itemView.findViewById(R.id.Text_Comment)
        val loadProgress: ProgressBar = itemView.findViewById(R.id.Progress_Load)
        val chipImage: ImageView = itemView.findViewById(R.id.Image_Chip)
        val deleteButton: View = itemView.findViewById(R.id.Image_Delete)
    }

    /**
     * Used to resolve users' display names and event descriptions while binding.
     */
    val resources: Resources = context.resources

    init {
        // The inflater is only looked up and cast; it is not kept
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Index 0 is the newest row, and RecyclerView positions index this list directly.
     */
    val items = ArrayList<UserEvent>()
    val chipLabel: String = context.getString(R.string.ac_comment_getchip)
    val niceChipLabel: String = context.getString(R.string.ac_comment_nicechip)
    val noNameLabel: String = context.getString(R.string.name_noname)
    val chipWord: String = context.getString(R.string.chip)
    /**
     * Holds no duplicates, because both hideUser and toggleHiddenUser add an id only when it is
     * absent.
     */
    val hiddenUserIds = ArrayList<String>()
    /**
     * Keyed by commentId; the TextNotice with that same id plays the chip animation on its next
     * bind while the entry is enabled.
     */
    val chipsById = HashMap<Int, CommentNotice>()
    val picasso: Picasso = Picasso.get()
    var listener: CommentActionListener? = null
    /**
     * Both catalogues are dereferenced with !! during binding and animation, so they must be set
     * before chip rows appear.
     */
    var chipItems: ArrayList<ShopItem>? = null
    var chipImages: ArrayList<ChatData>? = null

    /**
     * Adds the chip row at the top and arms its animation, which fires once on the next bind of
     * the text comment whose id equals commentChip.commentId.
     */
    fun addChip(commentChip: CommentNotice) {
        prependItem(commentChip)
        commentChip.enabled = true
        chipsById[commentChip.commentId] = commentChip
    }

    /**
     * Resets the chip overlay and delete button before looking at the item, so a recycled holder
     * never shows state left from the row it bound before.
     */
    fun bindCommentViewHolder(
            vh: RecyclerView.ViewHolder,
            position: Int
    ) {
        @Suppress("NAME_SHADOWING")
        val vh = vh as CommentViewHolder
        vh.chipImage.clearAnimation()
        vh.chipImage.visibility = View.GONE
        vh.deleteButton.visibility = View.GONE
        // An out-of-range position leaves the holder in the reset state set above.
        val item = getItem(position) ?: return
        vh.rootView.setOnClickListener { notifyRowClick(item) }
        // -1 marks that no kind-specific background was picked; the fallback below then chooses
        // one by sender.
        var bgColor = -1

        val bs = BroadcastState.getInstance()
        when (item) {
            is TextNotice -> {
                // The viewer's own comments use myUser directly, skip the user lookup, and never
                // get a delete button.
                val isMine = item.userId == myUser.id
                val sender = if (isMine) myUser else bs.findUser(item.userId)
                loadAvatar(sender, vh.avatarImage, vh.loadProgress)
                if (sender != null) {
                    showUnderlinedName(vh.nameText, sender.displayName(resources))
                } else {
                    vh.nameText.visibility = View.INVISIBLE
                }
                vh.commentText.visibility = View.VISIBLE
                // A hidden user's name and avatar still show; only the text is replaced by a
                // placeholder.
                if (isUserVisible(item.userId)) {
                    vh.commentText.text = item.text
                } else {
                    vh.commentText.text = context.getString(R.string.comment_hidden)
                }
                if (canDeleteComments && !isMine) {
                    AndroidUtils.enableTouchFeedback(vh.deleteButton)
                    vh.deleteButton.visibility = View.VISIBLE
                    vh.deleteButton.setOnClickListener { notifyDeleteClick(item) }
                } else {
                    vh.deleteButton.visibility = View.GONE
                }

                // The chip is disabled before it animates, so the full rebind that animateChip
                // triggers when it ends does not replay it.
                val chip = chipsById[item.id]
                val animationTag = vh.chipImage.tag as? String
                if (chip !== null && chip.enabled) {
                    chip.enabled = false
                    animateChip(chip, vh.chipImage)
                } else if (animationTag != "animation_playing") {
                    vh.chipImage.clearAnimation()
                    vh.chipImage.visibility = View.GONE
                }
            }
            is CommentNotice -> {
                // Draws a chip gift from one user to another; the chip icon stands in for the
                // avatar, and the progress bar shows until chipImages holds that icon.
                val chipId = item.chipId
                val chipItem = findChipItem(chipId)
                val chipImage = findChipImage(chipId)
                // Cancels any avatar load still pending from this holder's earlier row, so a late
                // Picasso result cannot overwrite the chip icon.
                picasso.cancelRequest(vh.avatarImage)
                if (chipImage !== null) {
                    vh.avatarImage.setImageBitmap(chipImage.receivedIconBitmap)
                    vh.avatarImage.visibility = View.VISIBLE
                    vh.loadProgress.visibility = View.GONE
                } else {
                    vh.avatarImage.visibility = View.INVISIBLE
                    vh.loadProgress.visibility = View.VISIBLE
                }
                val sender = bs.findUser(item.userId)
                val receiver = bs.findUser(item.targetUserId)
                vh.commentText.visibility = View.VISIBLE
                // niceChipLabel takes sender, receiver and chip name in that order; a missing user
                // becomes noNameLabel and an unknown chip becomes chipWord.
                vh.commentText.text = niceChipLabel.format(
                        if (sender != null) sender.displayName(resources) else noNameLabel,
                        if (receiver != null) receiver.displayName(resources) else noNameLabel,
                        if (chipItem != null) chipItem.name else chipWord)
                vh.nameText.visibility = View.GONE
            }
            is ChipNotice -> {
                // Unlike CommentNotice, this kind looks up the chip name and icon through
                // BroadcastState rather than the adapter's own lists, and names the user by its
                // raw name.
                val chipEventId = item.chipId
                val user = bs.findUser(item.userId)
                val userInfo = bs.findChipItem(chipEventId)
                val loadImage = bs.getChipImage(chipEventId)
                picasso.cancelRequest(vh.avatarImage)
                if (loadImage != null) {
                    vh.avatarImage.setImageBitmap(loadImage.receivedIconBitmap)
                    vh.avatarImage.visibility = View.VISIBLE
                    vh.loadProgress.visibility = View.GONE
                } else {
                    vh.avatarImage.visibility = View.INVISIBLE
                    vh.loadProgress.visibility = View.VISIBLE
                }
                vh.commentText.visibility = View.VISIBLE
                vh.commentText.text = chipLabel.format(user?.name ?: noNameLabel,
                        if (userInfo != null) userInfo.name else chipWord)
                vh.nameText.visibility = View.GONE
            }
            is UserMessageNotice -> {
                vh.avatarImage.visibility = View.VISIBLE
                vh.loadProgress.visibility = View.GONE
                // The thumbnail URL comes from the event's own avatarUrl at size 76, not from a
                // user lookup.
                val url = ApiClient.getThumbUrl(item.avatarUrl, 76)
                picasso.load(url).into(vh.avatarImage)
                vh.nameText.visibility = View.VISIBLE
                vh.nameText.text = item.name
                vh.commentText.visibility = View.VISIBLE
                vh.commentText.text = item.text
                bgColor = R.color.comment_bg_master
            }
            is EmotionNotice -> {
                val user = bs.findUser(item.userId)
                loadAvatar(user, vh.avatarImage, vh.loadProgress)
                vh.nameText.visibility = View.GONE
                vh.commentText.visibility = View.VISIBLE
                vh.commentText.text = item.describe(user, context.resources)
                bgColor = R.color.comment_bg_emotion
            }
        }
        // Own rows get the "me" colour, and rows from user id "1" get the same master colour that
        // UserMessageNotice rows use.
        if (bgColor == -1) {
            bgColor = when {
                myUser.id == item.userId -> R.color.comment_bg_me
                item.userId == "1" -> R.color.comment_bg_master
                else -> R.color.rect_halfalpha_white
            }
        }
        vh.rootView.setBackgroundColor(
                ContextCompat.getColor(context, bgColor)
        )
    }

    fun bindInfoViewHolder(
            vh: RecyclerView.ViewHolder,
            position: Int
    ) {
        // The cast holds because getItemViewType sends only RoomEvent items to InfoViewHolder.
        val item = items[position] as RoomEvent
        val text: String
        // A join names the sender only when BroadcastState reports isPermitted; otherwise it shows
        // the generic "someone" string in the join message. Other room events show their own
        // message.
        if (item.eventType == RoomEvent.RoomEventType.JoinRoom) {
            val bs = BroadcastState.getInstance()
            val isPermitted = bs.isPermitted
            val sender = item.sender
            val senderName = when {
                sender != null && isPermitted -> sender.displayName(resources)
                else -> resources.getString(R.string.ac_room_join_someone)
            }
            text = context.getString(R.string.ac_room_join_message).format(senderName)
        } else {
            text = item.message
        }
        @Suppress("NAME_SHADOWING")
        val vh = vh as InfoViewHolder
        vh.messageText.text = text
        vh.rootView.setOnClickListener { notifyRowClick(item) }
    }

    fun bindSysMsgViewHolder(
            vh: RecyclerView.ViewHolder,
            position: Int
    ) {
        @Suppress("NAME_SHADOWING")
        val vh = vh as SysMsgViewHolder
        // The cast holds because only SystemMessage items get the SYS_MSG view type.
        val item = items[position] as SystemMessage
        vh.messageText.text = item.message
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returns null rather than throwing for a position outside the list.
     */
    fun getItem(position: Int): UserEvent? = if (position in items.indices) {
        items[position]
    } else {
        null
    }

    /**
     * Every event that is not a system message or room event, including a null from an
     * out-of-range position, is drawn as a comment row.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is SystemMessage -> ItemType.SYS_MSG.ordinal
        is RoomEvent -> ItemType.ROOM_INFO.ordinal
        else -> ItemType.COMMENT.ordinal
    }

    /**
     * Linear search that returns the first match; throws if chipImages was never assigned.
     */
    fun findChipImage(chipId: Int): ChatData? =
            chipImages!!.find { it.chipId == chipId }

    /**
     * chipItems must be assigned before any CommentNotice is bound; otherwise !! throws.
     */
    fun findChipItem(chipId: Int): ShopItem? =
            chipItems!!.find { it.chipId == chipId }

    // Position of the comment among the text comments only, or -1
    fun findTextCommentIndex(commentId: Int): Int {
        // Counts only TextNotice entries. For [chip, text id 5, room, text id 9], looking up 9
        // returns 1.
        var index = -1
        for (item in items) {
            if (item is TextNotice) {
                index++
                if (item.id == commentId) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * Idempotent; hiding an already hidden user changes nothing.
     */
    fun hideUser(userId: String) {
        if (!hiddenUserIds.contains(userId)) {
            hiddenUserIds.add(userId)
        }
    }

    /**
     * A null id is never in the list, so events without a user id always count as visible.
     */
    fun isUserVisible(userId: String?): Boolean = !hiddenUserIds.contains(userId)

    fun notifyRowClick(event: UserEvent) {
        listener?.onRowClick(event)
    }

    fun notifyDeleteClick(event: UserEvent) {
        listener?.onDeleteClick(event)
    }

    /**
     * Dispatches on the holder's class; any other holder is left untouched.
     */
    override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
    ) = when (holder) {
        is CommentViewHolder -> bindCommentViewHolder(holder, position)
        is SysMsgViewHolder -> bindSysMsgViewHolder(holder, position)
        is InfoViewHolder -> bindInfoViewHolder(holder, position)
        else -> Unit
    }

    /**
     * Each of the three ordinals maps to its layout; the else branch only runs for a view type
     * getItemViewType never returns, and it logs a stack trace and falls back to an info row.
     */
    override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
    ) : RecyclerView.ViewHolder = when (viewType) {
        ItemType.COMMENT.ordinal ->  CommentViewHolder(
                LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.row_live_comment, viewGroup, false))
        ItemType.SYS_MSG.ordinal ->  SysMsgViewHolder(
                LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.row_live_comment_system, viewGroup, false))
        ItemType.ROOM_INFO.ordinal ->  InfoViewHolder(
                LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.row_live_comment_system, viewGroup, false))
        else -> {
            Exception("some thing went wrong. this code can not be reached. viewType: $viewType")
                    .printStackTrace()
            InfoViewHolder(
                    LayoutInflater.from(viewGroup.context)
                            .inflate(R.layout.row_live_comment_system, viewGroup, false))
        }
    }

    /**
     * Shows the chip icon over the comment and plays the shake animation once. With no icon in
     * chipImages, it hides the overlay and stops.
     */
    fun animateChip(
            chipComment: CommentNotice,
            chipImage: ImageView
    ) {
        val chipId = chipComment.chipId
        val data = findChipImage(chipId)
        if (data == null) {
            chipImage.visibility = View.GONE
            return
        }

        // Clears the scale and offsets a recycled view may still carry from an earlier animation.
        chipImage.clearAnimation()
        chipImage.visibility = View.VISIBLE
        chipImage.scaleX = 1.0f
        chipImage.scaleY = 1.0f
        chipImage.y = 0f
        chipImage.translationY = 0f
        chipImage.setImageBitmap(data.receivedIconBitmap)
        // This tag keeps rebinds during playback from hiding the overlay; the end listener
        // replaces it.
        chipImage.tag = "animation_playing"

        try {
            val steps = AnimationUtils.loadAnimation(context, R.anim.shake_comment_chip)
            steps.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    chipImage.tag = "animation_done"
                    chipImage.visibility = View.GONE
                    // Rebinds the whole list so the finished row drops its overlay; the chip is
                    // already disabled, so this rebind does not start it again.
                    notifyDataSetChanged()
                }
            })
            chipImage.startAnimation(steps)
        } catch (e: Exception) {
            // If the animation cannot load, the overlay is marked done but stays visible with the
            // icon until the next bind hides it.
            e.printStackTrace()
            chipImage.tag = "animation_done"
        }
    }

    /**
     * A null item is ignored; both branches insert at the front, since adding to an empty list
     * equals inserting at 0.
     */
    fun prependItem(item: UserEvent?) {
        if (item == null) return
        if (items.size == 0) {
            items.add(item)
        } else {
            items.add(0, item)
        }
    }

    /**
     * Removes the first TextNotice with this id. It returns false, without removing, when the
     * comment belongs to myUser or no such comment exists.
     */
    fun removeUserComment(commentId: Int): Boolean {
        val iter = items.iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            if (item is TextNotice &&
                    item.id == commentId) {
                if (item.userId == myUser.id) return false
                iter.remove()
                return true
            }
        }
        return false
    }

    /**
     * Converts the numeric id to the string form that TextNotice.userId uses.
     */
    fun removeUserCommentsOfUser(userId: Int): Boolean =
            removeUserCommentsByUserId(userId.toString())

    /**
     * Removes every text comment from the user, keeps their other event kinds, and reports whether
     * anything was removed.
     */
    fun removeUserCommentsByUserId(userId: String): Boolean {
        var hasRemovedAny = false
        val iter = items.iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            if (item is TextNotice) {
                if (userId == item.userId) {
                    iter.remove()
                    hasRemovedAny = true
                }
            }
        }
        return hasRemovedAny
    }

    fun showUnderlinedName(
            nameView: TextView,
            text: String
    ) {
        nameView.visibility = View.VISIBLE
        // ORs in the underline so that other paint flags already on the view are kept.
        nameView.paintFlags = nameView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        nameView.text = text
    }

    fun sortItems() {
        items.sortWith(CommentTimeComparator)
    }

    /**
     * Flips the user's hidden state and always returns true; the caller must rebind for the change
     * to show.
     */
    fun toggleHiddenUser(userId: String): Boolean {
        if (hiddenUserIds.contains(userId)) {
            hiddenUserIds.remove(userId)
        } else {
            hiddenUserIds.add(userId)
        }
        return true
    }
    /**
     * Hides the progress bar on either outcome and puts the generic person icon in place of a
     * failed avatar.
     */
    class ImageLoadCallback(
            private val bar: ProgressBar,
            private val img: ImageView
    ) : Callback {
        override fun onError(e: Exception) {
            bar.visibility = View.GONE
            img.setImageResource(R.drawable.ic_person)
        }

        override fun onSuccess() {
            bar.visibility = View.GONE
        }
    }

    /**
     * With no user or no small avatar URL, it cancels any pending load and shows the placeholder
     * at once. Otherwise the progress bar stays visible until ImageLoadCallback reports the
     * result.
     */
    fun loadAvatar(
            user: User?,
            imageView: ImageView,
            progress: ProgressBar
    ) {
        imageView.visibility = View.VISIBLE
        val url = user?.smallAvatarUrl()
        if (url == null) {
            picasso.cancelRequest(imageView)
            imageView.setImageResource(R.drawable.ic_person)
            progress.visibility = View.GONE
        } else {
            progress.visibility = View.VISIBLE
            picasso.load(url).into(imageView,
                    ImageLoadCallback(progress, imageView))
        }
    }
}
