package com.daltator.tracker

/** The screens of the app shell; the drawer switches between them. */
enum class AppScreen {
    /**
     * The drawer lists its items by hand, not in this order.
     */
    Track,
    History,
    Lifts,
    About,
    Config,
    RemoteReplay
}
