package com.melbedor.widgets

/** The large widget: the medium one's behaviour, with large as its family while no height is known. */
class RestoryLargeWidgetProvider : RestoryWidgetProvider() {
    override val family = "large"
}
