/*
 * Stand-in for the sliding root navigation library (com.yarolegovich.slidingrootnav), which no
 * registry here serves. It holds only the members MainActivity calls: inject() places the menu
 * layout behind the activity's content, opening slides the content aside from the gravity's
 * side, closing slides it back, and the drag listeners hear progress 1 (open) or 0 (closed).
 */
package com.yarolegovich.slidingrootnav

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar

enum class SlideGravity { LEFT, RIGHT }

fun interface DragListener {
    fun onDrag(progress: Float)
}

interface SlidingRootNav {
    val layout: SlidingRootNavLayout
    val isMenuOpened: Boolean
    val isMenuClosed: Boolean
    fun openMenu()
    fun closeMenu()
}

class SlidingRootNavLayout(
    context: Context,
    val content: View,
    private val dragListeners: List<DragListener>
) : FrameLayout(context), SlidingRootNav {
    private var gravity = SlideGravity.LEFT
    private var opened = false

    override val layout: SlidingRootNavLayout get() = this
    override val isMenuOpened: Boolean get() = opened
    override val isMenuClosed: Boolean get() = !opened

    fun setGravity(gravity: SlideGravity) {
        this.gravity = gravity
        slide()
    }

    override fun openMenu() {
        opened = true
        slide()
    }

    override fun closeMenu() {
        opened = false
        slide()
    }

    private fun slide() {
        // The slide happens at once, with no animation; the library animates it and reports each
        // step of progress to drag listeners.
        val distance = if (opened) resources.displayMetrics.widthPixels * 0.6f else 0f
        content.translationX = if (gravity == SlideGravity.LEFT) distance else -distance
        dragListeners.forEach { it.onDrag(if (opened) 1f else 0f) }
    }
}

class SlidingRootNavBuilder(private val activity: Activity) {
    private var toolbar: Toolbar? = null
    private var menuOpened = false
    private var menuLayout = 0
    private val dragListeners = ArrayList<DragListener>()

    fun withToolbarMenuToggle(toolbar: Toolbar) = apply { this.toolbar = toolbar }

    fun withMenuOpened(opened: Boolean) = apply { menuOpened = opened }

    fun withMenuLayout(layout: Int) = apply { menuLayout = layout }

    fun addDragListener(listener: DragListener) = apply { dragListeners.add(listener) }

    fun inject(): SlidingRootNav {
        val parent = activity.findViewById<ViewGroup>(android.R.id.content)!!
        var content = parent.getChildAt(0)
        // injecting again replaces the earlier menu
        if (content is SlidingRootNavLayout) content = content.content
        (content.parent as ViewGroup).removeView(content)
        parent.removeAllViews()
        val root = SlidingRootNavLayout(activity, content, dragListeners)
        root.addView(LayoutInflater.from(activity).inflate(menuLayout, root, false))
        root.addView(content)
        parent.addView(root)
        toolbar?.setNavigationOnClickListener { if (root.isMenuOpened) root.closeMenu() else root.openMenu() }
        if (menuOpened) root.openMenu() else root.closeMenu()
        return root
    }
}
