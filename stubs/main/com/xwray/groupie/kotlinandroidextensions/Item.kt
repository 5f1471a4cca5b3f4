/* Stand-in for Groupie (com.xwray:groupie), which no registry here serves: only the members the app uses. */
package com.xwray.groupie.kotlinandroidextensions

import android.view.View

open class GroupieViewHolder(containerView: View) : com.xwray.groupie.GroupieViewHolder(containerView)

/** An item whose rows read their views through the Kotlin Android Extensions synthetics. */
abstract class Item : com.xwray.groupie.Item<GroupieViewHolder>() {
    override fun createViewHolder(itemView: View) = GroupieViewHolder(itemView)
}
