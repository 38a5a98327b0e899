package com.taltator.flitrack.vts.models

/** A drawer row: its title and icon. */
data class DrawerItem(val title: String?, val icon: Int)
