/*
 * A horizontally sliding card that shows either a user profile or one of five fixed patrol
 * characters, with an avatar, a name, a detail line, a tinted background, an action button and an
 * animated signal image. setUserData and setPatrolUser fill the card and put it in Idle. The
 * public state methods and setSelect all go through setState, which rebuilds the animations, the
 * action button and the click handlers from the current state, the selected flag and the current
 * user. Clicks reach the caller through Listener. The card starts invisible and appears only
 * through slideIn.
 */
package yudo.work.saitosan.view

import android.animation.Animator
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import j.a.f.view.FenneVanUserBinding
import app.ad.listener.CompleteListener
import app.model.UserProfile
import app.fennevan.address.PrefectureFormatter
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import yudo.work.saitosan.R
import yudo.work.saitosan.view.FenneVanUserView.State.Calling
import yudo.work.saitosan.view.FenneVanUserView.State.Idle
import yudo.work.saitosan.view.FenneVanUserView.State.Incoming

class FenneVanUserView : FrameLayout {
    constructor(context: Context): super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initView(context)
    }

    enum class State {
        Calling, Incoming, Idle
    }
    private var listener: Listener? = null
    private var user: UserProfile? = null
    /**
     * Decides whether Idle shows the profile button. Incoming and Calling force it to true, so
     * going back to Idle after either one keeps the profile button visible.
     */
    private var selected = false
    private var state: State = Idle
    val status: State
        get() = state
    private lateinit var binding: FenneVanUserBinding

    /**
     * Updates the views first and records newState last. setSelect passes the current state so the
     * views are redrawn after selected changes.
     */
    private fun setState(newState: State) {
        when(newState) {
            Incoming -> {
                selected = true
                // Clear
                binding.avatarImage.clearAnimation()

                val anim = AnimationUtils.loadAnimation(context, R.anim.shake_rotation)
                binding.avatarImage.startAnimation(anim)

                binding.signalImage.visibility = VISIBLE
                binding.signalImage.setBackgroundResource(R.drawable.anim_matching_signal_l)
                // The cast works because the line before sets the background to an animation
                // resource, so the background is that drawable.
                val drawable = binding.signalImage.background as AnimationDrawable
                drawable.start()

                if (selected) {
                    setupProfileButton()
                } else {
                    binding.callingButton.visibility = GONE
                }

                // While Incoming or Calling the card itself cannot be clicked; only the action
                // button responds.
                binding.root.setOnClickListener(null)
            }
            Calling -> {
                selected = true
                // Clear
                binding.avatarImage.clearAnimation()

                binding.signalImage.visibility = VISIBLE
                binding.signalImage.setBackgroundResource(R.drawable.anim_matching_signal_r)
                val drawable = binding.signalImage.background as AnimationDrawable
                drawable.start()

                setupCallButton()
                binding.root.setOnClickListener(null)
            }
            Idle -> {
                binding.signalImage.visibility = GONE
                binding.avatarImage.clearAnimation()

                if (selected) {
                    setupProfileButton()
                } else {
                    binding.callingButton.visibility = GONE
                }

                // For a patrol card user is null, so this reports onItemClick(null), even though
                // setPatrolUser cleared the handler before calling setState.
                binding.root.setOnClickListener {
                    listener?.onItemClick(user?.id)
                }
            }
        }
        state = newState
    }

    fun initView(context: Context) {
        // The binding is inflated into this view and attached to it, so the layout's views become
        // children of this FrameLayout.
        binding = FenneVanUserView@this.let {
            FenneVanUserBinding.inflate(LayoutInflater.from(context), it, true)
        }
        Picasso.get()

        // Stays hidden until slideIn makes it visible.
        visibility = INVISIBLE
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setUserData(userData: UserProfile) {
        user = userData

        binding.nameText.text = userData.getDisplayName(resources)

        // The value 1 selects the male background and 2 the female one. Any other value falls back
        // to the white background.
        when (userData.gender) {
            1 -> binding.contentLayout.setBackgroundResource(R.drawable.bg_male_round_4)
            2 -> binding.contentLayout.setBackgroundResource(R.drawable.bg_female_round_4)
            else -> binding.contentLayout.setBackgroundResource(R.drawable.bg_white_round_4)
        }

        // user was assigned just above, so the let block always runs here.
        binding.detailText.text = user?.let { PrefectureFormatter.getDetailForFenneVan(it, resources) }
        // The progress indicator stays up during the load, and both callbacks hide it. On error
        // the default avatar replaces the image.
        if (userData.hasAvatarUrl()) {
            binding.avatarProgress.visibility = VISIBLE
            val request = Picasso.get().load(userData.getAvatarUrl())
            request.into(binding.avatarImage,
                object : Callback {
                    override fun onError(e: Exception) {
                        binding.avatarProgress.visibility = GONE
                        binding.avatarImage.setImageResource(R.drawable.ic_default_avatar_48)
                    }

                    override fun onSuccess() {
                        binding.avatarProgress.visibility = GONE
                    }
                })
        } else {
            binding.avatarProgress.visibility = GONE
            binding.avatarImage.setImageResource(R.drawable.ic_default_avatar_48)
        }

        // selected is not reset here, so a selection made for the previous user carries over to
        // the new one.
        setState(Idle)
    }

    fun setPatrolUser(patrolIndex: Int) {
        user = null
        binding.root.setOnClickListener(null)
        val icons = intArrayOf(
            R.drawable.ic_saito_patrol1,
            R.drawable.ic_saito_patrol2,
            R.drawable.ic_saito_patrol3,
            R.drawable.ic_saito_patrol4,
            R.drawable.ic_saito_patrol5
        )
        val names = intArrayOf(
            R.string.saito_patrol_name_1,
            R.string.saito_patrol_name_2,
            R.string.saito_patrol_name_3,
            R.string.saito_patrol_name_4,
            R.string.saito_patrol_name_5
        )
        // An index outside 0..4, for example 7 or -1, uses entry 0. The names array has the same
        // five entries as icons.
        val targetIndex = when(patrolIndex) {
            in icons.indices -> patrolIndex
            else -> 0
        }

        binding.contentLayout.setBackgroundResource(R.drawable.bg_yellow_round_4)
        binding.nameText.setText(names[targetIndex])
        binding.detailText.setText(R.string.saito_patrol_message)
        binding.avatarProgress.visibility = GONE
        binding.avatarImage.setImageResource(icons[targetIndex])

        // selected is true, but user is null, so setupProfileButton hides the button. setSelect
        // also returns early without a user, so this selection cannot be toggled.
        selected = true
        setState(Idle)
    }

    fun showCalling() {
        setState(Calling)
    }

    fun showIncoming() {
        // Only an idle card can start ringing, so an incoming signal does not replace Calling.
        if (state == Idle) {
            setState(Incoming)
        }
    }

    fun cancelIncoming() {
        if (state == Incoming) {
            setState(Idle)
        }
    }

    fun showIdle() {
        setState(Idle)
    }

    /**
     * Example: in Idle with selected false, this sets selected to true, shows the profile button
     * and returns true. In Incoming or Calling nothing changes and the current value is returned.
     */
    fun toggleSelection(): Boolean {
        if (state != Idle) return selected

        setSelect(!selected)
        return selected
    }

    fun clearSelection() {
        setSelect(false)
    }

    fun setSelect(selected: Boolean) {
        // Does nothing for a patrol card or before setUserData.
        user ?: return
        this.selected = selected
        setState(state)
    }

    fun setupProfileButton() {
        if (user ==  null) {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used in setState.
            binding.callingButton.visibility = INVISIBLE
            return
        }
        if (binding.callingButton.visibility != VISIBLE) {
            binding.callingButton.visibility = VISIBLE
        }
        binding.callingButton.setImageResource(R.drawable.button_talk_room_profile)
        binding.callingButton.setOnClickListener {
            // A click does nothing when there is no user or the user has no id.
            user?.run {
                id?.let { userId ->
                    listener?.onProfileClick(userId)
                }
            }
        }
    }

    fun setupCallButton() {
        // Unlike setupProfileButton, this shows the button even when user is null. In that case a
        // click does nothing.
        if (binding.callingButton.visibility != VISIBLE) {
            binding.callingButton.visibility = VISIBLE
        }
        binding.callingButton.setImageResource(R.drawable.button_talk_room_speak)
        binding.callingButton.setOnClickListener {
            user?.run {
                id?.let { userId ->
                    listener?.onCallClick(userId)
                }
            }
        }
    }

    fun slideIn() {
        // The work is posted so that width has been measured before it is used as the start
        // offset. The card starts one full width to the right and slides to 0 over 300 ms.
        // setListener(null) removes any listener left by slideOut, which would otherwise hide the
        // view when this animation ends.
        post {
            visibility = VISIBLE
            translationX = width.toFloat()
            animate()
                .translationX(0f)
                .setListener(null)
                .setDuration(300)
                .start()
        }
    }

    fun slideOut(complete: CompleteListener?) {
        // Stops any slide already running so that this animation starts from the current position.
        animate().cancel()
        animate()
            .translationX(width.toFloat())
            .setDuration(300)
            .setListener(object: Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator?) {
                    // do nothing
                }
                override fun onAnimationEnd(animator: Animator?) {
                    // Uses GONE rather than INVISIBLE and only then notifies the caller, so the
                    // card no longer takes space when complete runs.
                    visibility = GONE
                    complete?.onComplete()
                }
                override fun onAnimationCancel(animator: Animator?) {
                    // do nothing
                }
                override fun onAnimationStart(animator: Animator?) {
                    // do nothing
                }
            })
            .start()
    }

    fun reset() {
        // Keeps selected as it is, so the Idle button reflects the last selection.
        setState(Idle)
    }

    interface Listener {
        /**
         * Receives the user's id, which is null for a patrol card or a user without one.
         */
        fun onItemClick(userId: String?)
        fun onCallClick(userId: String)
        fun onProfileClick(userId: String)
    }
}
